package com.rendalor.effect.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A filter read from filters.json: its id, names, and 4x5 colour matrix (null for the Original).
 */
public class FilterInfo {

    public int id;
    public String name, name_cn, name_tw;
    public float[] matrix;

    public FilterInfo(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        name_cn = json.optString("name_cn");
        name_tw = json.optString("name_tw");
        JSONArray values = json.optJSONArray("matrix");
        if (values != null) {
            matrix = new float[20];
            for (int i = 0; i < 20; i++) {
                matrix[i] = (float) values.optDouble(i);
            }
        }
    }
}
