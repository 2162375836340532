package com.quameto.android.hearts;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * An AlertDialog builder; a non-empty title given here is set at once.
 */
public class MyAlertDialogBuilder extends AlertDialog.Builder {
    public MyAlertDialogBuilder(Context context, String title) {
        super(context);
        if (title != null && !title.isEmpty())
            setTitle(title);
    }
}
