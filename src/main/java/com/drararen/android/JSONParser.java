/*
 * Performs one blocking HTTP request with HttpURLConnection and turns the whole response body into
 * a JSONObject, so callers must run it off the main thread. encodeParams URL-encodes the
 * parameters once; for GET they are appended to the URL, and for POST they are written as the
 * body. Every failure, from network errors to a body that is not JSON, is logged and becomes a
 * null return, and the connection is disconnected in every case.
 */
package com.drararen.android;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends a GET or POST request with form parameters and reads the answer as a JSON object.
 */
public class JSONParser {

    /**
     * @param url    address of the script
     * @param method "GET" puts the params in the query, "POST" sends them form-encoded in the body
     * @return the answer's JSON object, or null if the request or the parsing failed
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            String query = encodeParams(params);
            // An existing query string is extended with "&": "a.php?x=1" plus "y=2" gives
            // "a.php?x=1&y=2".
            if (method.equals("GET") && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                // setDoOutput has to be set before getOutputStream, or the body cannot be written.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }

            // getInputStream throws for error statuses of 400 and above, so those responses end in
            // the catch and return null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares; a top-level array
            // or plain text fails here and gives null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            Log.e("JSONParser", "Request to " + url + " failed: " + e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (NameValuePair param : params) {
            // A separator goes only between pairs: [(a,1),(b,"x y")] encodes to "a=1&b=x+y".
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getName(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // An empty list yields an empty string, which GET skips and POST sends as an empty body.
        return query.toString();
    }
}
