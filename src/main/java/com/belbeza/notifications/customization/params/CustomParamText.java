/*
 * A text element of a custom layout. apply sets the view's text and, when a color is given, its
 * text color. serialize adds "color" to the base JSON only when a color exists.
 */
package com.belbeza.notifications.customization.params;

import android.content.Context;
import android.graphics.Color;

import com.belbeza.notifications.customization.CustomLayout;
import com.google.gson.JsonElement;

/**
 * A text, with an optional "#RRGGBB" color.
 */
public class CustomParamText extends CustomParam {
    private final String color;

    public CustomParamText(String id, String text, String color) {
        super(id, text);
        this.color = color;
    }

    @Override
    protected String getType() {
        return "text";
    }

    @Override
    public JsonElement serialize() {
        JsonElement json = super.serialize();
        if (color != null) {
            json.getAsJsonObject().addProperty("color", color);
        }
        return json;
    }

    @Override
    public void apply(Context context, CustomLayout layout) {
        // Throws if the layout has no view with this id, before anything is set.
        int viewId = layout.getViewId(id);
        layout.getRemoteViews().setTextViewText(viewId, value);
        if (isValid(color)) {
            // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException on any other text.
            layout.getRemoteViews().setTextColor(viewId, Color.parseColor(color));
        }
    }
}
