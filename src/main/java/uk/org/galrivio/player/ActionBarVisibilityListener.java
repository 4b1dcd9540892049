/*
 * Mirrors system UI visibility changes onto the player's action bar. Each callback stores the new
 * flags on the shared Player, then shows the bar only when the flags are 0. When the XmdsSettings
 * action bar mode is hide or auto and the player's uiHidden field is set, the bar stays hidden.
 */
package uk.org.galrivio.player;

import android.app.ActionBar;
import android.view.View;
import uk.org.galrivio.xmds.XmdsSettings;

class ActionBarVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final Player player;

    ActionBarVisibilityListener(Player player) {
        this.player = player;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Stored before the null check, so the flags are kept even when there is no action bar.
        player.systemUiFlags = visibility;

        // Should we show or hide the action bar
        ActionBar actionBar = player.getActionBar();

        if (actionBar != null) {
            if (XmdsSettings.getActionBarMode() == XmdsSettings.MODE_SHOW) {
                if (visibility == 0)
                    actionBar.show();
                else
                    actionBar.hide();
            } else if (XmdsSettings.getActionBarMode() == XmdsSettings.MODE_HIDE || XmdsSettings.getActionBarMode() == XmdsSettings.MODE_AUTO) {
                // Here uiHidden wins over the flags: visibility 0 with uiHidden true still hides
                // the bar.
                if (player.uiHidden) {
                    actionBar.hide();
                } else {
                    if (visibility == 0)
                        actionBar.show();
                    else
                        actionBar.hide();
                }
            } else {
                if (visibility == 0)
                    actionBar.show();
                else
                    actionBar.hide();
            }
        }
    }
}
