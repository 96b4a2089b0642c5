package com.mivefen.juliet.core.model;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoListMasterItem extends DataItem {
	
 	public Vector<String> todoListItemIds = new Vector<String>();
 	
    public TodoListMasterItem() {
    	this.type = "todo_list_master";
    }

    public TodoListMasterItem(JSONObject object) throws JSONException {
        super(object);
        this.type = "todo_list_master";
        this.setData(this.data);
    }

    protected JSONObject toJson() throws JSONException {
        this.data = this.getData();
        return super.toJson();
    }

    public void updateFromJson(JSONObject object) throws JSONException {
    	super.updateFromJson(object);
    	this.setData(this.data);
    }
    
    public String getData() {
        String dataStr = null;

        JSONObject obj;
        try {
            if(this.data != null) {
                obj = new JSONObject(this.data);
            } else {
                obj = new JSONObject();
            }

            // The whole vector is written, with its order and any duplicates; an exception leaves
            // getData returning null.
            obj.put("todo_list_ids", new JSONArray(this.todoListItemIds));

            dataStr = obj.toString();
        } catch (Exception e) {
            ;
        }

        return dataStr;
    }

    public void setData(String dataRaw) {
        this.data = dataRaw;

        try {
            JSONObject obj = new JSONObject(dataRaw);
            JSONArray todoListItemIdsArray = obj.optJSONArray("todo_list_ids");
            if (todoListItemIdsArray != null) {
            	this.todoListItemIds = new Vector<String>(todoListItemIdsArray.length());
            	for(int i=0; i<todoListItemIdsArray.length(); i++) {
            		this.todoListItemIds.add(todoListItemIdsArray.optString(i, null));
            	}
            }

        } catch (JSONException e) {
            ;
        }

    }

    /**
     * Returns the live vector; edits show up in the next getData.
     */
    public Vector<String> getTodoListItemIds() {
		return this.todoListItemIds;
	}

    /**
     * Equality depends only on the id lists, in order, so two masters with different inherited ids
     * can be equal.
     */
    @Override
	public boolean equals(Object o) {
		boolean e = this == o;
		if (!e) {
			if (!(o instanceof TodoListMasterItem)) {
				e = false;
			} else {
				TodoListMasterItem t = (TodoListMasterItem) o;
				return todoListItemIds == null ? t.todoListItemIds == null : todoListItemIds.equals(t.todoListItemIds);
			}
		}
		return e;
	}

}
