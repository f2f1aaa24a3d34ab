/*
 * Collects sign-up details, submits them through ZCoreManager.createUser and, when the account
 * event reports success, returns the entered username and password as the activity result. Before
 * submitting, the user must tick the terms box, confirm name and address once, and then accept a
 * full-screen disclaimer. The error and account listeners are attached in onResume and detached in
 * onPause, so responses only reach the form while it is in the foreground. Every pause copies the
 * form into the static PersistData holder, and the next resume writes it back, so input outlives a
 * recreated activity in the same process. A rejected attempt that comes with an address rewrites
 * the address fields from it and raises failureCount, which travels with the next attempt and
 * resets whenever an address or promo field is edited.
 */
package com.mellera.z4mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.mellera.z4mobile.R;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Location;
import com.cyveza.libzfive.service.ZCoreService;
import com.cyveza.libzfive.service.events.OnAccountEvent;
import com.cyveza.libzfive.service.events.OnErrorEvent;

public class RegisterActivity extends CoreActivity
{
    public static final int METHOD_ID = 100;

    /**
     * Extra keys under which accountCreated puts the entered username and password into the result
     * intent.
     */
    public static final String RESULT_USERNAME = "res_usn";
    public static final String RESULT_PASSWORD = "res_pwd";

    public boolean acceptedTos = false;
    /**
     * Becomes true once the user confirms the name-and-address prompt; later sign-up taps go
     * straight to the disclaimer. Nothing in this class sets it back to false, so it lasts for the
     * life of this instance.
     */
    public boolean acceptedNotice = false;
    /**
     * Rejections counted by accountNotCreated since the last edit to a watched address or promo
     * field, and passed to createUser on every attempt. Example: two rejections with no edits in
     * between send 2 with the third attempt.
     */
    int failureCount = 0;

    EditText etFirst;
    EditText etLast;
    EditText etUsername;
    EditText etEmail;
    EditText etEmailConfirm;
    EditText etSMSNumber;
    EditText etPassword;
    EditText etPasswordConfirm;
    EditText etAnswer;
    EditText etStreet;
    EditText etStreet2;
    EditText etCity;
    EditText etState;
    EditText etZipcode;
    EditText etPromoCode;
    /**
     * The spinner's selected position, not the question text, is what gets submitted and
     * persisted.
     */
    Spinner sSecQuestion;

    Button bSignup;

    CheckBox cbAgreeSMS;
    CheckBox cbNewsletter;
    CheckBox cbTerms;

