/*
 * Builds a device record from one discovery notification, which is either plain text or a
 * hex-encoded AES payload, and chooses the parser by the message prefix. The plain path turns
 * "key: value" lines into a JSON object and reads device, network and service entries from its DAT
 * array, while the encrypted path derives a time-based key, decrypts, and reads flat JSON fields.
 * Both paths fill the same public fields and services map and set valid, which stays null for any
 * other prefix. toJsonObject writes the fields back out.
 */
package com.solvenix.tmplugin.search.device;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.utils.HexUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class Device {
    private final String TAG = "Device";
    public String IFC;
    public String ADDR;
    public String PWD;
    public int SAT;
    public String hostname;
    public String firmware;
    public String model;
    public String sn;
    public String version;
    public NetBean NetBean;
    public Boolean http_redirect;
    public HashMap<String, Service> services = new HashMap<>();

    /**
     * Null until a parser finishes; true only when parsing ran to its end without an error.
     */
    public Boolean valid;

    public Device(String device) {

        if (device.startsWith("NOTIFY Message")) {
            parseNormalMessage(device.replaceAll("NOTIFY Message", "").trim());
        } else if (device.startsWith("NOTIFY Encrypt Message")) {
            parseEncryptMessage(device.replaceAll("NOTIFY Encrypt Message", "").trim());
        }
    }

    private void parseNormalMessage(String trim) {

        // A "mac":" field must be present; its value only gates parsing and is not stored, and
        // without it valid stays null.
        if (null == getMacFrom(trim)) return;
        String mac = getMacFrom(trim);
        if (mac.length() < 12) return;
        String[] messages = trim.split("[\n\r]+");
        JSONObject json = new JSONObject();
        for (String s : messages) {
            // Splitting at the first colon only keeps colons inside values, so "DAT: [{...}]"
            // gives key DAT and the array text, and lines without a colon are skipped.
            String[] keyAndValue = s.split(":", 2);
            if (keyAndValue.length < 2) {
                continue;
            }
            json.put(keyAndValue[0].trim(), keyAndValue[1].trim());
        }
        try {
            parseDevice(json);
            valid = true;
        } catch (JSONException e) {
            valid = false;
        }
    }

    private static String getMacFrom(String msg) {
        String keyword = "\"mac\":\"";
        int i = msg.indexOf(keyword);
        if (-1 == i) {
            return null;
        }
        // 17 characters is the length of a colon-separated address such as AA:BB:CC:DD:EE:FF.
        return msg.substring(i + keyword.length(), i + keyword.length() + 17);
    }

    private void parseDevice(JSONObject json) throws JSONException {
        this.PWD = json.getString("PWD");
        this.SAT = json.getIntValue("SAT");
        this.IFC = json.getString("IFC");
        if (json.containsKey("ADDR")) {
            this.ADDR = json.getString("ADDR");
        }
        // Without DAT, parsing aborts and the caller marks the device invalid.
        JSONArray jsonArray = JSON.parseArray(json.getString("DAT"));
        if (jsonArray == null) {
            throw new JSONException("miss DAT field for message");
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject dataObject = jsonArray.getJSONObject(i);
            // Entries are classified by the first matching key in this order; others are ignored,
            // and a later entry of the same kind overwrites the earlier one.
            if (dataObject.containsKey("hostname")) {
                this.hostname = dataObject.getString("hostname");
                this.firmware = dataObject.getString("firmware");
                this.model = dataObject.getString("model");
                if (dataObject.containsKey("sn")) {
                    this.sn = dataObject.getString("sn");
                }
                if (dataObject.containsKey("version")) {
                    this.version = dataObject.getString("version");
                }
            } else if (dataObject.containsKey("network")) {
                this.NetBean = new NetBean(dataObject);
                // Only when no ADDR was given does the network MAC become ADDR without colons,
                // with AA:BB:CC:DD:EE:FF turning into AABBCCDDEEFF.
                if (this.ADDR == null) {
                    this.ADDR = this.NetBean.mac.replaceAll(":", "");
                }

            } else if (dataObject.containsKey("service")) {
                JSONArray services = dataObject.getJSONArray("service");
                parseServices(services);

            }
        }
    }

    private void parseEncryptMessage(String trim) {
        try {
            Date date = new Date();
            // Splitting on bracket runs turns "[UTC 123456] 0A1B" into "", "UTC 123456" and "
            // 0A1B"; with three parts the last is the payload, and the sender's milliseconds
            // replace the current time only after a UTC tag. A bare hex string gives one part and
            // uses the current local time.
            String[] splits = trim.split("[\\[\\]]+");
            Boolean UTC = false;
            if (splits.length == 1)
                trim = splits[0].trim();
            else if (splits.length == 3) {
                if (splits[1].startsWith("UTC")) {
                    splits[1] = splits[1].replaceAll("UTC", "").trim();
                    long parseLong = Long.parseLong(splits[1]);
                    date = new Date(parseLong);
                    UTC = true;
                }
                trim = splits[2].trim();
            }
            // Decryption works only if this yields the key the sender used, so both times must
            // fall in the same hour and ten-minute slot.
            String key = AESUtil.getKey(date, UTC);
            byte[] bytes = HexUtil.decodeHex(trim);

            String decrypt = AESUtil.decrypt(bytes, key);
            JSONObject json = JSON.parseObject(decrypt);
            // If a later step throws, the fields already assigned keep their values while valid
            // becomes false.
            this.IFC = json.getString("IFC");
            this.ADDR = json.getString("ADDR");
            this.PWD = json.getString("PWD");
            this.SAT = json.getIntValue("SAT");
            this.hostname = json.getString("hostname");
            this.firmware = json.getString("firmware");
            this.model = json.getString("model");
            this.sn = json.getString("sn");
            this.version = json.getString("version");
            this.NetBean = new NetBean(json.getJSONObject("NET"));
            if (json.getBoolean("http_redirect") != null) {
                this.http_redirect = json.getBoolean("http_redirect");
            }
            JSONArray services = json.getJSONArray("services");
            parseServices(services);
            valid = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            valid = false;
        }
    }

    /**
     * A service that fails to parse is logged and skipped; services are keyed by name, so a
     * duplicate name replaces the earlier entry.
     */
    private void parseServices(JSONArray services) {
        for (int i = 0; i < services.size(); i++) {
            try {
                Service service = new Service(services.getJSONObject(i));
                this.services.put(service.getName(), service);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("IFC", this.IFC);
        jsonObject.put("ADDR", this.ADDR);
        jsonObject.put("PWD", this.PWD);
        jsonObject.put("SAT", this.SAT);
        jsonObject.put("hostname", this.hostname);
        jsonObject.put("firmware", this.firmware);
        jsonObject.put("model", this.model);
        jsonObject.put("sn", this.sn);
        jsonObject.put("version", this.version);
        jsonObject.put("NET", this.NetBean == null ? null : this.NetBean.toJson());
        jsonObject.put("http_redirect", this.http_redirect);
        // Services are written as an object keyed by name rather than as the array they were read
        // from.
        JSONObject servicesJson = new JSONObject();
        Collection<Service> values = services.values();
        for (Service s : values) {
            servicesJson.put(s.getName(), s);
        }
        jsonObject.put("services", servicesJson);
        return jsonObject;
    }

}
