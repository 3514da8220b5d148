/*
 * Base of the custom-layout elements. deserialize picks the subclass from the JSON "type", and
 * serialize writes id, type and value back, with subclasses free to add fields. Each subclass puts
 * itself into a CustomLayout through apply.
 */
package com.belbeza.notifications.customization.params;

import android.content.Context;

import com.belbeza.notifications.customization.CustomLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One element of a custom notification layout, as JSON {"id": ..., "type": "text" | "image" |
 * "layout", "value": ...} (text may add "color"). The layout and background elements shape the
 * layout; the others put content in it.
 */
public abstract class CustomParam {
    protected final String id;
    protected final String value;

    protected CustomParam(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public static boolean isValid(String value) {
        // Null and "" both count as absent, while blank text such as " " passes.
        return value != null && !value.isEmpty();
    }

    public static CustomParam deserialize(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        // The "id" is required: when it is missing, get returns null and this line throws.
        String id = object.get("id").getAsString();
        // Without a "type", an element whose id is "layout" becomes a layout and any other becomes
        // text; for example {"id":"title","value":"Hi"} gives a CustomParamText.
        String type = object.has("type") ? object.get("type").getAsString() : ("layout".equals(id) ? "layout" : "text");
        String value = object.has("value") ? object.get("value").getAsString() : null;
        switch (type) {
            case "layout":
                // A layout element always gets the id "layout", whatever id the JSON gave, and its
                // value is the layout resource name.
                return new CustomParamLayout(value);
            case "image":
                return new CustomParamImage(id, value);
            // Any type other than "layout" or "image", not only "text", falls through to a text
            // element.
            default:
                return new CustomParamText(id, value, object.has("color") ? object.get("color").getAsString() : null);
        }
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public boolean isContentElement() {
        // The ids "layout" and "background" are reserved for elements that shape the layout,
        // whatever their type.
        return !"layout".equals(id) && !"background".equals(id);
    }

    public JsonElement serialize() {
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("type", getType());
        object.addProperty("value", value);
        return object;
    }

    protected abstract String getType();

    public abstract void apply(Context context, CustomLayout layout);
}
