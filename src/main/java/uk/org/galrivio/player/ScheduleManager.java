package uk.org.galrivio.player;

import android.content.Context;

import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.command.CommandSpec;
import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.error.AbortException;
import uk.org.galrivio.event.DefaultLayoutEvent;
import uk.org.galrivio.event.LayoutChangeEvent;
import uk.org.galrivio.event.NextScheduleCheckEvent;
import uk.org.galrivio.event.Playlist;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Keeps the schedule last read from schedule.xml between calls. The schedules and commands lists
 * are rebuilt on every load, but dependants and currentItem carry over.
 */
public class ScheduleManager {

    private final String logTag = "ScheduleManager";
    private final String scheduleFileName = "schedule.xml";

    private Context context;
    private org.joda.time.LocalDateTime nextCheckTime;
    private ArrayList<LayoutInfo> schedules = new ArrayList<>();
    private ArrayList<CommandSpec> commands = new ArrayList<>();
    private ArrayList<String> dependants = new ArrayList<>();
    private org.joda.time.format.DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private int currentLayoutId = 0;
    private LayoutInfo currentItem;

    public ScheduleManager(Context context) {
        this.context = context;
    }

    /**
     * Always ends by arming the next schedule-change alarm and posting a NextScheduleCheckEvent,
     * even after a failure caught below. Entries in jobs that report done are removed from the
     * caller's list.
     */
    public void assessSchedule(ArrayList<LayoutInfo> templates, ArrayList<LayoutInfo> overlays, ArrayList<LayoutChangeEvent> jobs, int currentId) {
        org.joda.time.LocalDateTime now = org.joda.time.LocalDateTime.now();
        currentLayoutId = currentId;
        // Each assessment works out its next check afresh
        nextCheckTime = null;

        try {
            boolean regionsValid = true;
            boolean isGlobalDependantValid = true;
            boolean isNewLayoutNeeded = false;
            ArrayList<LayoutInfo> viable = new ArrayList<LayoutInfo>();
            ArrayList<LayoutInfo> overlayViable = new ArrayList<LayoutInfo>();

            if (AppSettings.getLicenceMode(getAppContext()) != 3) {
                // Get data
                try {
                    // loadFromFile clears schedules and commands before parsing, so the fallback
                    // below starts from empty lists.
                    loadFromFile();
                } catch (AbortException e) {
                    // The schedule file is invalid, so reuse the templates and overlays already in use
                    schedules.addAll(templates);
                    schedules.addAll(overlays);

                    // Write to audit log
                    TaskExecutor.submitLog(new LogWriter(getAppContext(), LogWriter.TYPE_AUDIT, logTag, "Reused the existing schedule of " + schedules.size() + " items after invalid schedule exception"));
                }

                // Add scheduled layouts
                if (jobs.size() > 0) {
                    // Done jobs must be removed before addLayouts, which would otherwise turn them
                    // into layouts.
                    removeDisabledLayouts(jobs);
                    addLayouts(jobs);
                }

                // Check global dependants
                for (String item: dependants) {
                    // A missing global dependant only adds a line to the status text. It does not
                    // remove any layout from the playlist.
                    if (!FileManager.getInstance(getAppContext()).isFileAvailable(getAppContext(), item)) {
                        isGlobalDependantValid = false;
                        break;
                    }
                }

                // Check for new layout
                for (LayoutInfo item: templates) {
                    // layoutId holds the layout number read from the "file" attribute, so 0 here
                    // marks a template with no layout file.
                    if (item.layoutId == 0) {
                        regionsValid = false;
                        isNewLayoutNeeded = true;
                        break;
                    }
                }

                // Filter out invalid items
                if (schedules.size() == 0) {
                    // With nothing scheduled, the playlist is just the splash and the overlay list
                    // stays empty.
                    viable.add(LayoutInfo.createSplash());
                    isNewLayoutNeeded = true;
                } else {
                    // Filter the templates and the overlays
                    viable = filterSchedules(false);
                    overlayViable = filterSchedules(true);
                }

                // Re-validate the layouts and overlays
                if (!regionsValid || (!sameItems(templates, viable) || !sameItems(overlays, overlayViable))) {
                    isNewLayoutNeeded = true;
                }
            } else {
                // Licence mode 3: show only the splash layout
                viable.add(LayoutInfo.createSplash());
                isNewLayoutNeeded = true;
            }

            // Throw an event for the currentLayout View
            if (isNewLayoutNeeded) {
                // Log current schedule
                StringBuilder sb = new StringBuilder();
                // Each entry is the layout number followed by flags. For example, layout 12 that
                // is not enabled but is the default gives "12* (D), ".
                for(LayoutInfo item: schedules) {
                    sb.append(item.layoutId);
                    sb.append((item.enabled) ? "" : "*");
                    sb.append((item.defaultLayout) ? " (D)" : "");
                    sb.append((item.fromLayoutChange) ? " (A)" : "");
                    sb.append((item.overlay) ? " (O)" : "");
                    sb.append(", ");
                }

                if (!isGlobalDependantValid) {
                    sb.append("\n");
                    sb.append(getAppContext().getString(StringResourceIds.status_missing_global_dependencies));
                }

                // Posted only when the playlist changed or was invalidated, so unchanged schedules
                // do not restart playback.
                de.greenrobot.event.EventBus.getDefault().post(new Playlist(viable, overlayViable, sb.toString()));
            }

            // When is the next check needed?
            if (nextCheckTime == null || nextCheckTime.isAfter(now.plusMinutes(15))) {
                nextCheckTime = now.plusMinutes(5);
            }

            // If a Command is about to run, then reset the nextCheckTime so it will be captured in the
            //  next block
            for (CommandSpec cSpec: commands) {
                // submitted marks a command as already handed over. Because commands is rebuilt on
                // each load, a command can be submitted again after a reload.
                if (!cSpec.submitted
                        && !cSpec.date.isBefore(now.minusMinutes(1))) {
                    if (cSpec.date.isBefore(now.plusSeconds(10))) {
                        // Run the command
                        try {
                            TaskExecutor.submitCommand(new RunnableCommand(getAppContext(), XmdsSettings.findCommand(cSpec.code)));

                            cSpec.submitted = true;
                        } catch (NoSuchElementException ex) {
                            // submitted stays false, so an unknown code is retried and logged on
                            // every assessment.
                            TaskExecutor.submitLog(new LogWriter(getAppContext(), LogWriter.TYPE_ERROR, "ScheduleManager - assessSchedule", "Unable to run command with code: " + cSpec.code + ". " + ex.getMessage()));
                        }
                    } else if (cSpec.date.isBefore(nextCheckTime)) {
                        // Pulls the next check forward to the command's date so the command is
                        // picked up on time.
                        nextCheckTime = cSpec.date;
                    }
                }
            }
        } catch (Exception ex) {
            // On any failure, check again shortly
            nextCheckTime = org.joda.time.LocalDateTime.now().plusSeconds(10);
        }

        // Process the nextcheck time
        ScheduleChangeReceiver.scheduleScheduleChange(getAppContext(), nextCheckTime);
        // Posted on every call, including after a caught failure.
        de.greenrobot.event.EventBus.getDefault().post(new NextScheduleCheckEvent(nextCheckTime));
    }

