package com.mivefen.juliet.model;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoListItem extends DataItem {
    private String title;
    private Vector<String> todoItemIds = new Vector<String>();

    public TodoListItem() {
        super();
        super.setType("todo_list");
    }

    public TodoListItem(JSONObject json) throws JSONException {

        super(json);
        super.setType("todo_list");

        // Re-parses whatever data holds once the parent constructor has run.
        setData(data);
    }

    @Override
    protected JSONObject toJson() throws JSONException {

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

    @Override
    public String getData() {
        try {
            JSONObject jsonData;
            String dataStr = null;

            if (data != null) {
                jsonData = new JSONObject(data);

                // An empty title is normalized to null, and putting null removes the "title" key.
                if (this.title != null && this.title.length() == 0) {
                    this.title = null;
                }

                jsonData.put("title", this.title);
                // The id array follows the Vector's order.
                jsonData.put("todo_ids", new JSONArray(this.todoItemIds));
            } else {
                jsonData = new JSONObject();

                if (this.title != null && this.title.length() == 0) {
                    this.title = null;
                }

                jsonData.put("title", this.title);
                jsonData.put("todo_ids", new JSONArray(this.todoItemIds));
            }

            dataStr = jsonData.toString();

            return dataStr;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setData(String data) {
        this.data = data;

        try {
            JSONObject jsonData = new JSONObject(data);
            this.title = jsonData.optString("title", null);
            JSONArray todoIds = jsonData.optJSONArray("todo_ids");
            if (todoIds != null) {
                this.todoItemIds = new Vector<String>(todoIds.length());
                for (int i = 0; i < todoIds.length(); i++) {
                    todoItemIds.add(todoIds.optString(i, null));
                }
            }
        } catch (JSONException e) {
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the live Vector. Edits to it show up in the next getData or toJson.
     */
    public Vector<String> getTodoItemIds() {
        return todoItemIds;
    }

    /**
     * Compares only the title and the id lists. Vector equality depends on order, so the same ids
     * in a different order are not equal. The inherited id is not compared.
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof TodoListItem)) {
            return false;
        }

        TodoListItem otherTodoList = (TodoListItem) other;
        return (this.title == null ? otherTodoList.title == null : this.title.equals(otherTodoList.title)) &&
                (this.todoItemIds == null ? otherTodoList.todoItemIds == null : this.todoItemIds.equals(otherTodoList.todoItemIds));
    }
}
