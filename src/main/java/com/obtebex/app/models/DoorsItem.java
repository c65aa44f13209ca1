/*
 * Holds one door as shown in a list. It keeps its name, serial number, mode, gate flag, door
 * number and enabled flag, all stored as raw strings with no parsing or checks. The serial number
 * has no setter, so it stays fixed after construction.
 */
package com.obtebex.app.models;

public class DoorsItem {

    private String doorName;
    private String serial_number;
    private String mode;
    private String isgate;
    private String num_door;
    private String  enabled;

    /**
     * Takes its arguments in the same order as the fields are declared and stores them as given,
     * nulls included.
     */
    public DoorsItem(String doorName, String serial_number, String mode, String isgate, String num_door, String enabled) {
        this.doorName = doorName;
        this.serial_number = serial_number;
        this.mode = mode;
        this.isgate = isgate;
        this.num_door = num_door;
        this.enabled = enabled;
    }

    public String getDoorName() {
        return doorName;
    }

    public String getSerialNumber() {
        return serial_number;
    }

    public String getMode() {
        return mode;
    }

    public String getIsGate() {
        return isgate;
    }

    public String getNumDoor() {
        return num_door;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * The lower-case "is" in this setter's name differs from the getter getIsGate.
     */
    public void setisGate(String isgate) {
        this.isgate = isgate;
    }

    public void setNumDoor(String numDoor) {
        this.num_door = numDoor;
    }


    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }
}
