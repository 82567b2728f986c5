/*
 * Sends one blocking HTTP request to the stored server address and returns the whole response body
 * as a UTF-8 string. It uses the same session header as WhiskService's Retrofit client. getData is
 * the GET form of sendData, and both run on the calling thread.
 */
package co.uk.elletix.data;

import android.content.Context;

import co.uk.elletix.helpers.SettingsHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls on the server address, for paths such as "v2/checklists/_current". Any status
 * other than 2xx throws.
 */
public class API {

    public static String getData(Context c, String path) throws IOException {
        return sendData(c, path, "GET", null);
    }

    /**
     * body is sent as JSON when it is not null.
     */
    public static String sendData(Context c, String path, String method, String body) throws IOException {
        // getEndpoint strips the trailing slash, so a path without a leading slash joins with
        // exactly one: an endpoint ending in /api plus "v2/checklists/_current" gives
        // .../api/v2/checklists/_current.
        HttpURLConnection con = (HttpURLConnection) new URL(WhiskService.getEndpoint(c) + "/" + path).openConnection();
        try {
            con.setRequestMethod(method);
            String session = SettingsHelper.getInstance(c).getString(SettingsHelper.SESSION);
            // An empty stored session adds no header, so the request goes out without one.
            if (!session.isEmpty()) {
                con.setRequestProperty(WhiskService.SESSION_HEADER, session);
            }
            if (body != null) {
                // setDoOutput has to be set before getOutputStream is asked for, and the body is
                // written before getInputStream sends the request and reads the reply.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = con.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // The bytes are gathered in 4096-byte chunks until read returns -1 and decoded once at
            // the end, so a UTF-8 character split across two chunks stays whole.
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, n);
            }
            in.close();
            return text.toString("UTF-8");
        } finally {
            // Runs whether the read returned or threw, so the connection is released either way.
            con.disconnect();
        }
    }
}
