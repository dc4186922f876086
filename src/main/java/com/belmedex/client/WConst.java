package com.belmedex.client;

/**
 * Compile-time constants for the server domain and the log upload FTP endpoint.
 */
public class WConst {
    public static final String DOMAIN = "chat.example";

    // Whether the license agreement dialog is added to the app.
    public static final boolean WITH_LICENSE_AGREEMENT = false;

    public static final String FTP_HOST = "logs.chat.example";
    public static final int FTP_PORT = 21;
    public static final String FTP_USER = "FTP_USER_PLACEHOLDER";
    public static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";

    /**
     * Private constructor, so the class cannot be instantiated.
     */
    private WConst() {}
}
