package com.quameto.android.hearts.crop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.hearts.CardGameApplication;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Lets the player pick a picture and stores it in the app's files under the name given by the
 * "file" extra; the "modifiedBit" extra tells the game what to reload.
 */
public class PickPictureActivity extends Activity {
    private static final int PERMISSION_REQUEST = 1;
    private static final int PICK_REQUEST = 2;
    private final CheckPermission permission = new CheckPermission();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android 13 on, the picker needs no storage permission.
        if (Build.VERSION.SDK_INT >= 33 || permission.check(this))
            pick();
        else
            permission.request(this, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pick();
        else
            finish();
    }

    private void pick() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            String name = getIntent().getStringExtra("file");
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                // the earlier picture is replaced only by one that decodes
                Bitmap picture = Objects.requireNonNull(BitmapFactory.decodeStream(in), "not a picture");
                try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
                    picture.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
                }
                CardGameApplication.setModifiedState(getIntent().getIntExtra("modifiedBit", 0));
                setResult(RESULT_OK);
            } catch (Exception e) {
                AdWhirlUtil.NonFatalError.collectReport("Picture not stored", e);
            }
        }
        finish();
    }
}
