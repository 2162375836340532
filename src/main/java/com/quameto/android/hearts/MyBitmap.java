package com.quameto.android.hearts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Bitmap loading for the game's pictures; a decode that fails returns null.
 */
class MyBitmap {
    /**
     * Decodes a file from the app's files folder.
     */
    static Bitmap decodeFile(Context context, String name) {
        return BitmapFactory.decodeFile(context.getFileStreamPath(name).getPath());
    }

    static Bitmap decodeResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }

    static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
        return BitmapFactory.decodeResource(res, id, options);
    }

    /**
     * Scales by scale and crops the middle to the needed size.
     */
    static Bitmap resizeBitmap(Bitmap source, float needHeight, float needWidth, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        int width = Math.min(scaled.getWidth(), (int) needWidth);
        int height = Math.min(scaled.getHeight(), (int) needHeight);
        return Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);
    }

    static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * Tells the player that a picture could not be loaded; with finish set, the screen closes.
     */
    static void showNoMemoryAlert(Activity activity, boolean finish) {
        activity.runOnUiThread(() -> new MyAlertDialogBuilder(activity, null)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.no_memory)
                .setPositiveButton(R.string.okBut, (dialog, which) -> {
                    if (finish)
                        activity.finish();
                })
                .show());
    }
}
