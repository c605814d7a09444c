/*
 * Builds the external storage root path with a trailing slash, so callers append relative names
 * directly.
 */
package com.prileza.zjty2.cache;

import android.os.Environment;

/**
 * 文件路径工具
 */
public class FileUtils {

    /**
     * 获取SD卡根目录，以"/"结尾
     */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
