/*
 * Sends HTTP POST requests and hands back the server's reply, either as a String or parsed into a
 * JSONObject. retrieveJasonPost URL-encodes a map into form data and passes it to
 * retrieveJsonPost, which turns the ContentType into a header value and calls _retrieveJsonPost;
 * that method calls _retrieveServerResponseStringUsingPost and parses the text. retrieveStringPost
 * goes through the same request code but returns the text without parsing it. When the code
 * catches a failure in encoding, connecting or JSON parsing, or gets a status other than 200, the
 * result is null and, for caught exceptions, a stack trace is printed instead of an exception
 * being thrown. All members are static and share no state.
 */
package com.pridaza.IRKit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebUtils {

    /**
     * A null reply from the request layer is returned as is. Text that is not valid JSON also ends
     * in null after its stack trace is printed.
     */
    static private JSONObject _retrieveJsonPost(String aUrl, String postData,
            String contentTypeStr) {
        JSONObject resultJson = null;
        String ret = null;

        ret = _retrieveServerResponseStringUsingPost(aUrl, postData,
                contentTypeStr);
        if (null == ret) {
            return resultJson;
        }

        try {
            resultJson = new JSONObject(ret);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return resultJson;
    }
    
    // Connect to the web site in order to retrieve the corresponding data
    static private String _retrieveServerResponseStringUsingPost(String aUrl,
            String postData, String contentTypeStr) {
        // The response stays null unless the server answers HTTP 200. Any other status, or any
        // exception, leaves the caller with null.
        String response = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(aUrl);

            conn = (HttpURLConnection) url.openConnection();
            // Both the connect and read limits are 15 seconds, so a server that stays silent ends
            // in an exception that is caught below instead of blocking the thread.
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            // With a null header value (NOT_SPECIFIED), no Content-Type is set here.
            if (null != contentTypeStr) {
                conn.setRequestProperty("Content-Type", contentTypeStr);
            }
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // The body is written as UTF-8, and the streams are closed before getResponseCode.
            // That call is where the client waits for the server's status.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                response = "";
                // No charset is passed, so the reply is decoded with the platform default.
                // readLine strips line breaks, so a multi-line body is joined with no separators:
                // the lines "{", "\"a\":1" and "}" become "{\"a\":1}".
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            }
            else {
                response = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        finally {
            // Runs on every path, including exceptions and answers other than 200, so the
            // connection is always released.
            if (null != conn) {
                conn.disconnect();
            }
        }

        return response;
    }

    /**
     * Only JSON_UTF8 maps to a header string. NOT_SPECIFIED falls into default and yields null,
     * which makes the request skip the Content-Type header.
     */
    static private String _getContentTypeString(ContentType contentType) {
        String contentTypeStr = null;

        switch (contentType) {
        case JSON_UTF8:
            contentTypeStr = "application/json; charset=UTF-8";
            break;

        default:
            break;
        }

        return contentTypeStr;
    }

    /**
     * Keys and values are URL-encoded as UTF-8 and joined as key=value pairs. Example: {"a
     * b":"1&2"} gives "a+b=1%262". Pair order follows HashMap iteration, not insertion order. An
     * empty map gives "".
     */
    static private String _getPostDataString(HashMap<String, String> params)
            throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        // The first flag puts "&" only between pairs, never at the start or end.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * 把參數組成 "key1=value1&key2=...." 的格式 <br />
     * 然後用POST方式送到Server，回傳Server的JSON結果
     * 
     * @param aUrl
     *            Server網址
     * @param params
     *            由 key=value 組成的POST碼
     * @return Server回傳的JSON，失敗時為null
     */
    static public JSONObject retrieveJasonPost(String aUrl,
            HashMap<String, String> params, ContentType contentType) {
        // If building the body throws for any reason, the method returns null without sending a
        // request.
        JSONObject resultJson = null;
        String postDataStr = null;

        try {
            postDataStr = _getPostDataString(params);
        }
        catch (Exception e) {
            return resultJson;
        }

        resultJson = retrieveJsonPost(aUrl, postDataStr, contentType);
        return resultJson;
    }
    
    /**
     * postData is sent exactly as given, with no encoding applied.
     */
    static public JSONObject retrieveJsonPost(String aUrl, String postData,
            ContentType contentType) {
        return _retrieveJsonPost(aUrl, postData,
                _getContentTypeString(contentType));
    }

    /**
     * Returns the reply text with its lines joined, or null, without trying to parse it as JSON.
     */
    static public String retrieveStringPost(String aUrl, String postData,
            ContentType contentType) {
        return _retrieveServerResponseStringUsingPost(aUrl, postData,
                _getContentTypeString(contentType));
    }

    /**
     * Chooses the Content-Type header value that _getContentTypeString passes to the request.
     */
    enum ContentType {
        NOT_SPECIFIED, JSON_UTF8,
    }
}
