package com.obtebex.app.utils;

public class Keys {



    public final static String URL_WEB = "http://www.gatemaker.example";
    public static final int PLEGADO_DP = 40;

    /**
     * Address of a new device's own access point during set-up. The system property
     * "obtebex.ap" points it elsewhere (a device stand-in on this machine).
     */
    public static final String AP_ADDRESS = System.getProperty("obtebex.ap", "10.0.0.1");


    /**
     * Distinct values that tell a screen which flow opened it.
     */
    public static final int FROM_TOUR = 1;
    public static final int FROM_LOGIN = 2;
}
