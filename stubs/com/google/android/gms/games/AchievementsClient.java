// Stand-in for Play Games (a game service, not rebuilt here).
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    /**
     * Unlocks last only as long as this process; Play Games keeps them on its servers.
     */
    static final Map<String, ArrayList<String>> unlockedByAccount = new HashMap<>();
    private final Context context;
    private final ArrayList<String> unlocked;

    AchievementsClient(Context context, String account) {
        this.context = context;
        unlocked = unlockedByAccount.computeIfAbsent(account, key -> new ArrayList<>());
    }

    public void unlock(String achievementId) {
        if (!unlocked.contains(achievementId))
            unlocked.add(achievementId);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(context, BoardActivity.class).putStringArrayListExtra("unlocked", unlocked));
    }
}