    /**
     * A missing file leaves an empty schedule and does not abort. A parse error throws
     * AbortException so the caller can reuse what is showing. Any other failure, such as an entry
     * that can't be read, is logged and does the same, with the items parsed before it dropped.
     */
    private void loadFromFile() throws AbortException {
        try {
            schedules.clear();
            commands.clear();

            // Load the file in to a new XML Document and retrieve the schedules
            FileInputStream xmlFile = FileManager.getInstance(getAppContext()).openFile(getAppContext(), scheduleFileName);
            Document document;
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(xmlFile));
            } finally {
                xmlFile.close();
            }
            Element itemRoot = document.getDocumentElement();
            NodeList items = itemRoot.getChildNodes();

            // Find the Templates
            for (int i = 0; i < items.getLength(); i++) {
                Node childNode = items.item(i);

                if (childNode instanceof Element) {
                    Element child = (Element)childNode;
                    String name = child.getTagName();

                    if (name.equals("layout") || name.equals("default")) {
                        // Parse the item
                        LayoutInfo schedule = parseItem(child, name);

                        // Add the item to the collection
                        schedules.add(schedule);
                    } else if (name.equals("dependants")) {
                        try {
                            // Replaced only when a dependants element is present. Otherwise the
                            // previous list is kept.
                            dependants.clear();

                            NodeList children = child.getChildNodes();
                            for (int j = 0; j < children.getLength(); j++) {
                                Node dependant = children.item(j);
                                if (dependant instanceof Element) {
                                    dependants.add(dependant.getTextContent());
                                }
                            }
                        } catch (Exception e) {
                            TaskExecutor.submitLog(new LogWriter(getAppContext(), LogWriter.TYPE_ERROR, "ScheduleManager - loadFromFile"
                                    , "Unable to parse global dependants. Ex = " + e.getMessage()));
                        }
                    } else if (name.equals("command")) {
                        CommandSpec scheduled = new CommandSpec();
                        scheduled.code = child.getAttribute("code");
                        // Dates must match "yyyy-MM-dd HH:mm:ss". A bad value ends the load
                        // through the generic catch.
                        scheduled.date = dateFormat.parseLocalDateTime(child.getAttribute("date"));

                        // Add the command to the collection
                        commands.add(scheduled);
                    } else if (name.equals("overlays")) {
                        NodeList children = child.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {
                            Node layout = children.item(j);
                            if (layout instanceof Element) {
                                // Every element child is parsed as "overlays", whatever its tag
                                // name.
                                LayoutInfo schedule = parseItem((Element) layout, name);
                                schedules.add(schedule);
                            }
                        }
                    }
                }
            }
        }
        catch (FileNotFoundException e2) {
            TaskExecutor.submitLog(new LogWriter(getAppContext(), LogWriter.TYPE_AUDIT, logTag, "The Schedule has not been downloaded yet."));
        }
        catch(SAXParseException se) {
            TaskExecutor.submitLog(new LogWriter(getAppContext(), LogWriter.TYPE_ERROR, logTag, "The Schedule has been downloaded, but it is invalid. E = " + se.getMessage()));
            throw new AbortException();
        } catch (Exception e) {
            TaskExecutor.submitLog(new LogWriter(getAppContext(), logTag, e.getMessage()));
            schedules.clear();
            commands.clear();
            throw new AbortException();
        }
    }

    /**
     * A non-numeric "file", "priority" or "scheduleid" attribute throws out of here and ends the
     * whole load.
     */
    private LayoutInfo parseItem(Element element, String regionType) {
        // Parse the item
        LayoutInfo info = new LayoutInfo();

        info.regionType = regionType;
        info.layoutId = Integer.parseInt(element.getAttribute("file"));
        // For example, file="42" gives "42.xlf".
        info.fileName = info.layoutId + ".xlf";
        info.fromLayoutChange = false;

        String dependentsList = element.getAttribute("dependents");
        if (!Strings.isNullOrEmpty(dependentsList)) {
            // Copied into an ArrayList because the list returned by Arrays.asList cannot grow, and
            // child dependents are appended below. "a,b" gives ["a", "b"].
            info.mediaIds = new ArrayList<String>(Arrays.asList(dependentsList.split(",")));
        } else {
            info.mediaIds = new ArrayList<>();
        }

        if (regionType.equals("layout") || regionType.equals("overlays")) {
            // Get the layout specific details
            info.startTime = dateFormat.parseLocalDateTime(element.getAttribute("fromdt"));
            info.endTime = dateFormat.parseLocalDateTime(element.getAttribute("todt"));
            info.zIndex = Integer.parseInt(element.getAttribute("priority"));
            info.scheduleId = Integer.parseInt(element.getAttribute("scheduleid"));
            // overlay marks overlay items. filterSchedules uses it to pick which pass an item
            // belongs to.
            info.overlay = regionType.equals("overlays");
        } else {
            // Default layouts get a fixed date range
            info.startTime = dateFormat.parseLocalDateTime("2000-01-01 00:00:00");
            info.endTime = dateFormat.parseLocalDateTime("2020-01-01 00:00:00");
            info.zIndex = 0;
            info.scheduleId = -1;
            info.overlay = false;
        }

        // Get sub elements (dependants)
        NodeList children = element.getChildNodes();
        for (int j = 0; j < children.getLength(); j++) {
            Node dependant = children.item(j);
            // Child dependents are appended after those from the attribute, and duplicates are
            // kept.
            if (dependant instanceof Element && dependant.getNodeName().equals("dependents")) {
                NodeList dependants = dependant.getChildNodes();
                for (int k = 0; k < dependants.getLength(); k++) {
                    Node media = dependants.item(k);
                    if (media instanceof Element) {
                        info.mediaIds.add(media.getTextContent());
                    }
                }
            }
        }

        return info;
    }

    /**
     * Uses the iterator's remove so the list can shrink while it is being walked.
     */
    private void removeDisabledLayouts(ArrayList<LayoutChangeEvent> jobs) {
        Iterator<LayoutChangeEvent> iterator = jobs.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isDone()) {
                iterator.remove();
            }
        }
    }

    /**
     * Only jobs whose downloadRequired flag is false become layouts. fromLayoutChange routes them
     * to the job branch in filterSchedules.
     */
    private void addLayouts(ArrayList<LayoutChangeEvent> jobs) {
        for (LayoutChangeEvent job: jobs) {
            if (!job.downloadRequired) {
                LayoutInfo schedule = new LayoutInfo();

                schedule.regionType = "layout";
                schedule.layoutId = job.layoutId;
                schedule.fileName = schedule.layoutId + ".xlf";
                schedule.startTime = job.received.minusSeconds(1);
                schedule.endTime = job.received.plusYears(1);
                schedule.zIndex = 0;
                schedule.fromLayoutChange = true;
                schedule.scheduleId = -1;
                schedule.changeId = job.uuid;

                schedules.add(schedule);
            }
        }
    }

    /**
     * Returns the valid job layouts if there are any, otherwise the highest-priority scheduled
     * layouts, otherwise the priority-0 layouts. The template pass never returns an empty list.
     * Also sets defaultLayout, enabled, loaded and sequence on each item.
     */
    private ArrayList<LayoutInfo> filterSchedules(boolean includeOverlays) {
        org.joda.time.LocalDateTime now = org.joda.time.LocalDateTime.now();
        ArrayList<LayoutInfo> defaults = new ArrayList<>();
        ArrayList<LayoutInfo> viable = new ArrayList<>();
        ArrayList<LayoutInfo> overlays = new ArrayList<>();
        LayoutInfo dLayout = new LayoutInfo();
        boolean refreshNeeded;
        // Starting at 1 means priority 1 joins viable directly, priority 0 goes to defaults, and
        // negative priorities are dropped. For example, priorities 1, 3, 3, 0 leave the two
        // priority-3 layouts with sequences 1 and 2.
        int currentPriority = 1;

        // Run through each layout and evaluate whether it is active or not.
        // Put active layouts into the viable collection
        for (LayoutInfo current : schedules ) {
            if (includeOverlays != current.overlay) {
                continue;
            }

            refreshNeeded = false;
            // Reset first so that every item skipped below ends up not loaded.
            current.setLoaded(false);

            if (current.regionType.equals("default")) {
                current.defaultLayout = true;
            }
            else if (current.fromLayoutChange) {
                // Layouts added from jobs: check again shortly
                current.defaultLayout = false;
                // This overrides any time derived from earlier items in the same pass.
                nextCheckTime = org.joda.time.LocalDateTime.now().plusSeconds(10);
            }
            else {
                current.defaultLayout = false;

                // Check if we are on the correct date
                if (!(now.isAfter(current.startTime)
                        && now.isBefore(current.endTime))) {
                    // Not active now: if it starts later, check again at its start
                    current.enabled = false;

                    if (now.isBefore(current.startTime)) {
                        if (nextCheckTime == null || nextCheckTime.isAfter(current.startTime)) {
                            nextCheckTime = current.startTime;
                        }
                    }

                    continue;
                }

                // Active now: check again when it ends
                current.enabled = true;

                if (nextCheckTime == null || nextCheckTime.isAfter(current.endTime)) {
                    nextCheckTime = current.endTime;
                }
            }

            // Validate layout
            if (XmdsSettings.isExpireModifiedLayouts()
                    || current.layoutId != currentLayoutId) {
                if (!FileManager.getInstance(getAppContext()).isFileAvailable(getAppContext(), current.fileName)) {
                    continue;
                }
            } else {
                // The current layout is in the main window so should always be valid.
                TaskExecutor.submitLog(new LogWriter(getAppContext(), LogWriter.TYPE_AUDIT, logTag, "Skipping validity check on current layout: " + currentLayoutId));
                refreshNeeded = true;
            }

            // Validate the dependants for this layout.
            if (!refreshNeeded) {
                // From here on, refreshNeeded means the layout is valid.
                refreshNeeded = true;
                if (current.mediaIds != null) {
                    for (String media : current.mediaIds) {
                        if (!FileManager.getInstance(getAppContext()).isFileAvailable(getAppContext(), media)) {
                            TaskExecutor.submitLog(new LogWriter(getAppContext(), LogWriter.TYPE_AUDIT, logTag, "Invalid Dependent for " + current.regionType + "-" + current.getKey() + ". Dependent = " + media));

                            refreshNeeded = false;
                            break;
                        }
                    }
                }
            }

            // Not a valid layout
            if (!refreshNeeded) {
                continue;
            }

            // Find the default
            if (current.defaultLayout) {
                // If several defaults are valid, the last one in the list wins.
                dLayout = current;
            } else if (current.fromLayoutChange) {
                // Find the overlay layouts
                current.sequence = overlays.size() + 1;
                overlays.add(current);
            } else if (current.zIndex > currentPriority) {
                // Keep only the highest priority layouts; priority 0 layouts are the fallback
                viable.clear();
                currentPriority = current.zIndex;
                current.sequence = viable.size() + 1;
                viable.add(current);
            } else if (current.zIndex == currentPriority) {
                current.sequence = viable.size() + 1;
                viable.add(current);
            } else if (current.zIndex == 0) {
                current.sequence = defaults.size() + 1;
                defaults.add(current);
            } else {
                continue;
            }

            // If we have reached here, the layout was valid so set the loaded flag.
            current.setLoaded(true);
        }

        // We are done looping
        // Handle the result, and exit
        if (!includeOverlays
                && dLayout.regionType == null) {
            // No default layout found, use the splash
            dLayout = LayoutInfo.createSplash();
        }

        // Compared with equals, so DefaultLayoutEvent is posted only when the default layout
        // changes.
        if (!includeOverlays
                && (currentItem == null
                        || !currentItem.equals(dLayout))) {
            currentItem = dLayout;

            // Post event
            de.greenrobot.event.EventBus.getDefault().post(new DefaultLayoutEvent(currentItem));
        }

        if (overlays.size() > 0) {
            return overlays;
        } else if (viable.size() > 0) {
            return viable;
        } else {
            if (!includeOverlays
                    && defaults.size() == 0) {
                // Falls back to the default, or to the splash if there is none, so the template
                // pass always yields something to play.
                defaults.add(dLayout);
            }
            return defaults;
        }
    }

    /**
     * Checks that the sizes match and that each item of items2 is in items1. With duplicates, [A,
     * B] compared against [A, A] counts as the same.
     */
    private boolean sameItems(ArrayList<LayoutInfo> items1, ArrayList<LayoutInfo> items2) {
        boolean result = true;

        // Check the length first
        if (items1.size() != items2.size()) {
            result = false;
        }
        else {
            for (LayoutInfo item2 : items2) {
                // Check for the item
                if (items1.contains(item2)) {
                    continue;
                }

                result = false;
                break;
            }
        }

        return result;
    }

    private Context getAppContext() {
        return this.context.getApplicationContext();
    }
}
