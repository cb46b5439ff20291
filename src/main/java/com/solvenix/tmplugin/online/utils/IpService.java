/*
 * Immutable holder for a pgID, a server port, a key and an HTTPS flag, all set once in the
 * constructor and read through getters.
 */
package com.solvenix.tmplugin.online.utils;

public class IpService {
    private final String pgID;
    private final int serverPort;
    private final String key;
    private final boolean https;
    private static final String TAG = "IPService";


    /**
     * No argument is checked, so a null string or any int port is stored as given.
     */
    public IpService(String pgID, int serverPort, String key, boolean https) {
        this.pgID = pgID;
        this.serverPort = serverPort;
        this.key = key;
        this.https = https;
    }

    public  boolean getHttps() {
        return https;
    }

    public  String getKey() {
        return key;
    }

    public  String getPgID() {
        return pgID;
    }

    public  int getServerPort() {
        return serverPort;
    }
}
