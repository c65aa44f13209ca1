/*
 * Holds one saved device's name, UDI, login user, model and LAN address for one row of the device
 * list, plus two flags: selected is fixed when the row is built, and expanded is the only field
 * that can change afterwards.
 */
package com.obtebex.app.models;

/**
 * A saved device as the device list shows it; ip is "" when the LAN listener doesn't know it.
 */
public class Group {

    private String name;
    private String udi;
    private String username;
    private String model;
    private String ip;
    private boolean selected;
    /**
     * Not set by the constructor, so every row starts collapsed until setExpanded is called.
     */
    private boolean expanded;

    public Group(String name, String udi, String username, String model, String ip, boolean selected) {
        this.name = name;
        this.udi = udi;
        this.username = username;
        this.model = model;
        this.ip = ip;
        this.selected = selected;
    }

    public String getName() {
        return this.name;
    }

    public String getUdi() {
        return this.udi;
    }

    public String getUsername() {
        return this.username;
    }

    public String getModel() {
        return this.model;
    }

    public String getIP() {
        return this.ip;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
