/*
 * Holds the custom-view description of a notification as two ordered lists of CustomParam, one for
 * the collapsed view and one for the expanded view, each paired with an id-to-position index.
 * Instances come from deserialize, which reads the collapsed and expanded JSON arrays, and go back
 * to JSON through serialize or the populate overloads. A view may hold only layout or background
 * entries. For such views, apply first fills in default title, body and image elements from a
 * NotificationModel. It then builds RemoteViews for each non-empty view and sets them on a
 * NotificationCompat.Builder. The has and get helpers consult the index maps, so every insertion
 * goes through add.
 */
package com.belbeza.notifications.customization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belbeza.notifications.container.NotificationModel;
import com.belbeza.notifications.customization.params.CustomParam;
import com.belbeza.notifications.customization.params.CustomParamImage;
import com.belbeza.notifications.customization.params.CustomParamLayout;
import com.belbeza.notifications.customization.params.CustomParamText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomizationParams {
    /**
     * Element ids given to the default title, body and image params when a simple view is filled
     * in.
     */
    public static final String DEFAULT_PRIMARY_TEXT_ELEMENT_ID = "text_1";
    public static final String DEFAULT_SECONDARY_TEXT_ELEMENT_ID = "text_2";
    public static final String DEFAULT_PRIMARY_IMAGE_ELEMENT_ID = "image_1";
    public static final String CUSTOMIZATION_PARAMS_VALUES = "customizationParams";
    public static final String COLLAPSED_CUSTOMIZATION_PARAMS = "collapsed";
    public static final String EXPANDED_CUSTOMIZATION_PARAMS = "expanded";
    /**
     * Layout names used when a view has no layout param or its value is an empty string.
     */
    public static final String DEFAULT_COLLAPSED_LAYOUT = "jc_cnlc";
    public static final String DEFAULT_EXPANDED_LAYOUT = "jc_cnle";

    /**
     * Ids that by themselves define no visible content; a view made only of these counts as
     * simple.
     */
    private static final List<String> simpleCustomizationParams = new ArrayList<>(Arrays.asList("layout", "background"));

    /**
     * Maps a param id to its position in the matching list; with duplicate ids the latest position
     * wins while the earlier entry stays in the list.
     */
    private Map<String, Integer> collapsedParamsIndex = new HashMap<>();
    private Map<String, Integer> expandedParamsIndex = new HashMap<>();
    private List<CustomParam> collapsedParams = new ArrayList<>();
    private List<CustomParam> expandedParams = new ArrayList<>();
    private boolean definesSimpleCollapsedNotification;
    private boolean definesSimpleExpandedNotification;

    private CustomizationParams(JsonObject jsonCustomParams) {
        // A missing key leaves that view empty; a present key is read as an array of params.
        if (jsonCustomParams.has(COLLAPSED_CUSTOMIZATION_PARAMS)) {
            JsonArray collapsed = jsonCustomParams.getAsJsonArray(COLLAPSED_CUSTOMIZATION_PARAMS);
            deserializeParams(collapsed, true);
        }

        if (jsonCustomParams.has(EXPANDED_CUSTOMIZATION_PARAMS)) {
            JsonArray expanded = jsonCustomParams.getAsJsonArray(EXPANDED_CUSTOMIZATION_PARAMS);
            deserializeParams(expanded, false);
        }

        //Records whether each layout only includes simple notification elements (layout, background), in which
        //case the default elements from the NotificationModel are added when applying
        validateParams();
    }

    /**
     * Counts list entries, so duplicates and default params added by apply are included.
     */
    public int getSize() {
        return this.collapsedParams.size() + this.expandedParams.size();
    }

    /**
     * True only when both views are simple; an empty view counts as simple here.
     */
    public boolean definesSimpleCustomization() {
        return this.definesSimpleCollapsedNotification && this.definesSimpleExpandedNotification;
    }

    public boolean apply(Context context, NotificationCompat.Builder builder, NotificationModel model) {
        try {
            // Defaults are added first so the generated views include them; they are appended to
            // the lists, so later serialization also carries them.
            addDefaultNotificationParams(model);
            if (hasCollapsedParams()) {
                RemoteViews collapsed = generateRemoteViews(context, true);
                // The same collapsed views are set both as the content and as the custom content
                // view.
                builder.setContent(collapsed);
                builder.setCustomContentView(collapsed);
            }

            if (hasExpandedParams()) {
                builder.setCustomBigContentView(generateRemoteViews(context, false));
            }
        } catch (Exception e) {
            Log.w("GS-Notifications", String.format("Error applying customization to notification!\n%s",
                    e.getMessage()));
            return false;
        }

        return true;
    }

    public void populate(Bundle bundle) {
        bundle.putString(CUSTOMIZATION_PARAMS_VALUES, serialize().toString());
    }

    public void populate(Intent intent) {
        intent.putExtra(CUSTOMIZATION_PARAMS_VALUES, serialize().toString());
    }

    public void populate(Map<String, Object> dictionary) {
        dictionary.put(COLLAPSED_CUSTOMIZATION_PARAMS, serialize().toString());
    }

    /**
     * Both keys are always written, each as an array in list order, empty when that view has no
     * params.
     */
    public JsonElement serialize() {
        JsonObject serializedParams = new JsonObject();
        serializedParams.add(COLLAPSED_CUSTOMIZATION_PARAMS, serializeParams(true));
        serializedParams.add(EXPANDED_CUSTOMIZATION_PARAMS, serializeParams(false));

        return serializedParams;
    }

    public static CustomizationParams deserialize(JsonElement jsonParams) {
        // getAsJsonObject throws if the element is not a JSON object, so malformed input fails
        // here.
        JsonObject jsonCustomParams = jsonParams.getAsJsonObject();
        return new CustomizationParams(jsonCustomParams);
    }

    private List<CustomParam> getParams(boolean inCollapsedView) {
        return inCollapsedView ? this.collapsedParams : this.expandedParams;
    }

    private Map<String, Integer> getParamsIndex(boolean inCollapsedView) {
        return inCollapsedView ? this.collapsedParamsIndex : this.expandedParamsIndex;
    }

    private Iterator<CustomParam> iterator(boolean inCollapsedView) {
        return getParams(inCollapsedView).iterator();
    }

    private boolean hasParam(String id, boolean inCollapsedView) {
        return getParamsIndex(inCollapsedView).containsKey(id);
    }

    private boolean hasNonEmptyParam(String id, boolean inCollapsedView) {
        // An empty-string value counts as absent, which lets a blank layout fall back to the
        // default name.
        return hasParam(id, inCollapsedView) && !"".equals(getParams(inCollapsedView)
                .get(getParamsIndex(inCollapsedView).get(id)).getValue());
    }

    private CustomParam getParam(String id, boolean inCollapsedView) {
        return hasParam(id, inCollapsedView)
                ? getParams(inCollapsedView).get(getParamsIndex(inCollapsedView).get(id))
                : null;
    }

    private boolean hasCollapsedParams() {
        // Checks the index rather than the list; add grows both together.
        return getParamsIndex(true).size() > 0;
    }

    private boolean hasExpandedParams() {
        return getParamsIndex(false).size() > 0;
    }

    private boolean hasLayoutName(boolean inCollapsedView) {
        return hasNonEmptyParam("layout", inCollapsedView);
    }

    private CustomParam getLayout(boolean inCollapsedView) {
        CustomParam layout;

        if (hasLayoutName(inCollapsedView)) {
            layout = getParam("layout", inCollapsedView);
        } else {
            layout = new CustomParamLayout(getDefaultLayoutName(inCollapsedView));
        }

        return layout;
    }

    private void add(CustomParam customParam, boolean collapsed) {
        List<CustomParam> params = getParams(collapsed);
        params.add(customParam);
        // Records the new entry's position, so the third param added to a view gets index 2.
        getParamsIndex(collapsed).put(customParam.getId(), params.size() - 1);
    }

    private boolean definesSimpleNotification(boolean inCollapsedView) {
        List<CustomParam> params = getParams(inCollapsedView);
        int paramsCount = params.size();

        // A view with more entries than there are simple ids cannot be simple and keeps a non-zero
        // count. Otherwise each simple id is subtracted: [layout, background] ends at 0 and is
        // simple, [layout, text_1] ends at 1 and is not, and an empty view starts at 0.
        if (paramsCount <= simpleCustomizationParams.size()) {
            for (CustomParam param : params) {
                if (simpleCustomizationParams.contains(param.getId())) {
                    paramsCount--;
                }
            }
        }

        return paramsCount == 0;
    }

    private void validateParams() {
        this.definesSimpleCollapsedNotification = definesSimpleNotification(true);
        this.definesSimpleExpandedNotification = definesSimpleNotification(false);
    }

    private void addParamToLayouts(CustomParam param, Boolean addToCollapsed, Boolean addToExpanded) {
        if (addToCollapsed) {
            add(param, true);
        }

        if (addToExpanded) {
            add(param, false);
        }
    }

    private void addDefaultNotificationParams(NotificationModel model) {
        // Defaults go only into views that have params and are simple, so an empty view stays
        // empty and gets no custom view.
        Boolean addToCollapsed = hasCollapsedParams() && this.definesSimpleCollapsedNotification;
        Boolean addToExpanded = hasExpandedParams() && this.definesSimpleExpandedNotification;

        if (addToCollapsed || addToExpanded) {
            if (CustomParam.isValid(model.alertTitle)) {
                addParamToLayouts(new CustomParamText(DEFAULT_PRIMARY_TEXT_ELEMENT_ID, model.alertTitle, null),
                        addToCollapsed, addToExpanded);
            }

            if (CustomParam.isValid(model.alertBody)) {
                addParamToLayouts(new CustomParamText(DEFAULT_SECONDARY_TEXT_ELEMENT_ID, model.alertBody, null),
                        addToCollapsed, addToExpanded);
            }

            // The image differs by view: the collapsed view gets the large icon and the expanded
            // view the large image, both under the same element id.
            if (addToCollapsed && CustomParam.isValid(model.largeIcon)) {
                addParamToLayouts(new CustomParamImage(DEFAULT_PRIMARY_IMAGE_ELEMENT_ID, model.largeIcon),
                        true, false);
            }

            if (addToExpanded && CustomParam.isValid(model.largeImage)) {
                addParamToLayouts(new CustomParamImage(DEFAULT_PRIMARY_IMAGE_ELEMENT_ID, model.largeImage),
                        false, true);
            }
        }
    }

    private RemoteViews generateRemoteViews(Context context, boolean inCollapsedView) {
        // The cast requires any given layout param to be a CustomParamLayout; without one the
        // default layout for this view is used.
        CustomParamLayout layout = (CustomParamLayout)getLayout(inCollapsedView);
        CustomLayout customLayout = new CustomLayout(context, layout);

        Iterator<CustomParam> it = iterator(inCollapsedView);
        while (it.hasNext()) {
            CustomParam param = it.next();
            // Entries that are not content elements are skipped when building views but are still
            // serialized.
            if (!param.isContentElement()) {
                continue;
            }

            param.apply(context, customLayout);
        }

        return customLayout.getRemoteViews();
    }

    private JsonArray serializeParams(boolean inCollapsedView) {
        JsonArray serializedArray = new JsonArray();
        Iterator<CustomParam> it = iterator(inCollapsedView);

        while (it.hasNext()) {
            CustomParam param = it.next();
            serializedArray.add(param.serialize());
        }
        return serializedArray;
    }

    private void deserializeParams(JsonArray jsonArray, boolean inCollapsedView) {
        Iterator<JsonElement> it = jsonArray.iterator();
        while (it.hasNext()) {
            JsonElement serializedParam = it.next();
            // Elements are added in array order, so index positions match the JSON order.
            CustomParam deserializedParam = CustomParam.deserialize(serializedParam);
            add(deserializedParam, inCollapsedView);
        }
    }

    private String getDefaultLayoutName(boolean inCollapsedView) {
        return inCollapsedView ? DEFAULT_COLLAPSED_LAYOUT : DEFAULT_EXPANDED_LAYOUT;
    }
}
