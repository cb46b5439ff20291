package com.solvenix.tmplugin.utils;

import com.alibaba.fastjson.JSONObject;

public class JsonObj extends JSONObject {
    /**
     * Returns this so several puts can be chained.
     */
    public JsonObj set(String keyName, Object keyValue) {
        this.put(keyName, keyValue);
        return this;
    }
}
