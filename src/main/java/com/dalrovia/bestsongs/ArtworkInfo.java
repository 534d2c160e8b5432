package com.dalrovia.bestsongs;

import android.graphics.Bitmap;

/**
 * The picture embedded in a song file.
 */
public class ArtworkInfo {
    final Bitmap bitmap;

    ArtworkInfo(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
