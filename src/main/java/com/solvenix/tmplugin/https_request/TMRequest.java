/*
 * Sends one asynchronous HTTP request described by a JSON object from the Weex bridge and reports
 * the outcome to JavaScript callbacks. The public entry point only guards the private worker,
 * which reads timeouts, URL, headers, method and body from the object, builds an OkHttp request
 * and enqueues it on a client made for that call. Replies are JSON objects with statusCode,
 * header, cookies and errMsg, and usually data, or a bare message string when the request cannot
 * be built. Most outcomes are also recorded through LogUtil.saveLog under the item "HTTPSRequest".
 * The method string selects POST, PUT, DELETE, no request at all, or GET for anything else.
 */
package com.solvenix.tmplugin.https_request;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.common.util.LogUtil;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stateless holder of static request methods; nothing is kept between calls, since each call
 * builds its own client and callbacks.
 */
public class TMRequest {

    /**
     * Entry point for the bridge. Any exception thrown synchronously by the worker is caught here
     * and its message string is passed to error, which is not null-checked on this path. One
     * example is an object with no "header" entry, whose key set cannot be read. Network outcomes
     * arrive later through the enqueued callbacks instead.
     */
    public static void httpsRequest(JSONObject object, Context context, JSCallback success, JSCallback error){
        try {
            httpsRequest_(object,context,success,error);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(e.getMessage());
        }
    }

