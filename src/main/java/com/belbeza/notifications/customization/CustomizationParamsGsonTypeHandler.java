package com.belbeza.notifications.customization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads and writes CustomizationParams through its own serialize and deserialize. Stored
 * notifications keep it as JSON text, which is read the same way.
 */
public class CustomizationParamsGsonTypeHandler implements JsonSerializer<CustomizationParams>, JsonDeserializer<CustomizationParams> {

    @Override
    public JsonElement serialize(CustomizationParams params, Type type, JsonSerializationContext context) {
        return params.serialize();
    }

    @Override
    public CustomizationParams deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonPrimitive()) {
            json = JsonParser.parseString(json.getAsString());
        }
        return json.isJsonObject() ? CustomizationParams.deserialize(json) : null;
    }
}
