package com.belbeza.notifications.customization;

import android.content.Context;
import android.widget.RemoteViews;

import com.belbeza.notifications.customization.params.CustomParamLayout;

/**
 * The RemoteViews of a notification layout named by a layout element; its views are found by
 * the element ids.
 */
public class CustomLayout {
    private final Context context;
    private final RemoteViews remoteViews;

    public CustomLayout(Context context, CustomParamLayout layout) {
        this.context = context;
        int layoutId = context.getResources().getIdentifier(layout.getName(), "layout", context.getPackageName());
        if (layoutId == 0) {
            throw new IllegalArgumentException(String.format("Layout %s does not exist", layout.getName()));
        }
        this.remoteViews = new RemoteViews(context.getPackageName(), layoutId);
    }

    /**
     * The id of the layout's view named by an element id.
     */
    public int getViewId(String elementId) {
        int viewId = context.getResources().getIdentifier(elementId, "id", context.getPackageName());
        if (viewId == 0) {
            throw new IllegalArgumentException(String.format("View %s does not exist", elementId));
        }
        return viewId;
    }

    public RemoteViews getRemoteViews() {
        return remoteViews;
    }
}
