/*
 * Holds one service entry read from a JSON object and exposes its url, port, name and status
 * through getters.
 */
package com.solvenix.tmplugin.search.device;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class Service {
    private String url;
    private Integer port;
    private String name;
    private Boolean status;

    /**
     * A null object or any read failure is rethrown as a JSONException with a fixed message, which
     * Device catches to skip this entry.
     */
    public Service(JSONObject ser) throws JSONException {
        try {
            if (ser == null) {
                throw new JSONException("parse service json object failed");
            }
            if (ser.getString("url") != null) this.url = ser.getString("url");
            // getIntValue gives 0 for a missing port, so port is then 0; only a negative value
            // leaves it null.
            if (ser.getIntValue("port") >=0) this.port = ser.getIntValue("port");
            this.name = ser.getString("name");
            if(ser.containsKey("status")){
                this.status = ser.getBoolean("status");
            }
        } catch (Exception e) {
            throw new JSONException("parse service json object failed");
        }
    }

    public String getName() {
        return name;
    }

    public Integer getPort() {
        return port;
    }

    public Boolean getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}
