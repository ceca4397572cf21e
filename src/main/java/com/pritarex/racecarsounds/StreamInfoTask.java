package com.pritarex.racecarsounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the live stream's SHOUTcast server for its statistics page, /7.html beside the stream,
 * for the stream uri it is executed with.
 */
public class StreamInfoTask extends InfoTask {
    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamStats doInBackground(Object... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL((String) params[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The server answers the page only to browsers; players get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamStats.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            }
            return StreamStats.parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return StreamStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
