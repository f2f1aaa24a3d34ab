/*
 * Runs the sign-in screen in front of the core service. onCreate reads a deauthentication reason
 * from the launch intent and may show an alert, or finish before the layout is loaded. onResume
 * shows the busy overlay, registers the service listeners and asks for the service state. State
 * events fill in the stored user, show or hide the overlay, and once logged in save the
 * remember-password choice and open the main screen. During login, the device list decides the
 * number to use: with one number it logs in directly, with none it opens number acquisition, and
 * with several it shows a chooser. All sign-in paths share uToken and pass it to changeUser before
 * login.
 */
package com.mellera.z4mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.utility.Configuration;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnAuthenticationEvent;
import com.cyveza.libzfive.service.events.OnDevicesEvent;
import com.cyveza.libzfive.service.events.OnServiceEvent;
import com.cyveza.libzfive.service.events.OnStateEvent;

import java.util.ArrayList;

public class AuthActivity extends CoreActivity {
    // XML view attributes.
    private RelativeLayout rlBusyOverlay;
    private EditText etUsername;
    private EditText etPassword;
    private TextView tvVersion;
    private CheckBox cbRememberPassword;

    // State variables.
    private boolean isReady = true;
    /**
     * Starts as an empty token in onCreate; doSignIn replaces it only when both fields hold text,
     * device selection sets its phone number, and onResume clears that number.
     */
    private UserToken uToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.uToken = new UserToken("", "");

        // Check to see if we are deauthenticated.
        int deauthInt = this.getIntent().getIntExtra("deauth_reason", -1);

        // The default of -1 fails the lower bound, so a normal launch converts no reason; with,
        // say, four enum values, only 1 to 3 are converted.
        if (deauthInt < OnStateEvent.DeauthEvent.values().length && deauthInt > 0) {
            // Convert it to the precise event.
            OnStateEvent.DeauthEvent deauthEvent = OnStateEvent.DeauthEvent.values()[deauthInt];

            if (deauthEvent != null) {
                Log.w("AuthLog", deauthEvent.toString());

                switch (deauthEvent) {
                    case DEAUTH_MELLERA_FAILED:
                        showAlert("Alert", "Could not log in with this account. Are you sure that you are using a valid Z5 number?");

                        // The logged-out flag later stops currentState from refilling the
                        // password, unless saving the password is turned on.
                        Configuration.setLoggedOut(true);

                        break;
                    case DEAUTH_MELLERA_SEIZED:
                        showAlert("Alert", "Your account has been logged in from another location.");

                        Configuration.setLoggedOut(true);

                        break;
                    case DEAUTH_NETWORK_FAILURE:
                        // Do not load the view.
                        this.finish();
                        // Returning before setContentView leaves every view field null; onResume
                        // checks etUsername for null to detect this case.
                        return;
                    default:
                        break;
                }
            }
        }

        setContentView(R.layout.activity_auth);

        this.rlBusyOverlay = (RelativeLayout) findViewById(R.id.rlBusyOverlay);
        this.etUsername = (EditText) findViewById(R.id.etUsername);
        this.etPassword = (EditText) findViewById(R.id.etPassword);
        this.tvVersion = (TextView) findViewById(R.id.tvVersion);
        this.cbRememberPassword = (CheckBox) findViewById(R.id.cbRemPasswd);

        // The overlay consumes every touch while visible, so the fields and buttons beneath it
        // cannot be used during a pending operation.
        this.rlBusyOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Absorb all touches to prevent the user from interacting.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reached only when onCreate finished early without a layout; only the state listener is
        // registered, because the other handlers touch views.
        if (this.etUsername == null) {
            ZCoreManager.addEventListener(this, this.toString(), this.onStateEvent);
            ZCoreManager.requestState();
            return;
        }

        if (this.rlBusyOverlay != null) {
            // The overlay stays up until currentState reports a ready service that is neither
            // logging in nor logged in.
            this.showPending();
        } else {
            // Without the busy overlay the view is not usable, so skip the setup.
            return;
        }

        // Registered on every resume; onPause removes all of this activity's listeners at once.
        ZCoreManager.addEventListener(this, this.toString(), this.onStateEvent, this.onDevicesEvent,
                this.onServiceEvent, this.onAuthenticationEvent);

        // Ask the service for its current state.
        ZCoreManager.requestState();

