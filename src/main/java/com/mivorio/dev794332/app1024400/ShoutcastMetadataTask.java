/*
 * Fetches a Shoutcast server's /7.html status page for a stream address, turns its comma-separated
 * body into a StreamInfo and reports it to the receiver. doInBackground stores the address and the
 * parsed info in fields that onPostExecute then reads, so one instance serves one lookup. Any
 * failure, non-2xx reply or unparsable page leaves info as StreamInfo.empty().
 */
package com.mivorio.dev794332.app1024400;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its Shoutcast server's page /7.html, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
class ShoutcastMetadataTask extends MetadataLoadTask<String> {

    private String address;
    private StreamInfo info = StreamInfo.empty();

    ShoutcastMetadataTask(MetadataResultReceiver receiver) {
        super(receiver);
    }

    @Override
    protected Void doInBackground(String... params) {
        address = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(address), "/7.html").openConnection();
            // Shoutcast servers answer /7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() / 100 == 2) {
                try (InputStream in = connection.getInputStream()) {
                    info = parse(readAll(in));
                }
            }
        } catch (IOException e) {
            // No status: the dialog shows the playlist's title.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The third argument is false for the empty instance and also for a parsed page whose
        // stream status is 0.
        receiver.receiverFoundShoutcast(address, info, info.streamStatus != 0);
    }

    /**
     * The status in the page, StreamInfo.empty() when it is not a status page.
     */
    static StreamInfo parse(String page) {
        // Tags go first, so <html><body>3,1,9,50,7,128,A - B, Live</body></html> leaves
        // 3,1,9,50,7,128,A - B, Live, and the split limit of 7 keeps A - B, Live whole as the
        // title.
        String body = page.replaceAll("<[^>]*>", "").trim();
        // The song title is last and may itself hold commas.
        String[] fields = body.split(",", 7);
        // Fewer than seven fields, or any of the first six not an integer, gives the shared empty
        // instance rather than a partly filled one.
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // The size check runs after each read, so reading stops once 65536 bytes are held and the
        // chunk read at that point is dropped.
        while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
            out.write(buffer, 0, count);
        }
        // ISO-8859-1 maps every byte to one char, so decoding never fails.
        return out.toString("ISO-8859-1");
    }
}
