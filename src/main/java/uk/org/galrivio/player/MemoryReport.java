package uk.org.galrivio.player;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.TaskExecutor;

/**
 * Utilities to capture memory and storage reports
 */
public class MemoryReport {
    /**
     * Memory fields are whole mebibytes, but for the ratio of available to total device memory.
     * Every field stays 0 when it is not captured, so a failed report reads as all zeros.
     */
    public long maxMemoryMb = 0;
    public long totalMemoryMb = 0;
    public long availMemoryMb = 0;
    public double availMemoryRatio = 0;

    /**
     * Storage fields are in bytes, not megabytes. They describe the volume at
     * FileManager.getStoragePath.
     */
    public long freeStorage = 0;
    public long totalStorage = 0;
    public double storageUsedPercent = 0.0;

    /**
     * Create an instance containing the memory details gathered from the runtime, excluding storage
     * @return A MemoryReport containing the memory allocation of this application
     */
    public static MemoryReport captureRuntime() {

        MemoryReport report = new MemoryReport();

        Runtime info = Runtime.getRuntime();
        // 1048576 is 1024 × 1024. Integer division truncates, so 268,435,456 bytes gives 256 and
        // 1,048,575 bytes gives 0.
        report.maxMemoryMb = info.maxMemory() / 1048576L;
        report.totalMemoryMb = info.totalMemory() / 1048576L;

        return report;
    }

    /**
     * Returns a Memory Report detailing the app and system memory of this device
     * @param context the context used to query the system services
     * @return the report, or an empty report if it could not be gathered
     */
    public static MemoryReport getFullReport(Context context) {

        try {
            MemoryReport report = MemoryReport.captureRuntime();
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            activityManager.getMemoryInfo(memoryInfo);

            report.availMemoryMb = memoryInfo.availMem / 1048576L;
            // MemoryInfo.totalMem only exists from API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                report.availMemoryRatio = (double)memoryInfo.availMem / memoryInfo.totalMem;
            }
            else {
                report.availMemoryRatio = report.availMemoryMb;
            }

            // Also capture some storage details
            report.freeStorage = MemoryReport.getAvailableStorage(context);
            report.totalStorage = MemoryReport.getTotalStorage(context);
            // Rounded to a whole number: 2 GB free of 8 GB stores 75.0.
            report.storageUsedPercent = Math.round((double)(report.totalStorage - report.freeStorage) / (double)report.totalStorage * 100);

            return report;
        }
        catch (Exception e) {
            // Any failure, such as StatFs rejecting the path, drops the partial results and
            // returns an all-zero report.
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR, "Memory Report - GetFullReport", e.getMessage()));

            return new MemoryReport();
        }
    }

    /**
     * This lets the API 18 byte getters compile; the version check keeps older devices on the
     * block-based methods.
     */
    @TargetApi(18)
    public static long getAvailableStorage(Context context) {
        StatFs fileStats = new StatFs(FileManager.getStoragePath(context));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Widening to long before multiplying avoids int overflow: 4,096-byte blocks ×
            // 1,000,000 blocks is 4,096,000,000, which is past Integer.MAX_VALUE.
            return ((long)fileStats.getBlockSize() * (long)fileStats.getAvailableBlocks());
        }
        else {
            return fileStats.getAvailableBytes();
        }
    }

    @TargetApi(18)
    public static long getTotalStorage(Context context) {
        StatFs fileSystemStats = new StatFs(FileManager.getStoragePath(context));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return ((long)fileSystemStats.getBlockSize() * (long)fileSystemStats.getBlockCount());
        }
        else {
            return fileSystemStats.getTotalBytes();
        }
    }
}
