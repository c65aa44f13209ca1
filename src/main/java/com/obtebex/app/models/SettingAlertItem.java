/*
 * Holds one user's alert settings: the user, name, ID, two notification settings kept as strings,
 * and a notification type. The type is one of the three single-letter codes for email, iPhone or
 * Android. The codes are enforced only by setTipo; the constructor stores whatever type it is
 * given.
 */
package com.obtebex.app.models;

import java.util.Locale;

public class SettingAlertItem {

    //tipos de notificación
    public static final String K_TIPO_EMAIL = "m";
    /**
     * The type codes are stored in lower case, and setTipo compares against them after
     * lower-casing its input.
     */
    public static final String K_TIPO_IPHONE = "i";
    public static final String K_TIPO_ANDROID = "a";


    private String user;
    private String notifyOpenClose;
    private String notifyStill;
    private String name;
    private String ID;
    private String tipo;

    /**
     * The parameter order differs from the field order, with name third and notifyStill fourth, so
     * positional calls must follow this signature. tipo is assigned directly, without the
     * normalising done in setTipo.
     */
    public SettingAlertItem(String user, String notifyOpenClose,
                            String name, String notifyStill, String id, String tipo) {

        this.name = name;
        this.user = user;
        this.notifyOpenClose = notifyOpenClose;
        this.notifyStill = notifyStill;
        this.ID = id;
        this.tipo = tipo;

    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getNotifyOpenClose() {
        return this.notifyOpenClose;
    }

    public void setNotifyOpenClose(String notifyOpenClose) {
        this.notifyOpenClose = notifyOpenClose;
    }

    public String getNotifyStill() {
        return this.notifyStill;
    }

    public void setNotifyStill(String notifyStill) {
        this.notifyStill = notifyStill;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getID() {
        return this.ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getTipo() {
        return tipo;
    }

    /**
     * A null value is ignored and the current type is kept. Otherwise the value is lower-cased
     * with Locale.ROOT, so the result does not depend on the device language. For example, "I"
     * becomes "i", and an unknown value such as "x" becomes the Android code "a".
     */
    public void setTipo(String tipo) {
        if (tipo == null) {
            return;
        }

        tipo = tipo.toLowerCase(Locale.ROOT);
        if ( tipo.equals(K_TIPO_ANDROID) || tipo.equals(K_TIPO_IPHONE) || tipo.equals(K_TIPO_EMAIL)) {
            this.tipo = tipo;
        } else {
            //por defecto a
            this.tipo = K_TIPO_ANDROID;
        }
    }
}
