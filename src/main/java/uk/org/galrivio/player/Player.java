/*
 * Runs the full-screen player screen: it loads settings, keeps the screen on, starts the display
 * manager and background schedules, and sends options-menu choices to other screens behind an
 * optional password. onCreate prepares the wake lock, settings and the
 * DisplayManager/InfoScreenStatus pair. onStart schedules the refresh task, heartbeat and XMDS
 * service, then opens the CMS connect wizard if no server address is saved, or starts the XMDS
 * service and the display. onResume and onPause pair the wake lock, the Xibo active flag and the
 * refresh post, and onStop stops the display manager. Protected menu items open
 * PasswordDialogFragment with the item id as request code, and onDialogPositiveClick opens the
 * matching screen once the password matches.
 */
package uk.org.galrivio.player;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.common.base.Strings;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsSettings;

public class Player extends Activity implements NoticeDialogListener{

    private final String tag = "Player";

    /**
     * The refresh interval in milliseconds
     */
    int refreshIntervalMs = 1000;

    /**
     * Partial wake lock created in onCreate, acquired in onResume and released in onPause.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Counts low-memory callbacks between memory reports; see onTrimMemory.
     */
    private int memoryAlertCount = 0;

    // Handle repetitive tasks on UI Thread.
    Handler handler = new Handler();

    /**
     * Built from displayManager, so it is created after it in onCreate.
     */
    protected InfoScreenStatus contentManager;

    protected DisplayManager displayManager;

    /**
     * Read on each touch down; when non-zero the touch calls setSystemUiHidden(true).
     */
    int systemUiFlags = 0;
    boolean uiHidden = false;

    /**
     * The periodic refresh task
     */
    Runnable refreshRunnable = new PlayerStartTask(this);

    /**
     * The window feature request comes before setContentView, since Android rejects feature
     * requests once content is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Overlay the ActionBar on the content
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(LayoutIds.main);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running, not the screen; the screen is kept on by the
        // window flag below.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Player:run");

        // Keep screen on and make fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Listen for systemUi changes (i.e. action bar).
        View layout = findViewById(ViewIds.main_layout);
        // System UI visibility changes, such as the navigation bar reappearing, are reported to
        // ActionBarVisibilityListener.
        layout.setOnSystemUiVisibilityChangeListener(new ActionBarVisibilityListener(this));

        // Load preferences.
        PreferenceManager.setDefaultValues(this, XmlResourceIds.preferences, false);
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Settings are loaded before the hardware key check below, which reads them.
        XmdsSettings.load(sharedPref, getApplicationContext());


        // With no stored hardware key, the installation id becomes the key, so a first run gets a
        // stable identity.
        if (Strings.isNullOrEmpty(XmdsSettings.getHardwareKey())){
            XmdsSettings.setHardwareKey(
                    getApplicationContext(),
                    AppSettings.getInstallationId(getApplicationContext()));
        }

        LicenceServiceReceiver.scheduleLicenceCheck(getApplicationContext(), 60);

        // The display manager is created first because InfoScreenStatus takes it as an argument.
        this.displayManager = new DisplayManager(this);
        this.contentManager = new InfoScreenStatus(getApplicationContext(), displayManager);

        super.onCreate(savedInstanceState);
    }

    /**
     * On a touch down in intent mode the action bar broadcast is sent and the method returns
     * early, skipping the system UI step; if the broadcast throws, the error is logged and the
     * system UI step still runs. Every event is still passed on to the activity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Send action bar intent on the first touch event.
            if (XmdsSettings.getActionBarMode() == XmdsSettings.ACTION_BAR_MODE_INTENT && XmdsSettings.isActionBarIntentEnabled()) {
                try {
                    sendBroadcast(XmdsSettings.getActionBarIntent());
                    return super.dispatchTouchEvent(ev);
                } catch (Exception e) {
                    TaskExecutor.submitLog(
                            new LogWriter(getApplicationContext(),LogWriter.TYPE_ERROR,
                                    "onSystemUiVisibilityChange",
                                    "Unable to dispatch action bar intent. E = " + e.getMessage())
                    );
                }
            }
            if (systemUiFlags != 0) {
                setSystemUiHidden(true);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Lifecycle onStart
     * @see Activity#onStart()
     */
    @Override
    protected void onStart() {

        // Setup timer thread.
        this.refreshIntervalMs = XmdsSettings.getActionBarDisplayDuration() * 1000;
        // The interval comes from settings seconds, e.g. 30 becomes 30000 ms. onResume replaces
        // this post with its own, so one refresh runs at a time.
        handler.postDelayed(refreshRunnable, refreshIntervalMs);

        // Heartbeat and XMDS alarms are scheduled on every start, before the server address check.
        HeartBeatReceiver.scheduleNextHeartBeat(getApplicationContext());

        XmdsServiceReceiver.scheduleXmdsService(getApplicationContext());

        applyOrientation();

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        // An empty string is the default, so a missing address is handled the same as a blank one.
        String address = preferences.getString("serverAddress","");

        // Without a server address the player cannot fetch content, so the CMS connect wizard is
        // opened instead of starting the display.
        if(address.isEmpty()) {
            this.startActivity(new Intent(this,CmsConnectActivity.class));
        } else {
            // Set activity start time.
            TaskExecutor.submitLog(
                    new LogWriter(
                        getApplicationContext(), LogWriter.TYPE_AUDIT, "onStart",
                        "Application started at "+ org.joda.time.DateTime.now())
                );

            Intent xmdsService = new Intent(getApplicationContext(), XmdsService.class);
            getApplicationContext().startService(xmdsService);


            try {
                // The storage check comes before displayManager.start; if either throws, the
                // display is not started and the error is logged.
                FileManager.isStorageWritable(getApplicationContext());
                this.displayManager.start();
            } catch (Exception e) {
                TaskExecutor.submitLog(
                        new LogWriter(
                            getApplicationContext(), "Player", "Unable to start display manager: "
                            + e.getMessage())
                );
            }
        }
        // super.onStart runs last, after the alarms and services have been set up.
        super.onStart();
    }