    /**
     * Handles only errors for the customer-create call, and only while isRunning; errors for any
     * other method are dropped. The dialog is built inside runOnUiThread because the callback is
     * not assumed to run on the UI thread.
     */
    OnErrorEvent onErrorEvent =  new OnErrorEvent()
    {
        @Override
        public void onError(String method, String[] reasons)
        {
            if(method.equals(ZCoreService.ZDialCall.API_CUSTOMERS_CREATE.toString()) && isRunning)
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // With an empty reasons array the message is just this header line.
                        String fullError = "The following errors occured: \n";
                        for (int i = 0; i < reasons.length; i++)
                        {
                            fullError += reasons[i];
                            // A newline after every entry but the last.
                            if (i < reasons.length - 1)
                            {
                                fullError += "\n";
                            }
                        }
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(RegisterActivity.this);
                        alertBuilder.setMessage(fullError);
                        alertBuilder.setTitle("Warning");
                        alertBuilder.setPositiveButton("Okay", null);
                        alertBuilder.show();
                    }
                });
            }
        }
    };

    /**
     * Outcome of a create request: success closes the screen with the credentials, and failure may
     * correct the address fields.
     */
    OnAccountEvent onAccountEvent = new OnAccountEvent()
    {
        @Override
        public void accountCreated()
        {
            super.accountCreated();
            // Reuses the launching intent as the result, so the caller gets its own extras back
            // together with the two credential extras.
            Intent postIntent = getIntent();
            postIntent.putExtra(RESULT_USERNAME, etUsername.getText().toString());
            postIntent.putExtra(RESULT_PASSWORD, etPassword.getText().toString());
            // setResult must come before finish for the caller to receive RESULT_OK.
            RegisterActivity.this.setResult(RESULT_OK, postIntent);
            finish();
        }

        @Override
        public void accountNotCreated(String reason, String address)
        {
            super.accountNotCreated(reason, address);
            // Counted even when no address comes back.
            failureCount++;
            // Only a non-null address changes the form; this method never displays the reason
            // text.
            if(address!=null)
            {
                // Parsed before the switch to the UI thread; the final local lets the runnable
                // read it.
                final Location l = new Location(address);
                RegisterActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // setText fires the watchers added in onCreate, and those set failureCount
                        // back to 0. A field that already matches l is therefore left alone and
                        // does not trigger that reset.
                        if(!etStreet.getText().toString().equals(l.street[0]))
                        {
                            etStreet.setText(l.street[0]);
                        }
                        if(!etStreet2.getText().toString().equals(l.street[1]))
                        {
                            etStreet2.setText(l.street[1]);
                        }
                        if(!etZipcode.getText().toString().equals(l.zip))
                        {
                            etZipcode.setText(l.zip);
                        }
                        if(!etState.getText().toString().equals(l.state))
                        {
                            etState.setText(l.state);
                        }
                        if(!etCity.getText().toString().equals(l.city))
                        {
                            etCity.setText(l.city);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Pairs with removeAllEventListeners in onPause, so listeners are attached again on every
        // return to the foreground.
        ZCoreManager.addEventListener(this, "EVT_HDLR" + toString(), onErrorEvent, onAccountEvent);

        // On the first open isPopulated is false and the layout defaults stay. Restoring
        // cbAgreeSMS to checked on a fresh instance changes its state, which fires the checked
        // listener and shows the SMS disclosure again.
        if(PersistData.isPopulated)
        {
            etFirst.setText(PersistData.first);
            etLast.setText(PersistData.last);
            etUsername.setText(PersistData.user);
            etEmail.setText(PersistData.email);
            etEmailConfirm.setText(PersistData.emailconfirm);
            etSMSNumber.setText(PersistData.smsNumber);
            cbAgreeSMS.setChecked(PersistData.smsAgree);
            etPassword.setText(PersistData.pass);
            etPasswordConfirm.setText(PersistData.passconfirm);
            etAnswer.setText(PersistData.answer);
            etStreet.setText(PersistData.street);
            etStreet2.setText(PersistData.street2);
            etCity.setText(PersistData.city);
            etState.setText(PersistData.state);
            etZipcode.setText(PersistData.zip);
            etPromoCode.setText(PersistData.promo);
            // spinid is a position in the question array, so it stays meaningful only while that
            // resource keeps its order.
            sSecQuestion.setSelection(PersistData.spinid);
            cbNewsletter.setChecked(PersistData.news);
            cbTerms.setChecked(PersistData.terms);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ZCoreManager.removeAllEventListeners(this);

        // Snapshot of every input, including both password fields, into static storage that
        // outlives this instance.
        PersistData.first = etFirst.getText().toString();
        PersistData.last = etLast.getText().toString();
        PersistData.user = etUsername.getText().toString();
        PersistData.email = etEmail.getText().toString();
        PersistData.emailconfirm = etEmailConfirm.getText().toString();
        PersistData.smsNumber = etSMSNumber.getText().toString();
        PersistData.smsAgree = cbAgreeSMS.isChecked();
        PersistData.pass = etPassword.getText().toString();
        PersistData.passconfirm = etPasswordConfirm.getText().toString();
        PersistData.answer = etAnswer.getText().toString();
        PersistData.street = etStreet.getText().toString();
        PersistData.street2 = etStreet2.getText().toString();
        PersistData.city = etCity.getText().toString();
        PersistData.state = etState.getText().toString();
        PersistData.zip = etZipcode.getText().toString();
        PersistData.promo = etPromoCode.getText().toString();
        PersistData.spinid = sSecQuestion.getSelectedItemPosition();
        PersistData.news = cbNewsletter.isChecked();
        PersistData.terms = cbTerms.isChecked();
        // Set only after all fields are copied; onResume checks it before restoring.
        PersistData.isPopulated = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        // These lookups must follow setContentView, and onResume and onPause rely on every field
        // being set here.
        bSignup = ((Button) findViewById(R.id.bSignup));

        etFirst = ((EditText) findViewById(R.id.etFirstName));
        etLast = ((EditText) findViewById(R.id.etLastName));
        etUsername = ((EditText) findViewById(R.id.etUsername));
        etEmail = ((EditText) findViewById(R.id.etEmail));
        etEmailConfirm = ((EditText) findViewById(R.id.etConfirmEmail));
        etSMSNumber = ((EditText) findViewById(R.id.etSMSNumber));
        cbAgreeSMS = ((CheckBox) findViewById(R.id.cbAgreeSMS));
        etPassword = ((EditText) findViewById(R.id.etPassword));
        etPasswordConfirm = ((EditText) findViewById(R.id.etConfirmPassword));
        etAnswer = ((EditText) findViewById(R.id.etAnswer));
        etStreet = ((EditText) findViewById(R.id.etStreet));
        etStreet2 = ((EditText) findViewById(R.id.etStreet2));
        etCity = ((EditText) findViewById(R.id.etCity));
        etState = ((EditText) findViewById(R.id.etState));
        etZipcode = ((EditText) findViewById(R.id.etZipcode));
        etPromoCode = ((EditText) findViewById(R.id.etPromoCode));
        sSecQuestion = ((Spinner) findViewById(R.id.sSecurityQuestion));
        cbNewsletter = ((CheckBox) findViewById(R.id.cbNewsletter));
        cbTerms = (CheckBox)findViewById(R.id.cbTerms);

        // Checking the box opens the SMS disclosure. Unchecking does nothing here, and choosing
        // Decline in the disclosure unchecks the box again.
        cbAgreeSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    smsVerify();
                }
            }
        });

        // The question list comes from a string-array resource, with separate layouts for the
        // closed spinner and its drop-down rows.
        final ArrayAdapter<CharSequence> secQuestions = ArrayAdapter.createFromResource(this,
                R.array.objects_Account_SecurityQuestions,
                R.layout.__multiline_text);
        secQuestions.setDropDownViewResource(R.layout.__multiline_text_radio);
        sSecQuestion.setAdapter(secQuestions);

        // The gate has three stages: the terms box must be checked, then a one-time confirmation
        // of name and address, then the disclaimer whose first button actually submits.
        bSignup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (cbTerms.isChecked())
                {
                    if (acceptedNotice)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                        // The disclaimer layout carries its own WebView and buttons, and the
                        // builder is given no buttons of its own.
                        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_disclaimer, null);
                        builder.setView(dialogView);
                        ((WebView) dialogView.findViewById(R.id.wvTOS)).loadUrl("file:///android_asset/en_disclaimer.html");
                        final Dialog dialog = builder.create();
                        ((Button) dialogView.findViewById(android.R.id.button1)).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Sends every field as text, checkboxes as 1 or 0, and the current
                                // failureCount. Results are handled by onErrorEvent and
                                // onAccountEvent, not by anything here.
                                ZCoreManager.createUser(etFirst.getText().toString(),
                                        etLast.getText().toString(),
                                        etUsername.getText().toString(),
                                        etPassword.getText().toString(),
                                        etPasswordConfirm.getText().toString(),
                                        etEmail.getText().toString(),
                                        etEmailConfirm.getText().toString(),
                                        etSMSNumber.getText().toString(),
                                        cbAgreeSMS.isChecked() ? 1 : 0,
                                        sSecQuestion.getSelectedItemPosition(),
                                        etAnswer.getText().toString(),
                                        etStreet.getText().toString(),
                                        etStreet2.getText().toString(),
                                        etCity.getText().toString(),
                                        etState.getText().toString(),
                                        etZipcode.getText().toString(),
                                        failureCount,
                                        etPromoCode.getText().toString(),
                                        cbTerms.isChecked() ? 1 : 0,
                                        cbNewsletter.isChecked() ? 1 : 0);
                                dialog.dismiss();
                            }
                        });
                        ((Button) dialogView.findViewById(android.R.id.button2)).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                            }
                        });
                        // requestWindowFeature must be called before show. Setting both dimensions
                        // of the window layout to MATCH_PARENT makes the disclaimer fill the
                        // screen.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        dialog.show();
                    } else {
                        new AlertDialog.Builder(RegisterActivity.this)
                                .setTitle("Confirmation")
                                .setMessage("Yes, I confirm this is my true name and current address.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The flag is set before performClick so the re-entered
                                        // handler takes the disclaimer branch instead of asking
                                        // again.
                                        acceptedNotice = true;
                                        bSignup.performClick();
                                    }
                                })
                                .setNegativeButton("Update", null)
                                .show();
                    }
                } else {
                    // Nothing is submitted until the terms box is checked.
                    new AlertDialog.Builder(RegisterActivity.this)
                            .setTitle("Accept Terms")
                            .setMessage("Please tap the check box asserting your agreement with the terms.")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        });

        // Editing any of these fields sets failureCount back to 0, so a corrected address or a new
        // promo code is sent as a fresh attempt. The name, email and password fields are not
        // watched.
        EditText[] revalidateEverything = new EditText[]
        {
                etStreet,
                etStreet2,
                etCity,
                etState,
                etZipcode,
                etPromoCode
        };

        for(EditText changer : revalidateEverything)
        {
            changer.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // Runs before each change, including programmatic setText calls such as the
                    // restores in onResume and the corrections in accountNotCreated.
                    failureCount = 0;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
    }
    /**
     * Shows the SMS disclosure page from app assets in a dialog. Accept only closes it and leaves
     * the box checked; Decline unchecks the box.
     */
    private void smsVerify()
    {
        View layout = View.inflate(this, R.layout.dialog_sms_disclosure, null);
        WebView webView = (WebView)layout.findViewById(R.id.wvView);
        webView.loadUrl("file:///android_asset/sms_disclosure.html");
        // Links tapped in the disclosure go to an external ACTION_VIEW handler. Returning true
        // stops the WebView from navigating to them itself.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setPositiveButton("Accept", null);
        builder.setNegativeButton("Decline", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                cbAgreeSMS.setChecked(false);
            }
        });
        builder.show();
    }



    /**
     * Static snapshot of the form taken at the last pause, shared by every RegisterActivity in the
     * process. Nothing here clears it, so the values stay after a finished sign-up.
     */
    public static class PersistData
    {
        static boolean isPopulated = false;
        static String first;
        static String last;
        static String user;
        static String email;
        static String emailconfirm;
        static String smsNumber;
        /**
         * Whether the SMS box was checked.
         */
        static boolean smsAgree;
        static String pass;
        static String passconfirm;
        static String answer;
        static String street;
        static String street2;
        static String city;
        static String state;
        static String zip;
        static String promo;
        /**
         * Selected position in the security-question spinner.
         */
        static int spinid;
        /**
         * Newsletter checkbox state.
         */
        static boolean news;
        /**
         * Terms checkbox state.
         */
        static boolean terms;
    }
}