    private static void httpsRequest_(JSONObject object, Context context, JSCallback success, JSCallback error) throws NoSuchAlgorithmException, KeyManagementException {
        // connectTimeout is 5000 unless the caller supplies the key, in which case its value is
        // used as given, even zero.
        long connectTimeout = 5000;
        long timeout;
        if(object.containsKey("connectTimeout"))
            connectTimeout = object.getLongValue("connectTimeout");
        // getLongValue yields 0 for a missing key, so an absent timeout and any value under 1000
        // both become 60000; for example 500 gives 60000 while 3000 is kept.
        if(object.getLongValue("timeout")<1000)
            timeout = 60000;
        else timeout = object.getLongValue("timeout");
        // url is used only when the request is built, so a null or malformed value throws there.
        // For PUT, DELETE and GET the branch's own try handles it; for POST the entry point does.
        String url = object.getString("url");
        JSONObject header = object.getJSONObject("header");
        // The iterator is taken now but consumed only after the body is built, when the headers
        // are copied onto the builder.
        Iterator iterator = header.keySet().iterator();
        RequestBody requestBody;
        String method = object.getString("method");
        if(method==null)
            method = "GET";
        Object data = object.get("data");
        // The custom-content header only chooses how the body is encoded; like every other key in
        // header it is still sent as a request header by the loop further down.
        String contentHeader = "application/json;charset=utf-8";
        if(header.containsKey("custom-content"))
            contentHeader = header.getString("custom-content");
        // Form encoding is chosen when the content value merely contains the substring. Only a
        // JSONObject data becomes fields, each value turned into a string with getString; any
        // other data type, or none, yields an empty form.
        if(contentHeader.contains("x-www-form-urlencoded")){
            FormBody.Builder body = new FormBody.Builder();
            if(data!=null && data instanceof JSONObject) {
                JSONObject formData = (JSONObject) data;
                for (String t: formData.keySet()){
                    body.add(t,formData.getString(t));
                }
            }
            requestBody = body.build();
        }else {
            // Otherwise data is sent as its toString text, an empty string when absent, and the
            // media type is always JSON whatever custom-content says. The body is built for every
            // method, but the GET branch never attaches it.
            requestBody = RequestBody.create(data == null ? "":data.toString(), MediaType.parse("application/json;charset=utf-8"));
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        // Header values are converted with toString, so nested objects are sent as their JSON
        // text; addHeader appends, so nothing set earlier on the builder is replaced.
        while (iterator.hasNext()){
            String key = (String)iterator.next();
            builder.addHeader(key,header.get(key).toString());
        }
        // Method names are compared case-sensitively, so "post" or "put" fall through to the final
        // branch and go out as a GET. UPDATE and OPTIONS get neither callback.
        if(method.equals("POST")) {
            okhttp3.Request request = builder.post(requestBody).url(url).build();
            // A new client is built for each call with the two timeouts; enqueue returns at once
            // and the callbacks below run later on OkHttp's background thread.
            Call call = OkHttpUtil.newClient(connectTimeout, timeout).newCall(request);
            call.enqueue(new Callback() {
                // Transport failure such as no connection or a timeout. The reply uses statusCode
                // -1 and puts the exception message in both data and err; cookies are read from
                // the Set-Cookie headers of the outgoing request, since no response exists. The
                // catch only repeats the log entry, so error is still called afterwards with
                // whatever fields were set.
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e("request",e.toString());
                    final JSONObject responseobject = new JSONObject();
                    try {
                        responseobject.put("statusCode", -1);
                        responseobject.put("data", e.getMessage());
                        responseobject.put("header", "");
                        responseobject.put("cookies", call.request().headers().values("Set-Cookie"));
                        responseobject.put("errMsg", "request:failure");
                        responseobject.put("err", e.getMessage());
                        JSONObject logEntry = new JSONObject();
                        logEntry.put("content",":HTTPSRequest-failure:"+"\n"+url+"\n"+responseobject + e.getMessage());
                        logEntry.put("item","HTTPSRequest");
                        LogUtil.saveLog(logEntry, context);
                    }catch (Exception ex){
                        e.printStackTrace();
                        JSONObject logEntry = new JSONObject();
                        logEntry.put("content",":HTTPSRequest-failure:"+"\n"+url+"\n"+responseobject + e.getMessage());
                        logEntry.put("item","HTTPSRequest");
                        LogUtil.saveLog(logEntry, context);
                    }
                    if(error!=null)
                        error.invoke(responseobject);

                }

                // Any 2xx status counts as success here. The body can be read only once, so its
                // text is stored before parsing; a body that is not a JSON object, such as an
                // array or plain text, makes parseObject throw and the raw text is kept.
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final JSONObject responseobject = new JSONObject();
                        responseobject.put("statusCode", response.code());
                        ResponseBody responseBody = response.body();
                        String responseString = responseBody.string();
                        try {
                            responseobject.put("data", JSON.parseObject(responseString));
                        }catch (Exception e){
                            responseobject.put("data", responseString);
                            e.printStackTrace();
                        }
                        Headers headers = response.headers();
                        JSONObject headobject = new JSONObject();
                        // Headers are flattened into one object keyed by name, so for a repeated
                        // name such as Set-Cookie the last value wins; the full list of Set-Cookie
                        // values is kept separately under cookies.
                        for (int j = 0; j < headers.size(); j++) {
                            headobject.put(headers.name(j), headers.value(j));
                        }
                        responseobject.put("header", headobject);
                        responseobject.put("cookies", headers.values("Set-Cookie"));
                        responseobject.put("errMsg", "request:ok");
                        if (success != null) {
                            // When the caller sets any non-null "final" key, finalUrl reports the
                            // URL of the request that produced this response, which differs from
                            // url after redirects followed by OkHttp. It is only added when
                            // success exists.
                            if(object.get("final")!=null){
                                String final_string = response.request().url().toString();
                                responseobject.put("finalUrl",final_string);
                            }
                            success.invoke(responseobject);

                        }
                        // The log entry is written after the callback, whether or not success was
                        // set.
                        JSONObject logEntry = new JSONObject();
                        logEntry.put("content",":HTTPSRequest-success:"+"\n"+url+"\n"+responseobject );
                        logEntry.put("item","HTTPSRequest");
                        LogUtil.saveLog(logEntry, context);
                    }
                    else{
                        // A non-2xx status is handed to error with the real status code and the
                        // raw body text, without JSON parsing; errMsg stays "request:ok", so
                        // callers must tell it apart by statusCode.
                        final JSONObject responseobject = new JSONObject();
                        responseobject.put("statusCode", response.code());
                        responseobject.put("data",response.body().string());
                        responseobject.put("cookies",response);
                        responseobject.put("header",response.headers());
                        responseobject.put("errMsg","request:ok");
                        if(error!=null)
                            error.invoke(responseobject);
                        JSONObject logEntry = new JSONObject();
                        logEntry.put("content",":HTTPSRequest-failure:"+"\n"+url+"\n"+responseobject);
                        logEntry.put("item","HTTPSRequest");
                        LogUtil.saveLog(logEntry, context);
                    }
                }
            });
        }else if(method.equals("PUT")){
            // Unlike POST, this branch wraps building and enqueueing in its own try, so a build
            // failure such as a malformed url is reported and logged here rather than by the entry
            // point.
            try {
                okhttp3.Request request = builder.put(requestBody).url(url).build();
                Call call = OkHttpUtil.newClient(connectTimeout, timeout).newCall(request);
                call.enqueue(new Callback() {
                    // Failure replies carry the exception message as data, and error is invoked
                    // without a null check.
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        final JSONObject responseobject = new JSONObject();
                        responseobject.put("statusCode", -1);
                        responseobject.put("cookies", "");
                        responseobject.put("header", "");
                        responseobject.put("data", e.getMessage());
                        responseobject.put("errMsg", "request:failure");
                        error.invoke(responseobject);
                        JSONObject logEntry = new JSONObject();
                        logEntry.put("content",":HTTPSRequest-failure:"+"\n"+url+"\n"+ responseobject + e.getMessage());
                        logEntry.put("item","HTTPSRequest");
                        LogUtil.saveLog(logEntry, context);
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) {
                        // Only status 200 exactly is a success; any other code, including 201 or
                        // 204, reaches error with statusCode -1 instead of the real code, the raw
                        // body as data, and no log entry.
                        try {
                            String responseString = response.body().string();
                            if (response.code() == 200) {
                                final JSONObject responseobject = new JSONObject();
                                // A 200 whose body is not a JSON object is returned as the raw
                                // text, as in POST.
                                try {
                                    responseobject.put("data", JSON.parseObject(responseString));
                                }catch (Exception e){
                                    responseobject.put("data", responseString);
                                }
                                responseobject.put("statusCode", response.code());
                                Headers headers = response.headers();
                                responseobject.put("cookies", headers.values("Set-Cookie"));
                                JSONObject headobject = new JSONObject();
                                for (int j = 0; j < headers.size(); j++) {
                                    headobject.put(headers.name(j), headers.value(j));
                                }
                                responseobject.put("header", headobject);
                                responseobject.put("errMsg", "request:ok");

                                if(object.get("final")!=null){
                                    String final_string = response.request().url().toString();
                                    responseobject.put("finalUrl",final_string);
                                }

                                success.invoke(responseobject);
                                JSONObject logEntry = new JSONObject();
                                logEntry.put("content",":HTTPSRequest-success:"+"\n"+url+"\n"+responseobject );
                                logEntry.put("item","HTTPSRequest");
                                LogUtil.saveLog(logEntry, context);
                            } else {
                                final JSONObject responseobject = new JSONObject();
                                responseobject.put("statusCode", -1);
                                responseobject.put("cookies", "");
                                responseobject.put("header", "");
                                responseobject.put("data", responseString);
                                responseobject.put("errMsg", "request:failure");
                                error.invoke(responseobject);
                            }
                        } catch (Exception e) {
                            // An exception while reading or handling the response lands here,
                            // including one thrown by success itself, so in that case both
                            // callbacks can be called. It is reported to error with the message as
                            // data.
                            final JSONObject responseobject = new JSONObject();
                            responseobject.put("statusCode", -1);
                            responseobject.put("cookies", "");
                            responseobject.put("header", "");
                            responseobject.put("data", e.getMessage());
                            responseobject.put("errMsg", "request:failure");
                            error.invoke(responseobject);
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
                error.invoke(e.getMessage());
                JSONObject logEntry = new JSONObject();
                logEntry.put("content",":HTTPSRequest-failure:"+"\n"+url+"\n"+e.getMessage() );
                logEntry.put("item","HTTPSRequest");
                LogUtil.saveLog(logEntry, context);
            }
        }
        else if(method.equals("DELETE")){
            try{
                // DELETE carries the same body that POST or PUT would, prepared above.
                okhttp3.Request request = builder.delete(requestBody).url(url).build();
                Call call = OkHttpUtil.newClient(connectTimeout,timeout).newCall(request);
                call.enqueue(new Callback() {
                    // This failure reply has no data field; header holds the outgoing request's
                    // headers as one text block, and the log content starts with a different tag
                    // from the other branches.
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        final JSONObject responseobject = new JSONObject();
                        responseobject.put("statusCode", -1);
                        responseobject.put("cookies", "");
                        responseobject.put("header", call.request().headers().toString());
                        responseobject.put("errMsg","request:failure");
                        error.invoke(responseobject);
                        JSONObject logEntry = new JSONObject();
                        logEntry.put("content","HTTPSRequest:"+"\n"+url+"\n"+responseobject + e.getMessage());
                        logEntry.put("item","HTTPSRequest");
                        LogUtil.saveLog(logEntry, context);
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String responseString = response.body().string();
                        final JSONObject responseobject = new JSONObject();
                        // If parsing fails, "data" is the raw text. Every DELETE response,
                        // whatever its status, is passed to success.
                        try {
                            responseobject.put("data", JSON.parseObject(responseString));
                        }catch (Exception e){
                           responseobject.put("data", responseString);
                           e.printStackTrace();
                        }
                        responseobject.put("statusCode",response.code());
                        Headers headers = response.headers();
                        responseobject.put("cookies",headers.values("Set-Cookie"));
                        JSONObject headobject = new JSONObject();
                        for (int j = 0; j < headers.size(); j++) {
                            headobject.put(headers.name(j), headers.value(j));
                        }
                        responseobject.put("header",headobject);
                        responseobject.put("errMsg","request:ok");
                        if(object.get("final")!=null){
                            String final_string = response.request().url().toString();
                            responseobject.put("finalUrl",final_string);
                        }
                        // success is invoked without a null check, and statusCode holds the real
                        // code, so callers detect HTTP errors from it.
                        success.invoke(responseobject);
                        JSONObject logEntry = new JSONObject();
                        logEntry.put("content",":HTTPSRequest-success:"+"\n"+url+"\n"+responseobject );
                        logEntry.put("item","HTTPSRequest");
                        LogUtil.saveLog(logEntry, context);
                    }
                });
            }catch (Exception e){
                // Exceptions while building a DELETE are reported through the error callback,
                // with the message string rather than a response object.
                error.invoke(e.getMessage());
                e.printStackTrace();
                JSONObject logEntry = new JSONObject();
                logEntry.put("content",":HTTPSRequest-failure:"+"\n"+url+"\n"+e.getMessage() );
                logEntry.put("item","HTTPSRequest");
                LogUtil.saveLog(logEntry, context);
            }
        }else if(method.equals("UPDATE")||method.equals("OPTIONS")){
            // these methods are not sent
        }else {
            try {
                // Any other method, including the GET default and unknown names, builds a request
                // with no method call, which OkHttp sends as GET without the prepared body.
                okhttp3.Request request = builder.url(url).build();
                Call call = OkHttpUtil.newClient(connectTimeout,timeout).newCall(request);
                call.enqueue(new Callback() {
                    // This failure reply has no data field. For a URL containing "beat" a fixed
                    // verbose line is also written to Logcat before the entry is saved.
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        final JSONObject responseobject = new JSONObject();
                        responseobject.put("statusCode",-1);
                        responseobject.put("cookies","");
                        responseobject.put("header","");
                        responseobject.put("errMsg","request:failure");
                        if(error!=null)
                            error.invoke(responseobject);
                        JSONObject logEntry = new JSONObject();
                        if(url.contains("beat")){
                            Log.v("error","error");
                        }
                        logEntry.put("content",":HTTPSRequest-failure:"+"\n"+url+"\n"+responseobject + e.getMessage());
                        logEntry.put("item","HTTPSRequest");
                        LogUtil.saveLog(logEntry, context);
                    }

                    // Every status code, including 4xx and 5xx, reaches success here; callers
                    // detect HTTP errors from statusCode.
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String responseString = response.body().string();
                        final JSONObject responseobject = new JSONObject();
                        try {
                            responseobject.put("data", JSON.parseObject(responseString));
                        }catch (Exception e){
                            // An unparseable body is returned as the raw text, as in POST.
                            responseobject.put("data", responseString);
                        }
                        responseobject.put("statusCode", response.code());
                        Headers headers = response.headers();
                        JSONObject headobject = new JSONObject();
                        for (int j = 0; j < headers.size(); j++) {
                            headobject.put(headers.name(j), headers.value(j));
                        }
                        responseobject.put("header", headobject);
                        responseobject.put("cookies", headers.values("Set-Cookie"));
                        responseobject.put("errMsg", "request:ok");
                        if (success != null) {
                            if(object.get("final")!=null){
                                String final_string = response.request().url().toString();
                                responseobject.put("finalUrl",final_string);
                            }
                            success.invoke(responseobject);
                        }
                        JSONObject logEntry = new JSONObject();
                        logEntry.put("content",":HTTPSRequest-success:"+"\n"+url+"\n"+responseobject );
                        logEntry.put("item","HTTPSRequest");
                        LogUtil.saveLog(logEntry, context);
                    }
                });
            }catch (Exception e){
                // Build failures are reported to error as a message string and logged; unlike PUT
                // and DELETE, error is null-checked here.
                e.printStackTrace();
                if(error!=null)
                    error.invoke(e.getMessage());
                JSONObject logEntry = new JSONObject();
                logEntry.put("content",":HTTPSRequest-failure:"+"\n"+url+"\n"+e.getMessage() );
                logEntry.put("item","HTTPSRequest");
                LogUtil.saveLog(logEntry, context);
            }
        }
    }
}