    /**
     * Reconfigure the screen orientation requested based on app settings.
     */
    private void applyOrientation() {
        // Set preference
        switch(XmdsSettings.getOrientation()) {
            // Only the four fixed orientations are passed through; any other value falls to the
            // default and gives landscape.
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;

            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Releasing a wake lock that is not held throws, so release happens only when the lock is
        // held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        Xibo.setActive(false);
        // Removes the pending refresh so it does not run while the activity is paused.
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    /**
     * lifecycle onResume()
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {

        // Hold the wake lock
        wakeLock.acquire();

        Xibo.setActive(true);

        // Clears any post left by onStart before posting again, so only one refresh is pending at
        // a time.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, refreshIntervalMs);

        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            // Errors from stopping are logged rather than thrown, so super.onStop always runs.
            this.displayManager.stop();
        } catch (Exception e) {
            TaskExecutor.submitLog(
                    new LogWriter(getApplicationContext(),"Player",
                    "Error stopping Display Manager")
            );
        }
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {

        // Only the running-state trim levels are counted; background and UI-hidden levels are
        // ignored.
        if (
            level == TRIM_MEMORY_RUNNING_MODERATE ||
            level == TRIM_MEMORY_RUNNING_CRITICAL ||
            level == TRIM_MEMORY_RUNNING_LOW
            ) {
            memoryAlertCount++;

            // Logs once every eleven alerts: calls 1 to 10 only count, the 11th builds a memory
            // report, logs it and resets the count to 0.
            if (this.memoryAlertCount > 10) {
                MemoryReport memory = MemoryReport.getFullReport(getApplicationContext());

                TaskExecutor.submitLog(
                        new LogWriter(getApplicationContext(), "Memory Alert", this.memoryAlertCount + " Memory Notifications. "
                                + "Current level=" + level + " at Total:" + memory.maxMemoryMb + ". Used: "
                                + memory.totalMemoryMb + ". Device Total: " + memory.totalMemoryMb + ". Device Free: "
                                + memory.availMemoryMb)
                );

                memoryAlertCount = 0;
            }
        }
    }

    // Menu functions

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(MenuIds.options_menu, menu);
        return true;
    }

    /**
     * Handle a selection from the options menu.
     * @param item the selected item
     * @return true when the selection was handled here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by id in a chain; an unmatched id goes to the superclass handler.
        int id = item.getItemId();

        if (id == ViewIds.settings) {
            // Launch settings activity
            if (XmdsSettings.getSettingsPassword().isEmpty()) {
                startActivity(new Intent(getApplicationContext(),SettingsActivity.class));
            } else {
                // The menu item id is stored as the request code so onDialogPositiveClick knows
                // which screen to open after the password.
                DialogFragment dialog = new PasswordDialogFragment();
                ((PasswordDialogFragment) dialog).setRequestCode(id);
                dialog.show(getFragmentManager(),"SettingsPasswordDialog");
            }
            return true;
        } else if (id == ViewIds.connectWizard) {
            // Launch CMS connect activity
            if (XmdsSettings.getSettingsPassword().isEmpty()) {
                startActivity(new Intent(getApplicationContext(),CmsConnectActivity.class));
            } else {
                DialogFragment dialog = new PasswordDialogFragment();
                ((PasswordDialogFragment) dialog).setRequestCode(id);
                dialog.show(getFragmentManager(),"SettingsPasswordDialog");
            }
            return true;
        } else if (id == ViewIds.status) {
            // The status dialog is handed contentManager so it can show the player's current
            // state.
            DialogFragment f = new InfoScreenDialog();
            ((InfoScreenDialog) f).setInfoScreen(this.contentManager);
            f.show(getFragmentManager(),"InfoScreenDialog");
            return true;
        } else if (id == ViewIds.about) {
            DialogFragment f = new AboutDialogFragment();
            f.show(getFragmentManager(),"AboutScreenDialog");
            return true;
        } else if (id == ViewIds.licence_check) {
            if (XmdsSettings.getSettingsPassword().isEmpty()) {
                startActivity(new Intent(getApplicationContext(),LicenceCheckActivity.class));
            } else {
                DialogFragment dialog = new PasswordDialogFragment();
                ((PasswordDialogFragment) dialog).setRequestCode(id);
                dialog.show(getFragmentManager(),"SettingsPasswordDialog");
            }
            return true;
        } else if (id == ViewIds.hide_nav) {
            // Passing false applies the low-profile and hide-navigation flags and hides the action
            // bar.
            setSystemUiHidden(false);
            return true;
        } else if (id == ViewIds.system_menu) {
            if (XmdsSettings.getSettingsPassword().isEmpty()) {
                // Opens the device's own settings screen through its intent action; request code 0
                // is not checked anywhere in this class.
                startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
            } else {
                DialogFragment dialog = new PasswordDialogFragment();
                ((PasswordDialogFragment) dialog).setRequestCode(id);
                dialog.show(getFragmentManager(),"SettingsPasswordDialog");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * false sets low-profile plus hide-navigation and hides the action bar; true sets the flags to
     * 0, which makes the system UI visible again.
     */
    void setSystemUiHidden(boolean hidden) {
        int flags = 0;
        if (hidden == false) {
            flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String password) {
        // A wrong password does nothing, and the dialog is simply closed.
        if (password.equals(XmdsSettings.getSettingsPassword())) {
            int requestCode = ((PasswordDialogFragment) dialog).getRequestCode();

            // Each request code maps to the same screen its menu item opens when no password is
            // set.
            if (requestCode == ViewIds.settings) {
                // Take user to the preferences activity.
                startActivity(new Intent(this,SettingsActivity.class));
            } else if (requestCode == ViewIds.licence_check) {
                startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
            } else if (requestCode == ViewIds.connectWizard) {
                // Take user to CMS connectivity processes.
                startActivity(new Intent(getApplicationContext(),CmsConnectActivity.class));
            } else if (requestCode == ViewIds.system_menu) {
                startActivityForResult(new Intent("android.settings.SETTINGS"),0);
            }
        }
    }

    /**
     * Cancelling the password dialog needs no action.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }
}
