/*
 * Shared base for track-info tasks and home of an ID3v2 parser. readTags reads the fixed 10-byte
 * header, then exactly the tag body whose size the header declares, and walks its frames. It uses
 * keyOf to pick the four wanted frames and decodeText to turn their bytes into strings, while
 * synchsafe and toInt decode the two integer forms the format uses.
 */
package com.mivorio.dev794332.app1024400;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the track info lookups: runs in the background and reports to the receiver on the main
 * thread, unless cancelled first.
 */
abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, Void> {

    protected final MetadataResultReceiver receiver;

    MetadataLoadTask(MetadataResultReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Reads the ID3v2 tag at the start of an MP3 stream: "title", "artist", "album" and "year"
     * (from TIT2, TPE1, TALB, TYER or TDRC; v2.2's TT2, TP1, TAL, TYE). Only the keys found are
     * set; a stream without a tag gives an empty map.
     */
    static Map<String, String> readTags(InputStream in) throws IOException {
        Map<String, String> tags = new HashMap<>();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        // A stream shorter than 10 bytes makes readFully throw EOFException, which is an
        // IOException.
        data.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return tags;
        }
        int version = header[3];
        // The size excludes the 10-byte header and uses 7 bits per byte, so it is at most
        // 268435455.
        byte[] body = new byte[synchsafe(header, 6)];
        data.readFully(body);

        int idLength = version == 2 ? 3 : 4;
        // A v2.2 frame header is a 3-byte id plus a 3-byte size; v2.3 and v2.4 use a 4-byte id, a
        // 4-byte size and 2 flag bytes.
        int headerLength = version == 2 ? 6 : 10;
        int pos = 0;
        // Bit 0x40 of the flags byte marks an extended header, which v2.2 tags do not have.
        if ((header[5] & 0x40) != 0 && version > 2) {
            // Extended header: v2.4 counts its own size field, v2.3 does not.
            pos = version == 4 ? synchsafe(body, 0) : 4 + toInt(body, 0, 4);
        }
        // A zero byte where an id would start is padding, which ends the frames.
        while (pos + headerLength <= body.length && body[pos] != 0) {
            String id = new String(body, pos, idLength, "ISO-8859-1");
            int size = version == 2 ? toInt(body, pos + 3, 3)
                    : version == 4 ? synchsafe(body, pos + 4) : toInt(body, pos + 4, 4);
            int start = pos + headerLength;
            // A zero, negative or overrunning size ends parsing and keeps the tags found so far.
            if (size <= 0 || start + size > body.length) {
                break;
            }
            String key = keyOf(id);
            // The first frame for a key wins, so a later TDRC does not replace an earlier TYER.
            if (key != null && !tags.containsKey(key)) {
                String text = decodeText(body, start, size);
                tags.put(key, "year".equals(key) && text.length() > 4 ? text.substring(0, 4) : text);
            }
            pos = start + size;
        }
        return tags;
    }

    private static String keyOf(String frameId) {
        switch (frameId) {
            case "TIT2": case "TT2": return "title";
            case "TPE1": case "TP1": return "artist";
            case "TALB": case "TAL": return "album";
            case "TYER": case "TDRC": case "TYE": return "year";
            default: return null;
        }
    }

    private static String decodeText(byte[] frame, int start, int size) {
        String charset;
        // The frame's first byte names the encoding: 1 is UTF-16 with a byte order mark, 2 is
        // big-endian UTF-16, 3 is UTF-8, and anything else is read as Latin-1.
        switch (frame[start]) {
            case 1: charset = "UTF-16"; break;
            case 2: charset = "UTF-16BE"; break;
            case 3: charset = "UTF-8"; break;
            default: charset = "ISO-8859-1"; break;
        }
        String text = new String(frame, start + 1, size - 1, Charset.forName(charset));
        // Text ends at the first NUL, which drops terminators and any further values in the frame.
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static int synchsafe(byte[] b, int offset) {
        // Example: bytes 00 00 02 01 give 2 << 7 | 1 = 257.
        return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14
                | (b[offset + 2] & 0x7f) << 7 | (b[offset + 3] & 0x7f);
    }

    private static int toInt(byte[] b, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Reads big-endian, so bytes 00 01 00 give 256.
            value = value << 8 | (b[offset + i] & 0xff);
        }
        return value;
    }
}
