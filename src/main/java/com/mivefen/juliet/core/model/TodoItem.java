package com.mivefen.juliet.core.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TodoItem extends DataItem {
	
	public boolean isStarred;
	public Date completedAt;
	public String completedBy;
	
    public String title;
 	public String todoListId;

    public TodoItem() {
    	this.type = "todo";
    }

    public TodoItem(JSONObject object) throws JSONException {
        super(object);
        this.type = "todo";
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

            // An empty title or completedBy is turned into null on the object itself. The key is
            // then removed from the JSON, and later equals calls see null.
            if (title != null && title.length() == 0) {
                title = null;
            }

            obj.put("title", this.title);
            // Starred is stored as 1 or 0, matching the check for 1 in setData.
            obj.put("starred", this.isStarred ? 1 : 0);
            // Seconds in JSON, milliseconds in Date: 90500 ms is written as 90 and reads back as
            // 90000.
            obj.put("completed_at", this.completedAt != null ? Long.valueOf(this.completedAt.getTime() / 1000L):null);
            
            if (completedBy != null && completedBy.length() == 0) {
                completedBy = null;
            }
            obj.put("completed_by", this.completedBy);
            obj.put("todo_list_id", this.todoListId);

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
            // A missing starred value, or any value other than 1, reads as not starred.
            this.isStarred = obj.optInt("starred", 0) == 1;

            // Long.MIN_VALUE marks a missing value, which clears completedAt.
            long completeTime = obj.optLong("completed_at", Long.MIN_VALUE);
            if(completeTime > Long.MIN_VALUE) {
                this.completedAt = new Date(1000L * completeTime);
            } else {
                this.completedAt = null;
            }

            this.completedBy = obj.optString("completed_by", null);
            this.todoListId = obj.optString("todo_list_id", null);
            
        } catch (JSONException e) {
            ;
        }

    }

    @Override
	public boolean equals(Object o) {
		boolean e = this == o;
		if (!e) {
			if (!(o instanceof TodoItem)) {
				e = false;
			} else {
				TodoItem t = (TodoItem) o;
				if ((this.id != null) ? !this.id.equals(t.id) : t.id != null) {
					e = false;
				} else if ((this.title != null) ? !this.title.equals(t.title) : t.title != null) {
					e = false;
				} else if (this.isStarred != t.isStarred) {
					e = false;
				} else if ((this.completedAt != null) ? !this.completedAt.equals(t.completedAt) : t.completedAt != null) {
					e = false;
				} else if ((this.completedBy != null) ? !this.completedBy.equals(t.completedBy) : t.completedBy != null) {
					e = false;
				} else if ((this.todoListId != null) ? !this.todoListId.equals(t.todoListId) : t.todoListId != null) {
					e = false;
				}
			}
		}
		return e;
	}

}
