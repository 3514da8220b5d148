package com.belbeza.notifications.customization.params;

import android.content.Context;
import android.graphics.Bitmap;

import com.belbeza.notifications.Notifier;
import com.belbeza.notifications.customization.CustomLayout;

/**
 * An image fetched from its URL; one that can't be fetched leaves the view as it is.
 */
public class CustomParamImage extends CustomParam {

    public CustomParamImage(String id, String url) {
        super(id, url);
    }

    @Override
    protected String getType() {
        return "image";
    }

    @Override
    public void apply(Context context, CustomLayout layout) {
        Bitmap image = Notifier.getBitmapFromURL(value);
        if (image != null) {
            layout.getRemoteViews().setImageViewBitmap(layout.getViewId(id), image);
        }
    }
}
