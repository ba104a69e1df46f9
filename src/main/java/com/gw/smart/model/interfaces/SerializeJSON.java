/*
 * Contract for producing an object's JSON form, either as an object or as a string.
 */
package com.gw.smart.model.interfaces;

import org.json.JSONObject;

public interface SerializeJSON {
    JSONObject serializeJSON();

    String serializeString();
}
