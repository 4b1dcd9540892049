package uk.org.galrivio.media;

import eu.chainfire.libsuperuser.Shell;

class ShellCommandRunner implements Runnable {
    final ShellCommandMedia media;

    ShellCommandRunner(ShellCommandMedia commandMedia) {
        media = commandMedia;
    }

    @Override
    public void run() {
        // Run this command
        if (media.isSystemUid) {
            // Run the command directly (running with the system uid)
            Shell.SH.run(media.command);
        } else {
            // Run the command by asking for root
            Shell.SU.run(media.command);
        }
    }
}
