package com.obtebex.app.utils;

public class Keys {



    public final static String URL_WEB = "http://www.gatemaker.example";
    public static final int PLEGADO_DP = 40;


    /**
     * Distinct values that tell a screen which flow opened it.
     */
    public static final int FROM_TOUR = 1;
    public static final int FROM_LOGIN = 2;
}
