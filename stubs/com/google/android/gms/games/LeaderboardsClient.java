// Stand-in for Play Games (a game service, not rebuilt here).
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    static final Map<String, Bundle> scoresByAccount = new HashMap<>();
    private final Context context;
    private final Bundle scores;

    LeaderboardsClient(Context context, String account) {
        this.context = context;
        scores = scoresByAccount.computeIfAbsent(account, key -> new Bundle());
    }

    /**
     * Keeps the best score of each board.
     */
    public void submitScore(String leaderboardId, long score) {
        // Always keeps the larger score; Play Games boards can be set so lower scores rank best.
        scores.putLong(leaderboardId, Math.max(score, scores.getLong(leaderboardId)));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(context, BoardActivity.class).putExtras(scores));
    }
}
