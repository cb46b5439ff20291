// The interface that OnlineService offers to OnlineConnection over its binding.
package com.solvenix.tmplugin;

interface OnlineAidlInterface {
    int reverseProxyPort();
    void setConfigStore(String configPath);
    void setLogLevel(int level);
    int start(String uxpServerService, String tnasid, String uxpTicket);
    int status();
    void stop();
    int tnasConnType();
    int tnasConnectStatus();
}
