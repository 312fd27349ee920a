/*
 * Overrides only the request step of AsyncHTTPClient. Before the base class reads the status,
 * sendRequest switches the connection to POST and streams a single-part multipart body built
 * around the file at filePath. Status handling, body reading and the listener callback are
 * inherited unchanged.
 */
package com.alvezo.poondiappsdk.asynctask;

import android.content.Context;

import com.alvezo.poondiappsdk.utils.AsyncTaskListener;
import com.alvezo.poondiappsdk.utils.Enums;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * POSTs a file as multipart/form-data (field "file") to a URL off the main thread; the answer
 * goes to the listener like AsyncHTTPClient's.
 */
public class AsyncHTTPClientFile extends AsyncHTTPClient {

    private static final String FIELD_NAME = "file";
    private static final String LINE_END = "\r\n";

    private String filePath;

    public AsyncHTTPClientFile(Context context, Enums.ApiTask task, AsyncTaskListener listener,
                               String url, String filePath) {
        super(context, task, listener, url);
        this.filePath = filePath;
    }

    @Override
    protected void sendRequest(HttpURLConnection connection) throws IOException {
        File file = new File(filePath);
        // The boundary is "----" followed by the current time in milliseconds; the same string
        // must open the part and close the body.
        String boundary = "----" + System.currentTimeMillis();
        // Guessed from the file name's extension, so "photo.png" gives "image/png"; names it
        // cannot map fall back to application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        connection.setRequestMethod("POST");
        // setDoOutput must come before getOutputStream, or the connection refuses to hand out an
        // output stream.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        OutputStream out = connection.getOutputStream();
        try {
            out.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + FIELD_NAME + "\"; filename=\""
                    + file.getName() + "\"" + LINE_END
                    + "Content-Type: " + contentType + LINE_END + LINE_END).getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // The closing delimiter puts "--" after the boundary and starts with the CRLF that
            // ends the file's data.
            out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
