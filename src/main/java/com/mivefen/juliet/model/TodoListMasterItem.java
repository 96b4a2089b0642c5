package com.mivefen.juliet.model;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoListMasterItem extends DataItem {
    private Vector<String> todoListItemIds;

    public TodoListMasterItem() {
        super();
        todoListItemIds = new Vector<String>();
        super.setType("todo_list_master");
    }

    public TodoListMasterItem(JSONObject json) throws JSONException {
        super(json);
        todoListItemIds = new Vector<String>();
        super.setType("todo_list_master");
        // Reparses whatever data the superclass loaded so the id vector matches it.
        setData(data);
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // Refreshes data from the vector so list changes are not lost when the superclass
        // serializes.
        data = getData();
        return super.toJson();
    }

    @Override
    public void updateFromJson(JSONObject json) throws JSONException {
        super.updateFromJson(json);
        setData(data);
    }

    @Override
    public String getData() {
        String str = null;
        try {
            JSONObject json;
            if (data != null) json = new JSONObject(data);
            else json = new JSONObject();
            json.put("todo_list_ids", new JSONArray(todoListItemIds));
            str = json.toString();
        } catch(Exception ex) { }
        return str;
    }

    @Override
    public void setData(String str) {
        data = str;
        JSONObject json;
        JSONArray arr;
        int len, i;
        try {
            json = new JSONObject(str);
            arr = json.optJSONArray("todo_list_ids");
            // When the key is absent or not an array, the previous vector is kept rather than
            // cleared; unparseable JSON likewise leaves it unchanged while data still takes the
            // new string.
            if (arr != null) {
                len = arr.length();
                todoListItemIds = new Vector<String>(len);
                for (i = 0; i < len; i++) {
                    todoListItemIds.add(arr.optString(i, null));
                }
            }
        } catch (JSONException e) { }
    }

    public Vector<String> getTodoListItemIds() {
        // Returns the live vector, so callers' edits show up in the next getData.
        return todoListItemIds;
    }

    @Override
    public boolean equals(Object item) {
        if (this == item) return true;
        if (!(item instanceof TodoListMasterItem)) return false;
        
        TodoListMasterItem m = (TodoListMasterItem)item;
        // Equality looks only at the id lists, in order, and ignores inherited fields.
        if (todoListItemIds == null) {
            if (m.todoListItemIds != null) return false;
        } else if (!todoListItemIds.equals(m.todoListItemIds)) {
            return false;
        }
        return true;
    }
}
