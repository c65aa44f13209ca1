/*
 * List row for a user with an access type and a pending action. The type is meant to be one of the
 * three constants but is not checked. The action starts empty and setAction accepts only "edit" or
 * "delete".
 */
package com.obtebex.app.models;

public class UsersItem {

    public static final int UNLIMITED = 1;
    public static final int ONE_DAY = 2;
    public static final int CUSTOM_DAYS = 3;
    private int type;
    private String name;
    private String action;

    public UsersItem(int type, String name){
        this.type = type;
        this.name = name;
        this.action = "";
    }

    public String getName(){
        return this.name;
    }

    public void setName(String name){
        this.name = name;
    }

    public int getType(){
        return this.type;
    }

    public void setType(int type){
        this.type = type;
    }

    /**
     * Compares case-insensitively and stores the lower-cased value, so "EDIT" becomes "edit". Any
     * other value leaves the previous action unchanged, and a null value throws
     * NullPointerException.
     */
    public void setAction(String action) {
        String tmp = action.toLowerCase();
        if (tmp.equals("edit")) {
            this.action = tmp;
        } else if (tmp.equals("delete")) {
            this.action = tmp;
        }
    }

    public String getAction () {
        return this.action;
    }

}
