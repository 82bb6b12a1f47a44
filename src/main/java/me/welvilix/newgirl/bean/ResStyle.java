package me.welvilix.newgirl.bean;

import java.util.List;

/**
 * One group of the resource json's "Data" array: its id, its name (the part type name) and items.
 */
public class ResStyle {
    private String id;
    private String name;
    private List<ResItem> items;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ResItem> getItems() {
        return items;
    }

    public void setItems(List<ResItem> items) {
        this.items = items;
    }
}
