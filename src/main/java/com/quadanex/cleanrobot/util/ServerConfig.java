/*
 * Holds app-wide server settings as static fields. Apart from the final hosts reference, every
 * field can be reassigned at runtime by any caller.
 */
package com.quadanex.cleanrobot.util;

public class ServerConfig {
    // domain name
    public static final String[] hosts = {
            "server.example",
            "eu.server.example",
            "us.server.example",
            "au.server.example"
    };
    public static String serverToken = "";
    public static String productId = "1017";
    public static int maxRetries = 4;
    public static boolean isDebug = false;
    public static String modelPrefix = "V-RVCLM21B-";

}
