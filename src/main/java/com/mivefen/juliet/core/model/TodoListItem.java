package com.mivefen.juliet.core.model;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoListItem extends DataItem {
	
    public String title;
 	public Vector<String> todoItemIds = new Vector<String>();
 	
    public TodoListItem() {
    	this.type = "todo_list";
    }

    public TodoListItem(JSONObject object) throws JSONException {
        super(object);
        this.type = "todo_list";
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

            // An empty title becomes null on the object and drops the title key from the JSON.
            if (title != null && title.length() == 0) {
                title = null;
            }
            obj.put("title", this.title);
            obj.put("todo_ids", new JSONArray(this.todoItemIds));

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
            this.title = obj.optString("title", null);
            JSONArray todoItemIdsArray = obj.optJSONArray("todo_ids");
            if (todoItemIdsArray != null) {
            	this.todoItemIds = new Vector<String>(todoItemIdsArray.length());
            	for(int i=0; i<todoItemIdsArray.length(); i++) {
            		this.todoItemIds.add(todoItemIdsArray.optString(i, null));
            	}
            }

        } catch (JSONException e) {
            ;
        }

    }

    /**
     * Returns the live vector, so changes to it appear in the next getData.
     */
    public Vector<String> getTodoItemIds() {
		return this.todoItemIds;
	}

    /**
     * Equal when the titles match and the id lists hold the same ids in the same order; the
     * inherited id is not compared.
     */
    @Override
	public boolean equals(Object o) {
		boolean e = this == o;
		if (!e) {
			if (!(o instanceof TodoListItem)) {
				e = false;
			} else {
				TodoListItem t = (TodoListItem) o;
				if ((this.title != null) ? !this.title.equals(t.title) : t.title != null) {
					e = false;
				} else if ((this.todoItemIds != null) ? !this.todoItemIds.equals(t.todoItemIds) : t.todoItemIds != null) {
					e = false;
				}
			}
		}
		return e;
	}

}
