package com.quameto.android.hearts;

import android.content.Context;
import android.widget.Toast;

/**
 * A short hint about the controls or the rules, shown while the matching hints setting is on.
 */
class CustomHint {
    private final Context context;
    private final CardGameActivity activity;
    private Toast toast;

    CustomHint(Context context, CardGameActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    void show(int textId, boolean isRulesHint) {
        if (isRulesHint ? !CardGameActivity._gameRulesHints : !CardGameActivity._gameControlHints)
            return;
        cancel();
        toast = Toast.makeText(context, activity.getString(textId), Toast.LENGTH_SHORT);
        toast.show();
    }

    void cancel() {
        if (toast != null)
            toast.cancel();
        toast = null;
    }
}
