package me.welvilix.newgirl.ui.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows the top square of a loaded picture (the head of a tall drawing) in a square list image.
 */
public class TopBitmapLoadCallBack extends SimpleImageLoadingListener {

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (view instanceof ImageView && loadedImage != null) {
            int w = loadedImage.getWidth();
            int side = Math.min(w, loadedImage.getHeight());
            ((ImageView) view).setImageBitmap(Bitmap.createBitmap(loadedImage, (w - side) / 2, 0, side, side));
        }
    }
}
