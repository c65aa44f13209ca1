/*
 * Holds the state of one door or gate: its identity, whether it is open, enabled, blocked or busy,
 * its temperatures, battery, mode and a list of events, plus counters and timeouts whose names
 * point to a message queue. It is Parcelable so it can be passed between Android components.
 * Fields are written to and read from the Parcel in one fixed sequence. The drawable image and the
 * event list are never parcelled, so a Gate rebuilt from a Parcel has no image and an empty event
 * list. reset returns most fields to default values but leaves tempC, tempF, battery, isGate and
 * image as they are.
 */
package com.obtebex.app.models;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Gate implements Parcelable {

    private int id;
    private String name;
    private boolean opened;
    private boolean enabled;
    private boolean isGate;
    private boolean isWorking;
    private int type;
    private String tempC;
    private String tempF;
    private Drawable image;
    private int battery;
    private int numEventServer;
    private int numEventsSaved;
    private int estadoMQ;
    private int timeout;
    private int eventMQ;
    private boolean eventsInit;
    private boolean blocked;
    private boolean showLoadingEvents;
    private int timeoutEventMQ;
    private String modo;
    /**
     * Always created as an empty list by both constructors, so it is non-null unless setEvents is
     * given null.
     */
    private ArrayList<Event> events;


    public Gate(){
        events = new ArrayList<>();

    }

    /**
     * Reads fields in exactly the sequence writeToParcel writes them. A Parcel has no field names,
     * so adding, removing or reordering a field in one method without the same change in the other
     * shifts every later value.
     */
    protected Gate(Parcel in) {
        events = new ArrayList<>();
        id = in.readInt();
        name = in.readString();
        opened = in.readByte() != 0;
        type = in.readInt();
        tempC = in.readString();
        tempF = in.readString();
        enabled = in.readByte() != 0;
        battery = in.readInt();
        isWorking = in.readByte() != 0;
        blocked = in.readByte() != 0;
        numEventsSaved = in.readInt();
        estadoMQ = in.readInt();
        timeout = in.readInt();
        numEventServer = in.readInt();
        eventMQ = in.readInt();
        timeoutEventMQ = in.readInt();
        showLoadingEvents = in.readByte() != 0;
        eventsInit = in.readByte() != 0;
        isGate = in.readByte() != 0;
        modo = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (opened ? 1 : 0));
        dest.writeInt(type);
        dest.writeString(tempC);
        dest.writeString(tempF);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(battery);
        dest.writeByte((byte) (isWorking ? 1 : 0));
        dest.writeByte((byte) (blocked ? 1 : 0));
        dest.writeInt(numEventsSaved);
        dest.writeInt(estadoMQ);
        dest.writeInt(timeout);
        dest.writeInt(numEventServer);
        dest.writeInt(eventMQ);
        dest.writeInt(timeoutEventMQ);
        dest.writeInt(showLoadingEvents ? 1 : 0);
        dest.writeInt(eventsInit ? 1 : 0);
        dest.writeInt(isGate ? 1 : 0);
        dest.writeString(modo);

    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written holds a file descriptor.
        return 0;
    }

    /**
     * Lets Android rebuild Gate objects, and arrays of them, from a Parcel through the protected
     * constructor.
     */
    public static final Creator<Gate> CREATOR = new Creator<Gate>() {
        @Override
        public Gate createFromParcel(Parcel in) {
            return new Gate(in);
        }

        @Override
        public Gate[] newArray(int size) {
            return new Gate[size];
        }
    };

    public int getTimeoutEventMQ() {
        return timeoutEventMQ;
    }

    public void setTimeoutEventMQ(int timeoutEventMQ) {
        this.timeoutEventMQ = timeoutEventMQ;
    }

    public void setShowLoadingEvents(boolean showLoadingEvents) {
        this.showLoadingEvents = showLoadingEvents;
    }

    public boolean getShowLoadingEvents() {
        return showLoadingEvents;
    }

    public int getEventMQ() {
        return eventMQ;
    }

    public void setEventMQ(int eventMQ) {
        this.eventMQ = eventMQ;
    }

    public boolean getEventsInit() {
        return eventsInit;
    }

    public void setEventsInit(boolean eventsInit) {
        this.eventsInit = eventsInit;
    }

    public int getTimeOut() {
        return timeout;
    }

    public void setTimeOut(int timeOut) {
        this.timeout = timeOut;
    }

    public int getEstadoMQ() {
        return estadoMQ;
    }

    public void setEstadoMQ(int estadoMQ) {
        this.estadoMQ = estadoMQ;
    }

    public int getNumEventsSaved() {
        return numEventsSaved;
    }

    public void setNumEventsSaved(int numEventsSaved) {
        this.numEventsSaved = numEventsSaved;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the enabled field; the method name differs from the field name.
     */
    public boolean getIsGateEnabled() {
        return enabled;
    }

    public void setGateEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets id to -1 and name to the placeholder "Door X", and empties the current event list in
     * place rather than swapping in a new one. Any code still holding the list returned by
     * getEvents sees it empty afterwards.
     */
    public void reset() {
        this.id = -1;
        this.name = "Door X";
        this.opened = false;
        this.type = 0;
        this.enabled = false;
        this.numEventServer = 0;
        this.numEventsSaved = 0;
        this.estadoMQ = 0;
        this.timeout = 0;
        this.blocked = false;
        this.isWorking = false;
        this.events.clear();
        this.timeoutEventMQ = 0;
        this.showLoadingEvents = false;
        this.eventMQ = 0;
        this.eventsInit = false;
        modo = "garage";
    }

    /**
     * Keeps only the exact, case-sensitive values "front door" and "garage". Any other value
     * becomes "garage", so "Garage" or "front_door" are stored as "garage". A null value throws
     * NullPointerException.
     */
    public void setModo(String value) {
        if (value.equals("front door") || value.equals("garage")) {
            modo = value;
        } else {
            modo = "garage";
        }

    }

    public String getModo() {
        return modo;
    }

    public void setIsGate(boolean value) {
        isGate = value;
    }

    public boolean isGate() {
        return isGate;
    }

    public boolean isWorking() {
        return isWorking;
    }

    public void setWorking(boolean working) {
        isWorking = working;
    }

    public void setBlocked(boolean blocked){
        this.blocked = blocked;
    }

    public boolean isBlocked(){
        return this.blocked;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public Drawable getImage() {
        return image;
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference show up in
     * both.
     */
    public void setEvents(ArrayList<Event> events) {
        this.events = events;

    }
    /**
     * Calling removeAll with the list itself empties it, which has the same effect as clear.
     */
    public void removeAllEvents(){
        this.events.removeAll(events);
    }

    public ArrayList<Event> getEvents() {
        return this.events;
    }

    public int getNumEventServer() {
        return numEventServer;
    }

    public void setNumEventServer(int numEventServer) {
        this.numEventServer = numEventServer;
    }
}
