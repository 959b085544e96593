/*
 * Keeps one CacheItem per track URL in insertion order, guarded by the map's own monitor and
 * capped at the size given to the constructor. Every insertion goes through put, which evicts the
 * lowest-priority other entry once the cap is passed and may delete that entry's file. The status
 * listener is told about state changes after the lock is released, while the delete listener runs
 * inside it. write and read use one binary layout, so a saved map can be restored in the same
 * entry order. Paths are derived under the app's cache folder.
 */
package com.mivorio.dev794332.app1024400;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of the tracks, keyed by track URL. All methods may be called from any
 * thread; the status listener is called outside the lock.
 */
class AudioCacheMap {
    /**
     * With size 0 the first entry stays, and each later new key evicts the one before it, so this
     * map holds at most the newest key.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from put, so it runs while the map's lock is held.
     */
    interface DeleteListener {
        void onDeleteResult(String key, String fileName, boolean result);
    }

    /**
     * Volatile so they can be set from any thread and read without the lock.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Maximum number of entries; a put that goes past it evicts another entry.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /** Copies the other map's entries into this one; they replace entries with the same key. */
    void merge(AudioCacheMap other) {
        // Copying under the other map's lock and then inserting under this one means the two
        // monitors are never held together. Two maps merging into each other therefore cannot
        // deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        // Unlike isFileReady, which only needs an entry to exist, this also requires the keep
        // flag.
        return item != null && item.keep;
    }

    synchronized boolean isFileReady(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() rather than null, unlike getStatus.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The stored path of a key; any other name is taken as a file name in the cache folder. */
    String getPath(String key) {
        synchronized (this) {
            CacheItem item = items.get(key);
            // An entry with an empty fileName falls through to the key. For example, key "a.mp3"
            // gives <cacheDir>/audio/a.mp3, and an absolute key "/x/a.mp3" is returned as is. This
            // part runs outside the lock.
            if (item != null && item.fileName.length() > 0) {
                return item.fileName;
            }
        }
        if (key == null || key.length() == 0) {
            return "";
        }
        File file = new File(key);
        return file.isAbsolute() ? key : new File(getDirectory(), key).getAbsolutePath();
    }

    synchronized void setPath(String key, String path) {
        // Creates the entry through item() when the key is new.
        item(key).fileName = path;
    }

    /** A path in the cache folder that no file and no entry uses yet, named after the URL. */
    synchronized String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[?#].*", "").replaceAll("[^\\w.-]", "_");
        if (name.length() == 0) {
            name = "track";
        }
        File file = new File(getDirectory(), name);
        // Tries name, then 1_name, 2_name and so on. The chosen path is not reserved until setPath
        // stores it.
        for (int i = 1; file.exists() || isUsed(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The folder is only named here, not created.
     */
    String getDirectory() {
        return new File(MivorioApplication.getAppContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * The state is stored under the lock. The listener then gets the state passed in, which a
     * concurrent call may already have replaced.
     */
    void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The volatile field is read once, so the null check and the call use the same listener.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : null;
    }

    /**
     * Two separate lock acquisitions: another thread can see the new priority before the new
     * state.
     */
    void setPriorityStatus(String key, int priority, CacheItem.CacheState state) {
        setPriority(key, priority);
        setStatus(key, state);
    }

    synchronized void setPriority(String key, int priority) {
        item(key).priority = priority;
    }

    synchronized void setKeepFlag(String key, boolean keep) {
        item(key).keep = keep;
    }

    String getAlternatePath(String key) {
        return "";
    }

    /**
     * Layout: an entry count, then for each entry the key, state name, keep flag, fileName and
     * priority, in the order read() expects. writeUTF throws a UTFDataFormatException for a string
     * whose encoding exceeds 65535 bytes.
     */
    void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.keep);
                out.writeUTF(item.fileName);
                out.writeInt(item.priority);
            }
        }
        // Flushed but not closed; the caller owns the stream.
        out.flush();
    }

    void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A count of zero or less reads nothing. The lock is taken per entry, so other threads can
        // see a partly loaded map. Each put may evict, so loading more entries than size can
        // delete files of kept entries. An unknown state name throws IllegalArgumentException and
        // leaves the entries already read in place.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.keep = in.readBoolean();
            item.fileName = in.readUTF();
            item.priority = in.readInt();
            synchronized (this) {
                put(key, item);
            }
        }
    }

    /** The entry of key, created when missing. Callers hold the map's lock. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds an entry; callers hold the map's lock. Past the map's size another entry with the
     * lowest priority, the oldest first, is dropped and its kept file deleted.
     */
    private void put(String key, CacheItem item) {
        // An existing key is replaced in place; the LinkedHashMap keeps its original position.
        items.put(key, item);
        if (items.size() <= size) {
            return;
        }
        String evictedKey = null;
        CacheItem evicted = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The strict < keeps the earliest entry among equal priorities, and the new key is
            // never chosen. Example with size 2, holding a(priority 1) and b(priority 0), then
            // adding c(priority 0): the scan takes a, then b (0 < 1), skips c, and b is evicted.
            if (!entry.getKey().equals(key) && (evicted == null || entry.getValue().priority < evicted.priority)) {
                evictedKey = entry.getKey();
                evicted = entry.getValue();
            }
        }
        if (evicted != null) {
            items.remove(evictedKey);
            // Only kept entries with a path lose their file; the files of other evicted entries
            // stay on disk.
            if (evicted.keep && evicted.fileName.length() > 0) {
                boolean result = new File(evicted.fileName).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(evictedKey, evicted.fileName, result);
                }
            }
        }
    }
}
