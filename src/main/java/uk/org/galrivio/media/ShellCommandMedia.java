/*
 * Prepares and launches a shell command as a media item with no view. markReady checks the
 * system-uid resource flag, requires root through Shell.SU when that flag is false, then either
 * looks up a stored command by commandCode or URL-decodes the linuxCommand option. start runs the
 * stored command through TaskExecutor, or runs the decoded text on a new thread via
 * ShellCommandRunner, which reads command and isSystemUid from this object, so markReady must come
 * first.
 */
package uk.org.galrivio.media;

import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Strings;

import eu.chainfire.libsuperuser.Shell;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.NoSuchElementException;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PreferenceIds;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Runs a shell command, or a stored command, when started.
 */
public class ShellCommandMedia extends Media {
    public final String typeName = "ShellCommand";
    String command = "";
    private Command storedCommand = null;
    boolean isSystemUid = false;
    private Runnable runner;

    public ShellCommandMedia(Player player, FrameLayout layout) {
        super(player, layout);
        // One runner is built per media and reused on every start, with each start spawning a
        // fresh thread.
        this.runner = new ShellCommandRunner(this);
    }

    @Override
    public void markReady() {
        super.markReady();

        // super.markReady set ready to true; clearing it here means only reaching the end of the
        // try block leaves the media ready, so any caught failure leaves it unavailable.
        this.setReady(false);

        try {
            this.isSystemUid = player.getResources().getBoolean(PreferenceIds.is_system_uid);

            if (!this.isSystemUid) {
                // Test for root access at this point
                if (!Shell.SU.available()) {
                    throw new RuntimeException("Root is not available");
                }
            }

            String commandCode = this.options.get("commandCode");

            if (!Strings.isNullOrEmpty(commandCode)) {
                this.storedCommand = XmdsSettings.findCommand(commandCode);
            } else {
                this.command = URLDecoder.decode(this.options.get("linuxCommand"), "UTF-8");
            }

            // Command validated and ready to use
            this.setReady(true);

        } catch (UnsupportedEncodingException e) {
            TaskExecutor.submitLog(new LogWriter(this.player.getApplicationContext(), LogWriter.TYPE_AUDIT, "ShellCommand", "Unable to decode command"));
        } catch (NoSuchElementException e) {
            TaskExecutor.submitLog(new LogWriter(this.player.getApplicationContext(), LogWriter.TYPE_AUDIT, "ShellCommand", "Command not found with code: " + e.getMessage()));
        } catch (RuntimeException e) {
            // This catch must follow the NoSuchElementException one, its subclass, or Java rejects
            // the later catch as unreachable.
            TaskExecutor.submitLog(new LogWriter(this.player.getApplicationContext(), LogWriter.TYPE_AUDIT, "ShellCommand", "Root Access not available for Shell Command"));
        }
    }

    @Override
    public boolean isAvailable() {
        // This is available as long as it is ready.
        return isReady();
    }

    @Override
    public boolean isPlayable() {
        return false;
    }

    @Override
    public void start() {
        if (this.storedCommand != null) {
            // Use the TaskExecutor to run the shell command code
            TaskExecutor.submitCommand(new RunnableCommand(this.player.getApplicationContext(), this.storedCommand));
        } else {
            // Create a thread up to run this action (so that we don't block the UI thread)
            Thread xiboCommand = new Thread(runner, "executeCommand_" + this.mediaId);
            xiboCommand.start();
        }

        // The base start runs after the command is launched and schedules the duration timer, 10
        // seconds when duration is 0, so the item ends whether or not the command has finished.
        super.start();
    }

    @Override
    public View getView() {
        return null;
    }
}
