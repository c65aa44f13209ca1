package com.obtebex.app.models;

/**
 * A Wi-Fi network found by the device's scan; rssi is an integer as text.
 */
public class WifiItem {

    private String ssid;
    private String authmode;
    private String rssi;

    public WifiItem(String ssid, String authmode, String rssi) {
        this.ssid = ssid;
        this.authmode = authmode;
        this.rssi = rssi;
    }

    public String getSsid() {
        return this.ssid;
    }

    public String getRssi() {
        return this.rssi;
    }
}
