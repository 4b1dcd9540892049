package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The status of the current layout goes to the XMDS client, whose version 3, the one the content
 * server speaks, has no status call: the refusal is logged.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusUpdateTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theLayoutStatusIsRefusedUnderVersion3() throws Exception {
        StandInCms.start(context, Files.createTempDirectory("cms").toFile());

        TaskExecutor.submitStatusUpdate(new StatusUpdateTask(context, 5));
        StandInCms.await(() -> !ShadowLog.getLogsForTag("LayoutStatusUpdateDispatch - Run").isEmpty());
        assertEquals("Not available in v3", ShadowLog.getLogsForTag("LayoutStatusUpdateDispatch - Run").get(0).msg);
    }
}
