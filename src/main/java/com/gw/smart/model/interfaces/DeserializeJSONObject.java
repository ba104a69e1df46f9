package com.gw.smart.model.interfaces;

import org.json.JSONObject;

/**
 * Indicates an object can be deserialized from a JSONObject
 */
public interface DeserializeJSONObject {
    /**
     * Takes an already parsed JSONObject, unlike DeserializeJSON, which takes a string.
     */
    void deserializeJSON(JSONObject jsonObj);
}
