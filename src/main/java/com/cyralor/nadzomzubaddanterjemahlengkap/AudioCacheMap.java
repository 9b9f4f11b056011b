package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by source URI, bounded by a size: past it the least recently used item is
 * dropped and its file deleted in the background. It is saved to and loaded from a plain text
 * file with one tab-separated line per item.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** Placeholder that holds nothing; AudioCacheService replaces it with a cache of its own. */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusChangeListener;
    private final int capacity;
    /** In access order, so the eldest entry is the least recently used one. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.capacity = size;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(String fromUri, String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /** The item's file path, "" when it has none. */
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    public synchronized String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    public synchronized void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    public synchronized void setFlag(String fromUri, boolean flag) {
        obtain(fromUri).flag = flag;
    }

    public synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).flag;
    }

    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        obtain(fromUri).status = status;
        if (statusChangeListener != null) {
            statusChangeListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setStatusAt(String fromUri, int position, CacheItem.Status status) {
        obtain(fromUri).position = position;
        setStatus(fromUri, status);
    }

    /** The audio directory on shared storage, the storage that StorageChecker checks. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /** A new path in the audio directory, keeping the URI's file extension. */
    public String generateFileName(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        return new File(getDirectory(), UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension)).getPath();
    }

    /** Adds the other cache's items; where both hold a key, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /** Writes one line per item, least recently used first, to a temporary file, then moves it in place. */
    public synchronized void save(File file) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + '\t' + item.path + '\t' + item.size + '\t' + item.flag + '\t'
                        + item.status.name() + '\t' + item.position + '\n');
            }
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
    }

    /** Adds the items of a file that save wrote; IOException when a line can't be read. */
    public synchronized void load(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 6) {
                    throw new IOException("Not a cache line: " + line);
                }
                CacheItem item = obtain(fields[0]);
                try {
                    item.path = fields[1];
                    item.size = Integer.parseInt(fields[2]);
                    item.flag = Boolean.parseBoolean(fields[3]);
                    item.status = CacheItem.Status.valueOf(fields[4]);
                    item.position = Integer.parseInt(fields[5]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not a cache line: " + line, e);
                }
            }
        }
    }
}
