package com.solvenix.tmplugin.utils;

//连接时IP附带的服务信息
public class IpService {
    /**
     * Holds the service details attached to an IP when connecting; all fields are fixed at
     * construction.
     */
    private static final String TAG = "IPService";
    private final String pgID;
    private final int serverPort;
    private final String key;
    private final boolean https;

    public IpService(String pgID, int serverPort, String key, boolean https) {
        this.pgID = pgID;
        this.serverPort = serverPort;
        this.key = key;
        this.https = https;
    }

    public boolean getHttps() {
        return this.https;
    }

    public String getKey() {
        return this.key;
    }

    public String getPgID() {
        return pgID;
    }

    public int getServerPort() {
        return serverPort;
    }
}
