/*
 * Parses one sticker from a JSON string and keeps only its id; the caller fills in packId.
 */
package com.mivefen.juliet.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker {
    public int id;
    public int packId;


    public Sticker(String content) {
        try {
            JSONObject obj = new JSONObject(content);
            this.id = obj.optInt("id");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
