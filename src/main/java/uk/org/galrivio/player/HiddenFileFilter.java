/*
 * Filename filter that rejects every name starting with a dot, so folder listings leave hidden
 * files out.
 */
package uk.org.galrivio.player;

import java.io.File;
import java.io.FilenameFilter;

class HiddenFileFilter implements FilenameFilter {
    private final SettingsFragment settingsFragment;

    HiddenFileFilter(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return !filename.startsWith(".");
    }
}
