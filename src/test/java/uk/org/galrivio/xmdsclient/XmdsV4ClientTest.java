package uk.org.galrivio.xmdsclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.DisplayRegister;
import uk.org.galrivio.xmds.StandInCms;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Against the content-server stand-in on the example folder, the player settles on XMDS version
 * 4: registration applies the display's settings, and the status and a screen shot are sent.
 */
@RunWith(RobolectricTestRunner.class)
public class XmdsV4ClientTest {

    @Test
    public void registersThenSendsTheStatusAndAScreenShot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInCms.start(context, new File("stubs/cms/content"));

        new DisplayRegister(context).register();
        assertTrue(AppSettings.getSessionFlag());
        assertEquals(4, AppSettings.getXmdsVersion(context, false));
        assertEquals("tcp://127.0.0.1:9505", XmdsSettings.getXmrAddress());

        XmdsClient client = XmdsClientFactory.create(context);
        assertTrue(client.notifyStatus("{\"currentLayoutId\":\"1\"}"));
        byte[] picture = { 1, 2, 3 };
        assertTrue(client.submitScreenshot(picture));

        String printed = StandInCms.printed("submitScreenShot received: ");
        assertTrue(printed, printed.contains("notifyStatus received: {\"currentLayoutId\":\"1\"}"));
        String shot = printed.substring(printed.lastIndexOf("submitScreenShot received: ") + 27).trim();
        assertArrayEquals(picture, Files.readAllBytes(Paths.get(shot)));
    }
}
