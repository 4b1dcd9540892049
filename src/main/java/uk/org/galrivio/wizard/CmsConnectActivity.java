package uk.org.galrivio.wizard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import uk.org.galrivio.player.LayoutIds;
import uk.org.galrivio.player.StringResourceIds;
import uk.org.galrivio.player.ViewIds;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * CMS connection page
 */
public class CmsConnectActivity extends Activity {
    // Progress view
    View progressView;
    // All the main content
    View formView;
    // CMS address field
    EditText urlField;
    // Secret key field
    EditText keyField;
    // Error message - showing status
    TextView errorText;
    // Success message
    View successView;

    // The running connection task
    CmsConnectTask connectTask = null;

    /**
     * Both runnables are posted later through a Handler. Creating them here ties them to this
     * activity.
     */
    Runnable finishRunnable = new CmsFinishRunnable(this);

    Runnable licenceRunnable = new CmsLicenceStartRunnable(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_cms_connect);

        // Get the elements on the page
        errorText = (TextView) findViewById(ViewIds.wizard_cms_connect_error);
        urlField = (EditText) findViewById(ViewIds.wizard_cms_url);
        keyField = (EditText) findViewById(ViewIds.wizard_server_key);

        // Finishing an edit in the key field also starts a connection.
        keyField.setOnEditorActionListener(new CmsEditorActionListener(this));

        CheckBox showKeyCheckBox = (CheckBox) findViewById(ViewIds.showKeyCheckBox);
        showKeyCheckBox.setOnCheckedChangeListener(new ShowKeyCheckListener(this));

        // Show current values
        urlField.setText(XmdsSettings.getServerAddress());
        keyField.setText(XmdsSettings.getServerKey());

        // Puts the caret after the prefilled text in both fields.
        Editable etext = urlField.getText();
        Selection.setSelection(etext, etext.length());
        etext = keyField.getText();
        Selection.setSelection(etext, etext.length());

        // Set up the button listener
        Button button = (Button) findViewById(ViewIds.wizard_cms_connect_button);
        button.setOnClickListener(new CmsConnectClickListener(this));

        // Skip button
        button = (Button) findViewById(ViewIds.wizard_cms_skip_button);
        button.setOnClickListener(new CmsSkipClickListener(this));

        // Set up some of the elements
        formView = findViewById(ViewIds.cms_connect_form);
        successView = findViewById(ViewIds.wizard_cms_success_message);
        progressView = findViewById(ViewIds.login_progress);
    }

    /**
     * Attempts to connect to the CMS with the details in the form.
     * If fields are missing, the errors are presented and no actual
     * connection attempt is made.
     */
    public void attemptConnect() {
        // Only one connect task runs at a time. connectTask is cleared again in the task's
        // showResult and onCancelled.
        if (connectTask != null) {
            return;
        }

        // Reset errors.
        urlField.setError(null);
        keyField.setError(null);
        errorText.setText("");

        // Store values at the time of the login attempt.
        String serverAddress = urlField.getText().toString();
        String serverKey = keyField.getText().toString();

        // The key is checked before the address, so when both are empty the focus lands on the
        // address field.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid serverkey.

        if (Strings.isNullOrEmpty(serverKey)) {
            keyField.setError(getString(StringResourceIds.wizard_error_field_required));
            focusView = keyField;
            cancel = true;
        }

        // Check for a valid server address.

        if (Strings.isNullOrEmpty(serverAddress)) {
            urlField.setError(getString(StringResourceIds.wizard_error_field_required));
            focusView = urlField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt a login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user connection attempt.
            showProgress(true, false);
            // The task holds this activity and reports back through showResult on the UI thread.
            connectTask = new CmsConnectTask(this, serverAddress, serverKey);
            connectTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show, final boolean showSuccess) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
            // The form is hidden while progress or success is shown, and visible only when both
            // are false.
            int hideForm = 0;
            if (showSuccess) {
                hideForm = View.GONE;
            } else if (show) {
                hideForm = View.GONE;
            } else {
                hideForm = View.VISIBLE;
            }

            int showProgress = 0;
            if (show) {
                showProgress = View.VISIBLE;
            } else {
                showProgress = View.GONE;
            }

            // Alpha is animated now. Each listener sets the matching visibility only when its fade
            // ends.
            formView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new CmsFormAnimatorListener(this, hideForm));

            successView.animate().setDuration(shortAnimTime)
                    .alpha(showSuccess ? 1 : 0)
                    .setListener(new CmsSuccessAnimatorListener(this, showSuccess));

            // Made visible before its fade so the fade in can be seen. Hiding waits for the
            // listener.
            progressView.setVisibility(showProgress);
            progressView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new CmsProgressAnimatorListener(this, showProgress));

        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.

            int showProgress = 0;
            // Below HONEYCOMB_MR2 the same visibility rules apply at once, without fading.
            if (show) {
                showProgress = View.VISIBLE;
            } else {
                showProgress = View.GONE;
            }
            progressView.setVisibility(showProgress);

            int successVisibility = 0;
            if (showSuccess) {
                successVisibility = View.VISIBLE;
            } else {
                successVisibility = View.GONE;
            }
            successView.setVisibility(successVisibility);

            int hideForm = 0;
            if (showSuccess) {
                hideForm = View.GONE;
            } else if (show) {
                hideForm = View.GONE;
            } else {
                hideForm = View.VISIBLE;
            }
            formView.setVisibility(hideForm);
        }
    }
}
