package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.io.Files;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.event.AssessScheduleEvent;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.StringResourceIds;
import uk.org.galrivio.xmdsclient.XmdsClient;
import uk.org.galrivio.xmdsclient.XmdsClientFactory;

import de.greenrobot.event.EventBus;

public class ScheduleFetcher {

    private Context context;

    public ScheduleFetcher(Context context) {
        this.context = context;
    }

    public void fetchSchedule() {
        // Are we licensed at all?
        if (!AppSettings.isLicensed(this.context)) {
            AppSettings.setCmsStatus(this.context.getString(StringResourceIds.cms_status_not_licenced));
            return;
        }

        AppSettings.setCmsStatus("Pending...");

        try {
            String schedule = "";

            // Get the latest schedule from the WS
            XmdsClient soap = XmdsClientFactory.create(this.context);

            schedule = soap.getSchedule();

            // Valid XML?
            if (!isValidXml(schedule)) {
                throw new Exception("Invalid XML returned by XMDS Schedule, ignoring.");
            }

            // Always overwrite the schedule
            Files.write(schedule.getBytes(), FileManager.getFile(this.context, "schedule.xml"));

            // Update the status page
            AppSettings.setCmsStatus(this.context.getString(StringResourceIds.cms_status_schedule_utd));

            // Have the schedule assessed
            EventBus.getDefault().post(new AssessScheduleEvent());
        } catch (Exception e) {
            // Track the error
            TaskExecutor.submitLog(new LogWriter(this.context, "Schedule", e.getMessage()));
            // Update the status object
            AppSettings.setCmsStatus(this.context.getString(StringResourceIds.cms_status_schedule_error));
        }
    }

    private boolean isValidXml(String xml) {
        boolean returnVal = false;
        
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

    	    InputSource is = new InputSource(new StringReader(xml));
    	    dBuilder.parse(is);

            // Either being able to invoke the method means XML is valid, or it's not
            returnVal = true;

        } catch (Exception e) {
        }

        // return our result
        return returnVal;
	}
}
