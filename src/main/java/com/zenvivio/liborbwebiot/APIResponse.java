package com.zenvivio.liborbwebiot;

import org.json.JSONObject;

/**
 * The envelope of the sign-in and router API replies: a JSON object such as
 * {"status":"success","messages":{...}}. status "success" is the only success; messages is kept
 * as JSON text (an object or an array, parsed by the caller). A body that is not such an object
 * is a failure with null messages.
 */
public class APIResponse {
    public String status;
    public String messages;

    public APIResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            status = json.optString("status", null);
            Object msg = json.opt("messages");
            if (msg != null && msg != JSONObject.NULL) {
                messages = msg.toString();
            }
        } catch (Exception e) {
            status = null;
        }
    }

    public boolean isSuccess() {
        return "success".equals(status);
    }
}
