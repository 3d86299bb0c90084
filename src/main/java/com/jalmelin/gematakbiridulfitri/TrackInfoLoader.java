package com.jalmelin.gematakbiridulfitri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's status page, /7.html on the stream's host and
 * port.
 */
public class TrackInfoLoader extends MetadataTask<String, TrackInfo> {

    /** Error code: the status page could not be fetched. */
    static final int ERROR_NETWORK = -1;
    /** Error code: the page is not a status page. */
    static final int ERROR_FORMAT = -3;

    /**
     * Receives the status on the main thread. On a failure it first gets onError with the stream's
     * URL and the error code, then TrackInfo.empty().
     */
    public interface ResultListener {
        void onTrackInfo(TrackInfo info);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int error;

    public TrackInfoLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Servers send the stream itself to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; page.size() < 8192 && (n = in.read(buffer)) > 0; )
                    page.write(buffer, 0, n);
            }
            TrackInfo info = TrackInfo.parse(page.toString("ISO-8859-1"));
            if (info == null)
                error = ERROR_FORMAT;
            return info;
        }
        catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = TrackInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
