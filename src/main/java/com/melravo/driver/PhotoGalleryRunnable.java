/*
 * Captures one JSON item, its dialog, its image and text views and a position, then hands them
 * unchanged to MainActivity.updatePhotoGalleryItem when run. It holds no other logic and only
 * defers that call.
 */
package com.melravo.driver;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

final class PhotoGalleryRunnable implements Runnable {
    private final MainActivity activity;
    private final JSONObject object;
    private final AlertDialog dialog;
    private final ImageView imageView;
    private final TextView textView;
    private final int index;

    PhotoGalleryRunnable(MainActivity activity, JSONObject object, AlertDialog dialog, ImageView imageView, TextView textView, int index) {
        this.activity = activity;
        this.object = object;
        this.dialog = dialog;
        this.imageView = imageView;
        this.textView = textView;
        this.index = index;
    }

    @Override
    public void run() {
        activity.updatePhotoGalleryItem(object, dialog, imageView, textView, index);
    }
}
