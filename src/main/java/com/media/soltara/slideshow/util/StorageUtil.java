/*
 * Reports total and free bytes of the internal data partition and of primary external storage
 * through StatFs, as block size times block count. It also formats byte counts for display. Both
 * external queries return 0 unless that storage is mounted read-write.
 */
package com.media.soltara.slideshow.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The long getters of StatFs need API 18 or later.
     */
    public static long getInternalTotalSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return blockSize * totalBlocks;
    }

    public static long getExternalTotalSize() {
        if (StorageUtil.isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return blockSize * totalBlocks;
        }
        return 0L;
    }

    public static long getInternalAvailableSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return blockSize * availableBlocks;
    }

    /**
     * Uses binary units, so 1 GB is 1073741824 bytes. MB and KB values above 100 lose their
     * decimals: 157286400 bytes gives "150 MB", while 1572864 gives "1.50 MB". Exactly 100 keeps
     * two decimals. Below 1024, plain bytes are printed. String.format follows the default locale,
     * so the decimal separator can vary.
     */
    public static String formatFileSize(long size) {
        if (size >= 1073741824L) {
            // The float divisor equals 1073741824, the same threshold as the check above.
            return String.format("%.2f GB", size / 1.07374182E9f);
        }
        if (size >= 1048576L) {
            float value = size / 1048576.0f;
            if (value > 100.0f) {
                return String.format("%.0f MB", value);
            }
            return String.format("%.2f MB", value);
        }
        if (size >= 1024L) {
            float value = size / 1024.0f;
            if (value > 100.0f) {
                return String.format("%.0f KB", value);
            }
            return String.format("%.2f KB", value);
        }
        return String.format("%d B", size);
    }

    public static long getExternalAvailableSize() {
        if (StorageUtil.isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return blockSize * availableBlocks;
        }
        return 0L;
    }
}
