package com.gw.smart.model.interfaces;

/**
 * Indicates an object can be deserialized from a JSON String
 */
public interface DeserializeJSON {
    /**
     * Takes the raw JSON text; parsing is left to the implementation.
     */
    void deserializeJSON(String jsonString);
}
