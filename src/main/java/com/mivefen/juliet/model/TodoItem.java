/*
 * Models a to-do entry whose fields travel inside the inherited data string as JSON. setData
 * parses that string into title, starred flag, completion time, completer and list id. getData
 * writes the fields back into a copy of the current data, so keys it does not manage are kept. The
 * JSON constructor and updateFromJson let the parent read its part first, then re-parse data.
 * toJson refreshes data from the fields before handing off to the parent.
 */
package com.mivefen.juliet.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TodoItem extends DataItem {
    private String title;
    private boolean isStarred;
    private Date completedAt;
    private String completedBy;
    private String todoListId;

    public TodoItem() {
        super();
        super.setType("todo");
    }

    public TodoItem(JSONObject json) throws JSONException {

        super(json);
        super.setType("todo");

        // Passes the inherited data back through setData so the typed fields match the parsed
        // JSON.
        setData(data);
    }

    @Override
    protected JSONObject toJson() throws JSONException {

        // getData returns null only when building the JSON failed, and in that case the previous
        // data is kept.
        String newData = getData();
        if (newData != null) {
            data = newData;
        }

        return super.toJson();
    }

    @Override
    public void updateFromJson(JSONObject json) throws JSONException {
        super.updateFromJson(json);
        setData(data);
    }

    /**
     * Writing a null value with put removes the key. So an empty title or completer is turned into
     * null on the field and dropped from the JSON, and a null completedAt drops "completed_at".
     * Times are written in seconds; for example, a Date of 90000 ms becomes 90. Any exception,
     * such as malformed existing data, returns null.
     */
    @Override
    public String getData() {
        try {
            JSONObject jsonData;
            String dataStr = null;

            if (data != null) {
                jsonData = new JSONObject(data);

                if (this.title != null && this.title.length() == 0) {
                    this.title = null;
                }

                jsonData.put("title", this.title);
                jsonData.put("starred", this.isStarred ? 1 : 0);
                jsonData.put("completed_at", this.completedAt != null ? this.completedAt.getTime() / 1000 : null);

                if (this.completedBy != null && this.completedBy.length() == 0) {
                    this.completedBy = null;
                }

                jsonData.put("completed_by", this.completedBy);
                jsonData.put("todo_list_id", this.todoListId);
            } else {
                jsonData = new JSONObject();

                if (this.title != null && this.title.length() == 0) {
                    this.title = null;
                }

                jsonData.put("title", this.title);
                jsonData.put("starred", this.isStarred ? 1 : 0);
                jsonData.put("completed_at", this.completedAt != null ? this.completedAt.getTime() / 1000 : null);

                if (this.completedBy != null && this.completedBy.length() == 0) {
                    this.completedBy = null;
                }

                jsonData.put("completed_by", this.completedBy);
                jsonData.put("todo_list_id", this.todoListId);
            }

            dataStr = jsonData.toString();

            return dataStr;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setData(String data) {
        // data is replaced before parsing. If the JSON is malformed, the catch leaves every typed
        // field as it was, so the two can disagree.
        this.data = data;

        try {
            JSONObject jsonData = new JSONObject(data);
            // Missing keys reset the fields: title becomes null and starred becomes false, since
            // only the value 1 counts as starred.
            this.title = jsonData.optString("title", null);
            this.isStarred = jsonData.optInt("starred", 0) == 1 ? true : false;

            // Long.MIN_VALUE marks an absent key. In that case completedAt is cleared.
            // Seconds are converted to ms: 90 becomes 90000.
            long completedAt = jsonData.optLong("completed_at", Long.MIN_VALUE);
            if (completedAt > Long.MIN_VALUE) {
                this.completedAt = new Date(completedAt * 1000);
            } else {
                this.completedAt = null;
            }
            this.completedBy = jsonData.optString("completed_by", null);
            this.todoListId = jsonData.optString("todo_list_id", null);
        } catch (JSONException e) {
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isStarred() {
        return isStarred;
    }

    public void setStarred(boolean isStarred) {
        this.isStarred = isStarred;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Date completedAt) {
        this.completedAt = completedAt;
    }

    public String getCompletedBy() {
        return completedBy;
    }

    public void setCompletedBy(String completedBy) {
        this.completedBy = completedBy;
    }

    public String getTodoListId() {
        return todoListId;
    }

    public void setTodoListId(String todoListId) {
        this.todoListId = todoListId;
    }

    /**
     * Compares the inherited id and the five typed fields, not the raw data string. For example,
     * two items differing only in an unmanaged data key are equal.
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof TodoItem)) {
            return false;
        }

        TodoItem otherTodo = (TodoItem) other;
        return (this.id == null ? otherTodo.id == null : this.id.equals(otherTodo.id)) &&
                (this.title == null ? otherTodo.title == null : this.title.equals(otherTodo.title)) &&
                this.isStarred == otherTodo.isStarred &&
                (this.completedAt == null ? otherTodo.completedAt == null : this.completedAt.equals(otherTodo.completedAt)) &&
                (this.completedBy == null ? otherTodo.completedBy == null : this.completedBy.equals(otherTodo.completedBy)) &&
                (this.todoListId == null ? otherTodo.todoListId == null : this.todoListId.equals(otherTodo.todoListId));
    }
}
