package com.quameto.android.hearts;

import android.graphics.Bitmap;

/**
 * One picture with its name in a RecyclerViewAdapter list.
 */
class RecyclerItemObject {
    private final String name;
    private final Bitmap image;

    RecyclerItemObject(String name, Bitmap image) {
        this.name = name;
        this.image = image;
    }

    String getName() {
        return name;
    }

    Bitmap getImage() {
        return image;
    }
}
