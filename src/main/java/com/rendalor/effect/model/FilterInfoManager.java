/*
 * Loads the filter and texture lists from a raw JSON resource when getInstance is first called,
 * and answers lookups from them. The constructor reads the whole resource, parses it and fills
 * both lists in resource order. Any read or parse failure is rethrown unchecked, so no instance is
 * stored. It needs the application context that InstaCameraApplication sets in onCreate.
 */
package com.rendalor.effect.model;

import com.rendalor.effect.R;
import com.rendalor.sweetcamera.application.InstaCameraApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the filters and textures listed in res/raw/filters.json, read when first asked for.
 */
public class FilterInfoManager {

    private static FilterInfoManager instance;
    private List<FilterInfo> filters = new ArrayList<FilterInfo>();
    private List<FilterInfo> textures = new ArrayList<FilterInfo>();

    /**
     * Synchronized so two threads calling first at once still build a single instance.
     */
    public static synchronized FilterInfoManager getInstance() {
        if (instance == null) {
            instance = new FilterInfoManager();
        }
        return instance;
    }

    private FilterInfoManager() {
        try {
            InputStream in = InstaCameraApplication.appContext.getResources().openRawResource(R.raw.filters);
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            in.close();
            // A missing "filters" or "textures" key gives an empty list rather than an error.
            read(json.optJSONArray("filters"), filters);
            read(json.optJSONArray("textures"), textures);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void read(JSONArray array, List<FilterInfo> into) {
        for (int i = 0; array != null && i < array.length(); i++) {
            into.add(new FilterInfo(array.optJSONObject(i)));
        }
    }

    public List<FilterInfo> getInfos(boolean isTexture) {
        // Returns the held list itself, so a caller's changes show in later lookups.
        return isTexture ? textures : filters;
    }

    public FilterInfo getFilterOrTextureInfoById(boolean isTexture, int id) {
        // Linear search in list order; the first entry with a matching id wins, and null comes
        // back when none matches.
        for (FilterInfo info : getInfos(isTexture)) {
            if (info.id == id) {
                return info;
            }
        }
        return null;
    }
}
