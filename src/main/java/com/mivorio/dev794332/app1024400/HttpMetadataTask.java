/*
 * Fetches a URL in the background, reads its ID3 tags with readTags, then passes the URL and the
 * tags to the receiver on the main thread. A non-2xx status, a timeout or any read error leaves
 * the tag map empty instead of failing.
 */
package com.mivorio.dev794332.app1024400;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the ID3 tags at the start of a remote MP3 file; only the tag's bytes are read.
 */
class HttpMetadataTask extends MetadataLoadTask<String> {

    private String url;
    private Map<String, String> tags = new HashMap<>();

    HttpMetadataTask(MetadataResultReceiver receiver) {
        super(receiver);
    }

    @Override
    protected Void doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 15 seconds, so a stalled server ends the task instead of holding
            // it open.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Integer division maps every 2xx status to 2.
            if (connection.getResponseCode() / 100 == 2) {
                try (InputStream in = connection.getInputStream()) {
                    tags = readTags(in);
                }
            }
        } catch (IOException e) {
            // No tags: the dialog shows the playlist's title.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        receiver.receiverFoundHeader(url, tags);
    }
}
