/*
 * Streams an HTTP response body into a file, blocking the caller until it is done. download checks
 * the status and the content type before opening the file, tells the callback the total size, then
 * copies in chunk-sized steps so the callback can report progress or stop the transfer. Through
 * the complete flag and the finally block, any exception or stop deletes the partial file, and the
 * connection is disconnected in every case.
 */
package com.mivorio.dev794332.app1024400;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file on the calling thread.
 */
final class FileDownloadTask {
    interface DownloadCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private FileDownloadTask() {
    }

    /**
     * Reports the total, then the progress after every chunk and at the end. A refused MIME type,
     * a status outside 2xx or a failed transfer throws; a failed or stopped download leaves no
     * file behind.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the type is lowercased, so 'Text/HTML;
                // charset=utf-8' is matched as 'text/html'; the collection must therefore hold
                // lowercase entries.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " " + fromUri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length, and that value is
            // passed on unchanged.
            callback.setTotalBytes(connection.getContentLengthLong());
            long chunkSize = callback.getChunkSize();
            long bytes = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int count;
                // A read never crosses a chunk boundary, so progress comes at every whole chunk.
                while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, reported + chunkSize - bytes))) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // With a chunk size of 100000 and an 8192-byte buffer, twelve full reads reach
                    // 98304, then the next read is capped at 1696, so bytes lands exactly on
                    // 100000.
                    if (bytes == reported + chunkSize) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                    }
                }
            }
            // A final partial chunk is reported once here; when the length is an exact multiple of
            // the chunk size, the loop has already reported it.
            if (bytes > reported && callback.onProgress(bytes)) {
                return;
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
