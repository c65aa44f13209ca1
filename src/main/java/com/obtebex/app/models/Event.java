package com.obtebex.app.models;

/**
 * One row of a door's event list. An id of -1 marks a day header whose name is the label.
 */
public class Event {

    private float id;
    private String name;
    private String fecha;
    private long fechal;

    public Event() {
    }

    public Event(float id, String name, String fecha) {
        this.id = id;
        this.name = name;
        this.fecha = fecha;
    }

    public float getId() {
        return this.id;
    }

    public void setId(float id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFecha() {
        return this.fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public long getFechal() {
        return this.fechal;
    }

    public void setFechal(long fechal) {
        this.fechal = fechal;
    }
}
