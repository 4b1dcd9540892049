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
        byte[] bytes = new byte[2500000];
        new Random(1).nextBytes(bytes);
        Files.write(new File(content.getRoot(), "video.mp4").toPath(), bytes);
        Context context = RuntimeEnvironment.getApplication();
        StandInCms.start(context, content.getRoot());

        // As RequiredFilesFetcher hands it on: three chunks of at most RequiredFile.maxSize
        RequiredFile file = new RequiredFile(context);
        file.type = "media";
        file.id = "1";
        file.fileName = "video.mp4";
        file.size = bytes.length;
        file.md5 = Hashing.md5().hashBytes(bytes).toString();
        file.checkStatus();
        ArrayList<RequiredFile> files = new ArrayList<>();
        files.add(file);
        FileManager.setDownloads(files);
        TaskExecutor.submitFileDownload(new FileDownloadTask(context, file));
        for (int i = 0; i < 300 && FileManager.getPendingCount() > 0; i++) {
            Thread.sleep(100);
        }

        assertTrue(file.upToDate);
        assertArrayEquals(bytes, Files.readAllBytes(FileManager.getFile(context, "video.mp4").toPath()));
        assertEquals(file.md5, FileManager.getInstance(context).getPath2("video.mp4"));
    }

    @Test
    public void aDownloadFromTheStartReplacesACopyAlreadyOnDisk() throws Exception {
        byte[] bytes = "new picture".getBytes();
        Files.write(new File(content.getRoot(), "picture.png").toPath(), bytes);
        Context context = RuntimeEnvironment.getApplication();
        StandInCms.start(context, content.getRoot());

        RequiredFile file = new RequiredFile(context);
        file.type = "media";
        file.id = "1";
        file.fileName = "picture.png";
        file.size = bytes.length;
        file.md5 = Hashing.md5().hashBytes(bytes).toString();
        file.checkStatus();
        // An older copy written after the check, as by an earlier download of the same file
        Files.write(FileManager.getFile(context, "picture.png").toPath(), "old".getBytes());
        ArrayList<RequiredFile> files = new ArrayList<>();
        files.add(file);
        FileManager.setDownloads(files);
        TaskExecutor.submitFileDownload(new FileDownloadTask(context, file));
        for (int i = 0; i < 100 && FileManager.getPendingCount() > 0; i++) {
            Thread.sleep(100);
        }

        assertTrue(file.upToDate);
        assertArrayEquals(bytes, Files.readAllBytes(FileManager.getFile(context, "picture.png").toPath()));
    }
}
