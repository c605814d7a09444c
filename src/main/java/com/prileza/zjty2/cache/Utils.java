/*
 * Derives cache file names from resource URLs and reports whether an active network connection
 * exists.
 */
package com.prileza.zjty2.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 缓存用到的工具方法
 */
public class Utils {

    /**
     * 由资源url得到缓存文件名：host + path，不含参数；url没有文件部分时返回""
     */
    public static String getResourcesFileName(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (TextUtils.isEmpty(path) || path.endsWith("/")) {
            return "";
        }
        return uri.getHost() + path;
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
