package uk.org.galrivio.xmds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.common.hash.Hashing;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.player.FileManager;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {
    @Rule
    public TemporaryFolder content = new TemporaryFolder();

    @Test
    public void downloadsAFileLargerThanAChunkWhole() throws Exception {
        // Seed 1 makes the random content the same on every run.
        byte[] bytes = new byte[2500000];
        new Random(1).nextBytes(bytes);
        Context context = RuntimeEnvironment.getApplication();

        // Three chunks of at most RequiredFile.chunkSize
        RequiredFile file = served(context, "video.mp4", bytes);
        download(context, file);

        assertTrue(file.upToDate);
        assertArrayEquals(bytes, Files.readAllBytes(FileManager.getFile(context, "video.mp4").toPath()));
        assertEquals(file.md5, FileManager.getInstance(context).getMd5("video.mp4"));
    }

    @Test
    public void aDownloadFromTheStartReplacesACopyAlreadyOnDisk() throws Exception {
        byte[] bytes = "new picture".getBytes();
        Context context = RuntimeEnvironment.getApplication();

        RequiredFile file = served(context, "picture.png", bytes);
        // An older copy written after the check, as by an earlier download of the same file
        Files.write(FileManager.getFile(context, "picture.png").toPath(), "old".getBytes());
        download(context, file);

        assertTrue(file.upToDate);
        assertArrayEquals(bytes, Files.readAllBytes(FileManager.getFile(context, "picture.png").toPath()));
    }

    /**
     * The stand-in serves the bytes under the name; returns the required file, checked, as
     * RequiredFilesFetcher hands it on
     */
    private RequiredFile served(Context context, String name, byte[] bytes) throws Exception {
        Files.write(new File(content.getRoot(), name).toPath(), bytes);
        StandInCms.start(context, content.getRoot());

        RequiredFile file = new RequiredFile(context);
        file.type = "media";
        file.id = "1";
        file.fileName = name;
        file.size = bytes.length;
        // Lower-case hex MD5 of the served bytes; the first test compares it with what FileManager
        // records after the download.
        file.md5 = Hashing.md5().hashBytes(bytes).toString();
        file.checkStatus();
        return file;
    }

    /** Queues the file's download as a collection does, and waits for it */
    private static void download(Context context, RequiredFile file) throws Exception {
        ArrayList<RequiredFile> files = new ArrayList<>();
        files.add(file);
        FileManager.setDownloads(files);
        TaskExecutor.submitFileDownload(new FileDownloadTask(context, file));
        // Polls up to 300 times at 100 ms, about 30 s in all; a download that never finishes only
        // ends the loop, and the assertions that follow fail.
        for (int i = 0; i < 300 && FileManager.getPendingCount() > 0; i++) {
            Thread.sleep(100);
        }
    }
}
