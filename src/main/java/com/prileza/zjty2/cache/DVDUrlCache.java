/*
 * Keeps a per-game disk cache of registered web resources, plus small text files, under the
 * external storage root. Callers register a URL with its file name, MIME type, encoding and
 * maximum age. load then serves that file, first downloading it when it is missing or older than
 * the maximum age, and returns null for URLs that were never registered.
 */
package com.prileza.zjty2.cache;

import android.content.Context;
import android.util.Log;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网页资源的本地缓存：资源保存在 SD卡/AAA/gid/ 下，过期或不存在时从网络重新下载
 */
public class DVDUrlCache {
    private static final String TAG = "DVDUrlCache";
    /**
     * Sixty days in milliseconds: 60 × 24 × 60 × 60 × 1000 = 5,184,000,000.
     */
    public static final long TWO_MONTH = 60L * 24 * 60 * 60 * 1000;

    private final File rootDir;
    private final File cacheDir;
    /**
     * Keyed by the full URL, query included; ConcurrentHashMap lets register and load run on
     * different threads, but a null URL throws here.
     */
    private final Map<String, CacheEntry> cacheEntries = new ConcurrentHashMap<String, CacheEntry>();

    private static class CacheEntry {
        String fileName;
        String mimeType;
        String encoding;
        long maxAge;
    }

    public DVDUrlCache(Context context, int gid) {
        rootDir = new File(FileUtils.getSDCardPath() + "AAA/");
        cacheDir = new File(rootDir, gid + "/");
    }

    /**
     * 登记需要缓存的资源
     */
    public void register(String url, String fileName, String mimeType, String encoding, long maxAge) {
        CacheEntry entry = new CacheEntry();
        entry.fileName = fileName;
        entry.mimeType = mimeType;
        entry.encoding = encoding;
        entry.maxAge = maxAge;
        // Registering the same URL again replaces the earlier entry.
        cacheEntries.put(url, entry);
    }

    /**
     * 取得登记过的资源：缓存未过期时直接读取，否则先下载；都没有时返回null
     */
    public WebResourceResponse load(String url) {
        CacheEntry entry = cacheEntries.get(url);
        if (entry == null) {
            return null;
        }
        File file = new File(cacheDir, entry.fileName);
        // Age counts from the file's modification time, so a file exactly maxAge old is still
        // served and anything older is fetched again.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() > entry.maxAge) {
            download(url, file);
        }
        try {
            // A failed download leaves the previous file, so a stale copy is still served; with no
            // file, FileInputStream throws FileNotFoundException, an IOException, and the result
            // is null. The caller owns the returned stream.
            return new WebResourceResponse(entry.mimeType, entry.encoding, new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    // 先下载到临时文件，成功后再替换，失败时保留旧的缓存
    private void download(String url, File file) {
        File temp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 answer leaves the old cache untouched; the finally block still runs.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                copy(in, out);
            }
            file.delete();
            temp.renameTo(file);
        } catch (IOException e) {
            Log.e(TAG, "download failed: " + url, e);
        } finally {
            // After a successful rename the temp file is gone, so this only removes a partial
            // download left by a failure.
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 保存文本到 SD卡/AAA/fileName
     */
    public void store(String content, String fileName) {
        File file = new File(rootDir, fileName);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "store failed: " + fileName, e);
        }
    }

    /**
     * 读取文件的文本内容，文件不存在时返回""
     */
    public static String getFileContent(File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Any read failure, not only a missing file, yields the empty string rather than an
            // exception.
            return "";
        }
    }

    /**
     * 删除目录及其中所有文件
     */
    public static void deleteDirectory(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or missing path, which ends the recursion;
        // children are removed first because a non-empty folder cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