        try {
            // Determine the version of this application.
            PackageManager packageManager = this.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
                this.tvVersion.setText("Version " + packageInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            this.tvVersion.setText("Unknown Version");
            e.printStackTrace();
        }

        // If the text boxes are empty, then restore the last user.
        Spannable etUsernameText = etUsername.getText();
        Spannable etPasswordText = etPassword.getText();

        // The stored user is loaded only when both boxes are empty, so text typed earlier or
        // returned from registration is not overwritten.
        if (etUsernameText != null && etUsernameText.length() == 0
                && etPasswordText != null && etPasswordText.length() == 0) {
            // Request the last stored user from the core service.
            ZCoreManager.loadStoredUser();
        }

        // Any editor action on the password field, such as the keyboard's done key, signs in;
        // returning true consumes the action.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                AuthActivity.this.doSignIn(null);

                return true;
            }
        });

        if (this.uToken != null) {
            // Clears any number chosen in an earlier attempt, so the next login gets its number
            // from the device-list handling again.
            this.uToken.setPhoneNumber(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ZCoreManager.removeAllEventListeners(this);
    }

    public void showPending() {
        if (this.isReady) {
            this.rlBusyOverlay.setVisibility(View.VISIBLE);

            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(200);
            this.rlBusyOverlay.startAnimation(fadeIn);

            this.isReady = false;
        }
    }

    /**
     * The overlay is set to GONE only when the 200 ms fade ends, so the fade stays visible;
     * isReady flips at once, so showPending can run again during the fade.
     */
    public void hidePending() {
        if (!this.isReady) {
            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(200);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    AuthActivity.this.rlBusyOverlay.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            this.rlBusyOverlay.startAnimation(fadeOut);

            this.isReady = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The request code used in onSignupClicked.
            case RegisterActivity.METHOD_ID:
                // On a successful registration, the returned username and password fill the
                // fields, ready for doSignIn.
                if (resultCode == RESULT_OK) {
                    // Populate the info.
                    String username = data.getStringExtra(RegisterActivity.RESULT_USERNAME);
                    String password = data.getStringExtra(RegisterActivity.RESULT_PASSWORD);

                    // Populate the fields.
                    this.etUsername.setText(username);
                    this.etPassword.setText(password);
                }

                break;
        }
    }

    /**
     * Called when the sign-in button is clicked.
     *
     * @param v
     */
    public void doSignIn(View v) {
        if (!this.isOnline()) {
            this.showAlert("Notice", "This application requires an active internet connection.");
        } else {
            // Disable the keyboard.
            InputMethodManager imm = (InputMethodManager) getSystemService(CoreActivity.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard through the password field's window token before the overlay
            // comes up.
            imm.hideSoftInputFromWindow(this.etPassword.getWindowToken(), 0);

            Spannable etUsernameText = etUsername.getText();
            Spannable etPasswordText = etPassword.getText();

            // If either field is empty, uToken is left as it was, so the previous token (empty
            // from onCreate or set by an earlier sign-in) is sent.
            if (etUsernameText != null && etUsernameText.length() != 0
                    && etPasswordText != null && etPasswordText.length() != 0) {
                this.uToken = new UserToken(etUsernameText.toString(), etPasswordText.toString());
            }

            // changeUser must come before login so that login uses this token; the outcome arrives
            // through onStateEvent and onDevicesEvent.
            ZCoreManager.changeUser(this.uToken);
            ZCoreManager.login();
        }
    }

    /**
     * Called when the sign-up button is clicked.
     *
     * @param v
     */
    public void onSignupClicked(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        // The same request code selects the branch in onActivityResult that copies the new
        // credentials.
        startActivityForResult(intent, RegisterActivity.METHOD_ID);
    }

    /**
     * Called when the forgot password link is clicked.
     *
     * @param v
     */
    public void onForgotPassword(View v) {
        // Open the page in a web view.
        WebViewActivity.loadWeb(this, "https://www.vrs-provider.example/sites/mobile?url=/my/password_resets/new");
    }

    /**
     * Called when the more information button is pressed.
     *
     * @param v
     */
    public void onMoreInformation(View v) {
        // Open the page in a web view.
        WebViewActivity.loadWeb(this, "https://www.vrs-provider.example/products/softwareapps/z5-Android/FAQ");
    }

    /**
     * Called when the email help button is pressed.
     *
     * @param v
     */
    public void onEmailHelp(View v) {
        // The message/rfc822 type and the chooser let the user pick any installed app that can
        // send email.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                "help@vrs-provider.example"
        });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Question about Z5 Mobile on Android");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    /**
     * Returns true if there is an internet connection.
     *
     * @return
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Any active network counts as online, because only the presence of the info object is
        // tested.
        return netInfo != null;
    }

    public void doSignInGlass(View view) {
        // Signs in with a fixed token and skips the online check and the text fields.
        this.uToken = new UserToken("5550100000", "PASSWORD_PLACEHOLDER");
        ZCoreManager.changeUser(this.uToken);
        ZCoreManager.login();
    }

    // Handle service events.
    OnServiceEvent onServiceEvent = new OnServiceEvent() {
        @Override
        public void onServiceStarted() {
            // When the service starts, the state and devices listeners are registered again and
            // the state is requested anew.
            ZCoreManager.addEventListener(
                    AuthActivity.this,
                    AuthActivity.this.toString(),
                    AuthActivity.this.onStateEvent,
                    AuthActivity.this.onDevicesEvent);

            ZCoreManager.requestState();
        }
    };

    // Handle state events.
    OnStateEvent onStateEvent = new OnStateEvent() {
        @Override
        public void currentState(boolean isLoggedIn, boolean isMelleraLoggedIn, boolean isReady, boolean isLoggingIn, UserToken currentUser, Device myDevice) {
            // If there's a current user token, restore the token.
            if (AuthActivity.this.etUsername != null) {
                Spannable etUsernameText = AuthActivity.this.etUsername.getText();
                Spannable etPasswordText = AuthActivity.this.etPassword.getText();

                if (etUsernameText != null && etUsernameText.length() == 0
                        && etPasswordText != null && etPasswordText.length() == 0
                        && currentUser != null) {
                    AuthActivity.this.etUsername.setText(currentUser.getUsername());

                    // The password is refilled when saving is enabled or the user was not marked
                    // logged out; after a deauthentication alert set logged-out, it is refilled
                    // only when saving is enabled.
                    if (Configuration.getSavePassword() || !Configuration.getLoggedOut()) {
                        AuthActivity.this.etPassword.setText(currentUser.getPassword());
                        AuthActivity.this.cbRememberPassword.setChecked(true);
                    }
                }
            }

            // The overlay hides only for a ready, idle, logged-out service; any other state keeps
            // or brings back the busy overlay.
            if (isReady && !isLoggingIn && !isLoggedIn) {
                AuthActivity.this.hidePending();
            } else {
                AuthActivity.this.showPending();
            }

            if (isLoggedIn) {
                // The remember-password choice is saved only after a successful login, and only if
                // the layout was loaded.
                if (AuthActivity.this.cbRememberPassword != null)
                    Configuration.setSavePassword(AuthActivity.this.cbRememberPassword.isChecked());

                // Clear the stored user.
                ZCoreManager.storeUser(null);

                AuthActivity.this.finish();
                // This screen finishes first and then the main screen is launched from it.
                MainActivity.launch(AuthActivity.this);
            }
        }
    };

    OnDevicesEvent onDevicesEvent = new OnDevicesEvent() {
        @Override
        public void onListReceived(Device[] devices, boolean isLogin) {
            // Device lists delivered outside a login are ignored.
            if (isLogin) {
                // Compose an array for the list dialog.
                final ArrayList<Spanned> phoneList = new ArrayList<Spanned>();
                final ArrayList<String> numberList = new ArrayList<String>();

                for (Device d : devices) {
                    // Only devices for which isZ5Number() is true are offered; phoneList and
                    // numberList are filled together, so one index points to the same device in
                    // both.
                    if (d.isZ5Number()) {
                        Spanned label = Html.fromHtml("<b>" + d.friendlyName
                                + "</b><br/><small>" + d.phoneNumber
                                + "</small>");

                        phoneList.add(label);
                        numberList.add(d.phoneNumber);
                    }
                }

                // With exactly one number, the token takes it and login runs again without asking
                // the user.
                if (numberList.size() == 1) {
                    AuthActivity.this.uToken.setPhoneNumber(numberList.get(0));

                    ZCoreManager.changeUser(AuthActivity.this.uToken);
                    ZCoreManager.login();
                } else {
                    // With no matching number the user is sent to acquire one, and the return
                    // skips building an empty chooser.
                    if (numberList.size() == 0) {
                        // This person needs to capture a number.
                        startActivity(new Intent(AuthActivity.this, AcquireNumberActivity.class));
                        return;
                    }

                    // Throw up an alert dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AuthActivity.this);
                    builder.setTitle("Choose a Number");

                    builder.setItems(phoneList.toArray(new Spanned[phoneList.size()]),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    // Set the phone number.
                                    AuthActivity.this.uToken.setPhoneNumber(numberList.get(item));

                                    // Change the user.
                                    ZCoreManager.changeUser(AuthActivity.this.uToken);
                                    ZCoreManager.login();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    };

    OnAuthenticationEvent onAuthenticationEvent = new OnAuthenticationEvent() {
        @Override
        public void onNoDevicesFound() {
            // Launch the acquire number activity.
            AuthActivity.this.startActivity(new Intent(AuthActivity.this, AcquireNumberActivity.class));
        }
    };
}
