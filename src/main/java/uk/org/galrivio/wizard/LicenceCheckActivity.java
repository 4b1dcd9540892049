package uk.org.galrivio.wizard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.common.base.Strings;

import uk.org.galrivio.player.LayoutIds;
import uk.org.galrivio.player.StringResourceIds;
import uk.org.galrivio.player.ViewIds;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Activity to perform a remote call to check license, or revert to local check
 */
public class LicenceCheckActivity extends Activity {
    /**
     * urlField holds the email address for the licence check and is prefilled from getCmsUrl.
     */
    View progressView;
    // All the main content
    View formView;
    // Email address field
    EditText urlField;

    // Success message
    View successView;

    // The running check task
    LicenceCheckTask checkTask = null;

    /**
     * Posted through a Handler after a successful check.
     */
    Runnable finishRunnable = new LicenceFinishRunnable(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_licence_check);

        // Get the elements on the page
        urlField = (EditText) findViewById(ViewIds.wizard_cms_url);

        // Show current values
        urlField.setText(XmdsSettings.getEmailAddress());

        // A locked URL leaves the field disabled. Otherwise the email-in-CMS section is hidden and
        // the caret moves to the end.
        if (XmdsSettings.isUrlLocked()) {
            // Disable the field
            urlField.setEnabled(false);
        }
        else {
            // Hide the email-in-CMS section
            findViewById(ViewIds.wizard_licence_email_in_cms).setVisibility(View.GONE);

            Editable etext = urlField.getText();
            Selection.setSelection(etext, etext.length());
        }

        // Set up the button listener
        Button button = (Button) findViewById(ViewIds.wizard_licence_button);
        button.setOnClickListener(new LicenceCheckClickListener(this));

        // Skip button
        button = (Button) findViewById(ViewIds.wizard_licence_skip);
        button.setOnClickListener(new LicenceSkipClickListener(this));

        // Set up some of the elements
        formView = findViewById(ViewIds.cms_connect_form);
        successView = findViewById(ViewIds.wizard_licence_success_message);
        progressView = findViewById(ViewIds.login_progress);
    }

    /**
     * Attempts a licence check with the email address in the form.
     * If the field is missing, the error is presented and no actual
     * check is made.
     */
    public void attemptCheck() {
        // Only one check runs at a time. checkTask is cleared in the task's showResult and
        // onCancelled.
        if (checkTask != null) {
            return;
        }

        // Reset errors.
        urlField.setError(null);

        // Store values at the time of the login attempt.
        String emailAddress = urlField.getText().toString();

        // An empty field is the only check. Any other text is passed to the task as it is.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.

        if (Strings.isNullOrEmpty(emailAddress)) {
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
            // The task stores the address in preferences before checking.
            checkTask = new LicenceCheckTask(this, emailAddress);
            checkTask.execute((Void) null);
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

            // Alpha animates now. Each listener applies the visibility when its fade ends.
            formView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new LicenceFormAnimatorListener(this, hideForm));

            successView.animate().setDuration(shortAnimTime)
                    .alpha(showSuccess ? 1 : 0)
                    .setListener(new LicenceSuccessAnimatorListener(this, showSuccess));

            // Made visible first so the fade in shows. Hiding waits for the listener.
            progressView.setVisibility(showProgress);
            progressView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new LicenceProgressAnimatorListener(this, showProgress));

        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.

            int showProgress = 0;
            // Without the animator APIs the same rules apply at once.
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
