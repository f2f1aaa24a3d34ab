/*
 * Shows the account profile for editing and sends changes back through ZCoreManager. All fields
 * start disabled; profileFetch fills them, keeps the fetched Profile as the baseline and enables
 * them. Every edit, check or spinner change runs runValidation, which shows Save only while some
 * field differs from the baseline. goSave writes the fields into the baseline Profile, sends it
 * and disables the fields. profileUpdate reports the result and fetches the profile again, which
 * refills and re-enables the fields.
 */
package com.mellera.z4mobile.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CoreActivity;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Profile;
import com.cyveza.libzfive.service.events.OnProfileEvent;

public class ProfileActivity extends CoreActivity implements TextWatcher, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * The last fetched profile. It is the baseline runValidation compares against and the object
     * goSave fills and sends; it is null until the first fetch.
     */
    Profile pProfile;
    EditText etFirstName, etLastName, etEmail, etSMSNumber, etSecurityAnswer, etUsername, etPassword, etConfirm;
    Spinner sSecurityQuestion;
    Button bSave;
    CheckBox cbAgreeSms, cbNewsletter;
    /**
     * Every editable control, so they can be enabled or disabled together and given the change
     * listeners.
     */
    View[] allFields;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_profile);

        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etUsername = (EditText) findViewById(R.id.etUsername);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etSMSNumber = (EditText) findViewById(R.id.etSMSNumber);
        sSecurityQuestion = (Spinner) findViewById(R.id.sSecurityQuestion);
        etSecurityAnswer = (EditText) findViewById(R.id.etSecurityAnswer);
        bSave = (Button) findViewById(R.id.bSave);
        cbAgreeSms = (CheckBox) findViewById(R.id.cbAgreeSMS);
        cbNewsletter = (CheckBox) findViewById(R.id.cbNewsletter);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etConfirm = (EditText) findViewById(R.id.etConfirm);
        // Save stays hidden until runValidation finds a change.
        bSave.setVisibility(View.GONE);

        allFields = new View[]{etFirstName, etLastName, etUsername, etEmail, etSMSNumber, etSecurityAnswer, etPassword, etConfirm, sSecurityQuestion, cbNewsletter, cbAgreeSms};

        // The spinner follows the order of the string array, which the code maps to
        // security_question_id as position plus one.
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.objects_Account_SecurityQuestions, R.layout.__multiline_text);
        arrayAdapter.setDropDownViewResource(R.layout.__multiline_text_radio);
        sSecurityQuestion.setAdapter(arrayAdapter);

        for (View v : allFields) {
            // Disabled until the first profileFetch, so nothing can be edited before a baseline
            // exists.
            v.setEnabled(false);

            if (v instanceof EditText) {
                ((EditText) v).addTextChangedListener(this);
            } else if (v instanceof CheckBox) {
                ((CheckBox) v).setOnCheckedChangeListener(this);
            } else if (v instanceof Spinner) {
                ((Spinner) v).setOnItemSelectedListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ZCoreManager.addEventListener(this, toString(), profileEvent);
        ZCoreManager.requestProfile();
    }

    @Override
    public void onPause() {
        // Removes every listener registered for this activity, including profileEvent.
        ZCoreManager.removeAllEventListeners(this);
        super.onPause();
    }

    public void goSave(View view) {
        pProfile.first_name = etFirstName.getText().toString();
        pProfile.last_name = etLastName.getText().toString();
        pProfile.username = etUsername.getText().toString();
        pProfile.email = etEmail.getText().toString();
        pProfile.sms_number = etSMSNumber.getText().toString();
        // ArrayAdapter item ids equal positions, so the question id is position plus one: the
        // third entry, at position 2, is sent as 3. updateData does the reverse.
        pProfile.security_question_id = (int) sSecurityQuestion.getSelectedItemId() + 1;
        pProfile.security_answer_value = etSecurityAnswer.getText().toString();
        pProfile.password = etPassword.getText().toString();
        pProfile.password_confirmation = etConfirm.getText().toString();
        pProfile.wants_newsletter = cbNewsletter.isChecked();
        pProfile.sms_enabled = cbAgreeSms.isChecked();

        ZCoreManager.updateProfile(pProfile);
        // The fields stay disabled until profileFetch runs again; profileUpdate requests that
        // fetch.
        bSave.setVisibility(View.GONE);

        for (View v : allFields) {
            v.setEnabled(false);
        }
    }

    private OnProfileEvent profileEvent = new OnProfileEvent() {
        @Override
        public void profileFetch(Profile profile) {
            // Filling the fields fires the change listeners, which compare against the previous
            // profile (or none on the first fetch), so the fields are checked again against the
            // new one.
            updateData(profile);
            pProfile = profile;
            runValidation();

            for (View view : allFields) {
                view.setEnabled(true);
            }
        }

        @Override
        public void profileUpdate(boolean success, String[] reasons) {
            if (success) {
                Toast.makeText(ProfileActivity.this, "Profile successfully updated.", Toast.LENGTH_LONG).show();

                // Read the new password before the field is cleared.
                String password = etPassword.getText().toString();
                etPassword.setText("");
                etConfirm.setText("");

                ZCoreManager.updateUsernameAndPassword(etUsername.getText().toString(), password);
            } else {
                // Only the first reason is shown; a failure may bring none.
                Toast.makeText(ProfileActivity.this, "Profile failed to update: " + (reasons.length > 0 ? reasons[0] : ""), Toast.LENGTH_LONG).show();
            }

            // Refetching after either outcome resets the baseline and the fields to the stored
            // profile and enables the fields again.
            ZCoreManager.requestProfile();
        }
    };

    public void updateData(Profile profile) {
        etFirstName.setText(profile.first_name);
        etLastName.setText(profile.last_name);
        etEmail.setText(profile.email);
        etUsername.setText(profile.username);
        etSMSNumber.setText(profile.sms_number);
        etSecurityAnswer.setText(profile.security_answer_value);
        // Reverses goSave's mapping: question id 3 selects position 2.
        sSecurityQuestion.setSelection(profile.security_question_id - 1);
        cbAgreeSms.setChecked(profile.sms_enabled);
        cbNewsletter.setChecked(profile.wants_newsletter);

        // Replaces the shared listener set in onCreate. It is attached after setChecked above, so
        // loading a profile with SMS on does not open the disclosure; only a later check does.
        cbAgreeSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Declining in the disclosure unchecks the box, which comes back here with false
                // and only revalidates.
                if (isChecked) smsVerify();
                runValidation();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Only the finished edit matters; the other two TextWatcher callbacks do nothing.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        runValidation();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        runValidation();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        runValidation();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        runValidation();
    }

    /**
     * Without a baseline nothing counts as changed, so Save stays hidden before the first fetch.
     */
    private void runValidation() {
        boolean isChanged = false;

        if (pProfile != null) {
            // Any single difference shows Save, and editing a field back to its fetched value
            // hides Save again. The password fields are also compared with the fetched password
            // values.
            isChanged =
                !pProfile.first_name.equals(etFirstName.getText().toString()) ||
                !pProfile.last_name.equals(etLastName.getText().toString()) ||
                !pProfile.username.equals(etUsername.getText().toString()) ||
                !pProfile.email.equals(etEmail.getText().toString()) ||
                !pProfile.sms_number.equals(etSMSNumber.getText().toString()) ||
                pProfile.security_question_id != ((int) sSecurityQuestion.getSelectedItemId() + 1) ||
                !pProfile.security_answer_value.equals(etSecurityAnswer.getText().toString()) ||
                !pProfile.password.equals(etPassword.getText().toString()) ||
                !pProfile.password_confirmation.equals(etConfirm.getText().toString()) ||
                pProfile.sms_enabled != cbAgreeSms.isChecked() ||
                pProfile.wants_newsletter != cbNewsletter.isChecked();
        }

        bSave.setVisibility(isChanged ? View.VISIBLE : View.GONE);
    }

    private void smsVerify() {
        View layout = View.inflate(this, R.layout.dialog_sms_disclosure, null);
        WebView webView = (WebView) layout.findViewById(R.id.wvView);
        // The disclosure text comes from the app's bundled assets.
        webView.loadUrl("file:///android_asset/sms_disclosure.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // Accept only closes the dialog and leaves the box checked.
        builder.setPositiveButton("Accept", null);
        builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cbAgreeSms.setChecked(false);
            }
        });
        builder.show();
    }
}
