/*
 * Holds the fixed strings that the app sends to its server: endpoint addresses, tokens and the
 * version, plus two public web pages.
 */
package com.talmetra.driver;

/**
 * Addresses of the app's server and socket server. All are built from one base address, read once
 * from the system property talmetra.server (by default the stand-in server on this machine).
 */
public class Url {
    public static final String base = System.getProperty("talmetra.server", "http://localhost:8090/");

    public static final String token_app = "talmetra-driver-app";
    public static final String NodeToken = "talmetra-node-server";
    public static final String appversion = "1";

    /**
     * Each endpoint is base followed directly by its name, with nothing in between, so base must
     * end with a slash.
     */
    public static final String driver_cartype = base + "driver_cartype";
    public static final String SendSMS = base + "SendSMS";
    public static final String ChangePassword = base + "ChangePassword";
    public static final String UserInformation = base + "UserInformation";
    public static final String RequestMoney = base + "RequestMoney";
    public static final String set_driver_location = base + "set_driver_location";
    /**
     * Sockets connect to the same base address as the HTTP requests.
     */
    public static final String socket_url = base;

    /**
     * The terms page opens in a browser from the SMS screen, and bazar is put into the text that
     * the account screen shares.
     */
    public static final String term = "https://ride-app.example/terms";
    public static final String bazar = "https://ride-app.example/driver.apk";
}
