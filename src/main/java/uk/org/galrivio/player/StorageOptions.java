/*
 * Keeps one static list of storage locations for the settings screen, each pairing a label with
 * its free-space percentage and a path. refreshLocations must run before getEntries and
 * getEntryValues, which read labels and paths in the same order so label i matches path i. On API
 * 19 and above it lists internal storage and the app's writable mounted external folders; on every
 * level it then adds writable block-device mounts from /proc/mounts, skipping a mount that has a
 * listed path beneath it.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

import uk.org.galrivio.preferences.PreferenceEntry;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskExecutor;

public class StorageOptions {
    /**
     * Shared static state: refreshLocations clears and refills it, the two getters only read it.
     */
    private static ArrayList<PreferenceEntry> storageLocations = new ArrayList<>();

    public static String[] getEntries() {
        String[] array = new String[storageLocations.size()];

        for (int i = 0; i < storageLocations.size(); i++) {
            array[i] = storageLocations.get(i).key;
        }

        return array;
    }

    public static String[] getEntryValues() {
        String[] array = new String[storageLocations.size()];

        for (int i = 0; i < storageLocations.size(); i++) {
            array[i] = storageLocations.get(i).value;
        }

        return array;
    }
    
    public static synchronized void refreshLocations(Context context) {
        storageLocations.clear();

        // Check if we have API level to use the built in functions (API 19+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File internalStorage = context.getFilesDir();
            PreferenceEntry entry = new PreferenceEntry();
            // Free over total space as a rounded percentage: 3 GB free of 8 GB gives 37.5, rounded
            // to 38; a total of 0 gives NaN, which Math.round turns into 0.
            entry.key = "Internal Storage: " + Math.round(((double)internalStorage.getFreeSpace() / internalStorage.getTotalSpace()) * 100) + "% free.";
            entry.value = internalStorage.getAbsolutePath();
            storageLocations.add(entry);
            
            // Get external storage points and determine if we have one
            File[] mediaLocations = context.getExternalFilesDirs(null);
            
            // Loop through
            for (File location : mediaLocations) {
                // Entries from getExternalFilesDirs may be null; a location is listed only when
                // mounted, a directory and writable, and each rejected one is logged.
                if (location != null && Environment.getStorageState(location).equals(Environment.MEDIA_MOUNTED) && location.isDirectory() && location.canWrite()) {
                    entry = new PreferenceEntry();
                    // The app-specific suffix is cut from the label so it shows the volume root,
                    // e.g. /storage/sdcard1/Android/data/<package>/files reads as
                    // /storage/sdcard1; the stored value keeps the full path.
                    entry.key = "External Storage " + location.getAbsolutePath().replace("/Android/data/" + AppSettings.getPackageName(context) + "/files", "") + ": " + Math.round(((double)location.getFreeSpace() / location.getTotalSpace()) * 100) + "% free.";
                    entry.value = location.getAbsolutePath();
                    storageLocations.add(entry);
                }
                else {
                    TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "StorageOptions", "Ignoring un-writable point: " + (location == null ? "Null location from getExternalFilesDirs()" : location.getAbsolutePath())));
                }
            }
        }

        // Add any other mount points we might have
        addMountedPoints(context);
    }

    private static void addMountedPoints(Context context) {
        // Each /proc/mounts line holds device, mount point, type and options separated by
        // whitespace; only devices under /dev/block/vold/ are considered.
        try (Scanner s = new Scanner(new File("/proc/mounts"))) {
            while (s.hasNext()) {
                String line = s.nextLine();
                if (line.startsWith("/dev/block/vold/")) {
                    String[] lines = line.split("\\s+");
                    // The second field is the mount point, e.g. "/dev/block/vold/179:1 /mnt/sdcard
                    // vfat ..." gives /mnt/sdcard.
                    String mountPoint = lines[1];

                    // If it doesn't seem very useful
                    if (mountPoint.contains("/mnt/secure") 
                            || mountPoint.contains("/mnt/asec")
                            || mountPoint.contains("/mnt/obb")
                            || mountPoint.contains("/dev/mapper")
                            || mountPoint.contains("tmpfs")) {
                        continue;
                    }

                    // Check its a directory
                    File mount = new File(mountPoint);
                    
                    if (!mount.exists()) {
                        TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "StorageOptions", "Removing point that doesn't exist: " + mount.getAbsolutePath()));
                    }
                    else if (!mount.isDirectory()) {
                        TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "StorageOptions", "Removing point as it is not a directory: " + mount.getAbsolutePath()));
                    } 
                    else if (!mount.canWrite()) {
                        TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "StorageOptions", "Removing un-writable point: " + mount.getAbsolutePath()));
                    }
                    else {
                        PreferenceEntry entry = new PreferenceEntry();
                        entry.key = "External Storage " + mount.getAbsolutePath().replace("/Android/data/" + AppSettings.getPackageName(context) + "/files", "") + ": " + Math.round(((double)mount.getFreeSpace() / mount.getTotalSpace()) * 100) + "% free.";
                        entry.value = mountPoint;
                        // A mount that already has a listed path under it is dropped: with
                        // /storage/sdcard1/Android/data/pkg/files listed, the mount
                        // /storage/sdcard1 is skipped.
                        addLocation(entry);
                    }
                }
            }
        } catch(Exception e){
            // Any failure, such as an unreadable /proc/mounts, ends the scan; entries already
            // added stay in the list.
            TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "StorageOptions", "Unable to Get Mount file: " + e.getMessage()));
        }
    }

    // Adds the location unless an existing one already lies under it
    private static void addLocation(PreferenceEntry location){
        // The test is a plain string prefix on the paths.
        for(PreferenceEntry p : storageLocations){
            if(p.value.startsWith(location.value))
                return;
        }
        storageLocations.add(location);
    }   
}
