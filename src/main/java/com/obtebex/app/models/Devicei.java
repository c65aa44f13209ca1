package com.obtebex.app.models;

/**
 * A device heard on the LAN by the UDP listener: name, bare IP address, UDI and model.
 */
public class Devicei {

    private String name;
    private String address;
    private String udi;
    private String model;

    public Devicei(String name, String address, String udi, String model) {
        this.name = name;
        this.address = address;
        this.udi = udi;
        this.model = model;
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public String getUdi() {
        return this.udi;
    }

    public String getModel() {
        return this.model;
    }
}
