/*
 * Hands a URL to the system DownloadManager, which saves it under the given name in the public
 * Downloads folder.
 */
package com.prileza.zjty2.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * 通过系统DownloadManager下载文件到公共Download目录
 */
public class Downloader {
    private Context context;

    public Downloader(Context context) {
        this.context = context;
    }

    public void downloadAPK(String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id that enqueue returns is discarded.
        downloadManager.enqueue(request);
    }
}
