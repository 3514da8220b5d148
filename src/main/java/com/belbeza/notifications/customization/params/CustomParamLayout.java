package com.belbeza.notifications.customization.params;

import android.content.Context;

import com.belbeza.notifications.customization.CustomLayout;

/**
 * Names the layout resource that a view uses.
 */
public class CustomParamLayout extends CustomParam {

    public CustomParamLayout(String name) {
        super("layout", name);
    }

    public String getName() {
        return value;
    }

    @Override
    protected String getType() {
        return "layout";
    }

    @Override
    public void apply(Context context, CustomLayout layout) {
        // The layout is chosen when the CustomLayout is built; there is nothing to put in it.
    }
}
