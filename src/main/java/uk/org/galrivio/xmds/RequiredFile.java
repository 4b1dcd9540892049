package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.util.Date;

import uk.org.galrivio.player.FileManager;

/**
 * Represents a required file from the WS
 */
public class RequiredFile {
	public String type;
	public String id;
	public long size;
	public long downloadedSize = 0;
	public long chunkSize = 1024000;
	public Date lastChecked;
	public String md5;
	public String fileName;
	public Boolean inProgress = false;
	public Boolean upToDate = false;
	public Boolean fromHttp = false;
	public String downloadUrl;
    public int updatedTime;
    public int layoutId;
    public String regionId;
    public String mediaId;

    private final Context context;
	
	public RequiredFile(Context context) {
		this.context = context;
    }
	/**
	 * Return the MD5 of the given file, or an empty string if it cannot be hashed
	 */
	public static String md5Of(File file) {
		String fileMd5 = "";
        try {
            HashCode md5 = Files.hash(file, Hashing.md5());
            fileMd5 = md5.toString();
        } catch (Exception e) {
        }
        return fileMd5;
	}
	/**
	 * Check the status of this file
	 */
	public void checkStatus() {
		lastChecked = new Date();
		
		if (type.equals("layout")) {
            // Layouts not downloaded over HTTP are saved with the .xlf extension
            if (!fromHttp) {
                fileName += ".xlf";
			}
            // We cannot make an assessment of completeness based on size for a layout.
            chunkSize = size;
		} else if (type.equals("media")) {
            // Media files are checked below against their MD5 and size
		} else if (type.equals("resource")) {
            // Set the file name we would like to save it to
            this.fileName = this.layoutId + "_" + this.regionId + "_" + this.mediaId + ".html";
            // Assume the size is 1KB
            this.size = 1000;
		} else {
            // Unknown type, so we don't download it
            this.upToDate = true;
            return;
        }
		
		// Check the MD5 of the file against the XML metadata
		File file = FileManager.getFile(this.context, this.fileName);

		if (file.exists()) {
			if (type.equals("resource")) {
                // If the file is created after the updated flag has been set
                long updatedMs = ((long)this.updatedTime * 1000);
                if (file.lastModified() > updatedMs) {
                    this.upToDate = true;
                } else {
                    this.downloadedSize = 0;
                    this.upToDate = false;
                }
            } else {
                FileManager fm = FileManager.getInstance(this.context);
                // The MD5 we have isn't the same as the one we had it last time we checked it
                if (!this.md5.equalsIgnoreCase(fm.getMd5(this.fileName))) {
                    fm.removeEntry(this.fileName);

                    // Compare the size of the file we have to what it should be
                    if (file.length() < this.size
                            && file.lastModified() > (this.lastChecked.getTime() - 8640000)
                            && !type.equals("layout")) {
                        this.downloadedSize = file.length();
                    } else {
                        // Delete the file and start from scratch
                        file.delete();
                        this.downloadedSize = 0;
                    }

                    // This file isn't up-to-date
                    this.upToDate = false;
                } else {
                    this.upToDate = true;
                }
            }
		} else {
			// Start from scratch
			this.downloadedSize = 0;
			this.upToDate = false;
		}
	}
}
