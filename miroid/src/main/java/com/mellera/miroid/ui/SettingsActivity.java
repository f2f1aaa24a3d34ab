/*
 * Builds the settings screen from the R.xml.settings layout and fills each list with labels and
 * keys in onCreate. Current values come from the application object and its core JSON settings,
 * not from the stored preference. Entries that configuration or hardware does not support are
 * taken off the screen. Every user change goes to onPreferenceChange, which updates the summary
 * and pushes the new choice back through the application, mostly as a one-key JSON object to
 * saveCoreSettings. The activity registers itself with the application from onStart until
 * onDestroy and tracks whether it is in the foreground.
 */
package com.mellera.miroid.ui;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the change listener for every preference it wires up, so onPreferenceChange tells them
 * apart by comparing references against the fields below.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    private final String TAG = "Miroid.SettingsActivity";

    /**
     * Assigned in onCreate; every other method that uses it relies on onCreate having run first.
     */
    private MiroidApplication app_;

    /**
     * True from onStart or onResume until onPause or onStop; read through isForeground by whoever
     * obtains this activity from the application.
     */
    private boolean isForeground_;
    /**
     * Created on the first About selection, reused on later ones and dismissed in onDestroy.
     */
    private Dialog aboutDialog_;

    // General Category
    private CheckBoxPreference autologinCheckboxPreference_;
    private ListPreference dialstringDefaultPreference_;
    private ListPreference micOnCallPreference_;
    private ListPreference mediaEncryptionPreference_;
    private CheckBoxPreference vibratorRingCheckboxPreference_;
    private CheckBoxPreference flasherRingCheckboxPreference_;
    private CheckBoxPreference audioRingCheckboxPreference_;

    // Presence Category
    private CheckBoxPreference groupByStatusCheckboxPreference_;
    /**
     * Assigned only when presence is enabled and otherwise stay null; a null field simply never
     * matches in onPreferenceChange.
     */
    private CheckBoxPreference showUnaivalbeCheckboxPreference_;

    // Hardware Encoding decoding capability
    private CheckBoxPreference h264CodecHwDecodingSupportCheckboxPreference_;
    /**
     * Both are always looked up, but a listener is attached only when the matching capability list
     * contains H264.
     */
    private CheckBoxPreference h264CodecHwEncodingSupportCheckboxPreference_;

    /**
     * Its entries and entry values are the same pipe-split strings, so a stored value can also
     * serve as the summary text.
     */
    private ListPreference pipPositionPreference_;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call, otherwise the lookups below find nothing and
        // the casts give null fields.
        addPreferencesFromResource(R.xml.settings);

        app_ = MiroidApplication.getInstance();

        final PreferenceManager pm = getPreferenceManager();

        // General Category
        autologinCheckboxPreference_ = (CheckBoxPreference)pm.findPreference(getString(R.string.key_login_autologin));
        autologinCheckboxPreference_.setOnPreferenceChangeListener(this);

        // Preference - Default dial string
        dialstringDefaultPreference_ = (ListPreference)pm.findPreference(getString(R.string.key_dialstring_default));
        dialstringDefaultPreference_.setOnPreferenceChangeListener(this);

        // Prepare also the Summary
        String[] dialstringDefaultValues;
        // Labels at index 0 and 1 line up with the keys at the same index in
        // dialStringDefaultEntryValues, and the summary below reuses that index.
        dialstringDefaultValues = new String[2];
        dialstringDefaultValues[0] = getString(R.string.settings_general_dialstring_default_alphanumeric);
        dialstringDefaultValues[1] = getString(R.string.settings_general_dialstring_default_numeric);

        dialstringDefaultPreference_.setEntries(dialstringDefaultValues);
        String[] dialStringDefaultEntryValues = new String[2];
        dialStringDefaultEntryValues[0] = getString(R.string.key_dialstring_default_alphanumeric);
        dialStringDefaultEntryValues[1] = getString(R.string.key_dialstring_default_numeric);

        dialstringDefaultPreference_.setEntryValues(dialStringDefaultEntryValues);

        // The initial choice is taken from the application's state, so the screen shows what the
        // application currently uses rather than only what was last saved.
        if (app_.isDialstringDefaultAlphanumeric())
        {
            dialstringDefaultPreference_.setValue(getString(R.string.key_dialstring_default_alphanumeric));
            dialstringDefaultPreference_.setSummary(dialstringDefaultValues[0]);
        }
        else
        {
            dialstringDefaultPreference_.setValue(getString(R.string.key_dialstring_default_numeric));
            dialstringDefaultPreference_.setSummary(dialstringDefaultValues[1]);
        }


        // Preference - Default Microphone status on call
        micOnCallPreference_ = (ListPreference)pm.findPreference(getString(R.string.key_mic_status_on_call));
        micOnCallPreference_.setOnPreferenceChangeListener(this);

        // Prepare also the Summary
        String[] micOnCallValues;
        // Index 0 is the active state and index 1 is muted, both here and in the key array below.
        micOnCallValues = new String[2];

        micOnCallValues[0] = getString(R.string.settings_general_mic_oncall_active);
        micOnCallValues[1] = getString(R.string.settings_general_mic_oncall_mute);
        micOnCallPreference_.setEntries(micOnCallValues);

        String[] micOnCallEntryValues = new String[2];
        micOnCallEntryValues[0] = getString(R.string.key_mic_status_on_call_active);
        micOnCallEntryValues[1] = getString(R.string.key_mic_status_on_call_mute);
        micOnCallPreference_.setEntryValues(micOnCallEntryValues);

        if (app_.getDefaultMicMutedOnCall())
        {
            micOnCallPreference_.setValue(getString(R.string.key_mic_status_on_call_mute));
            micOnCallPreference_.setSummary(micOnCallValues[1]);
        }
        else
        {
            micOnCallPreference_.setValue(getString(R.string.key_mic_status_on_call_active));
            micOnCallPreference_.setSummary(micOnCallValues[0]);
        }

        // Preference - Media Encription Settings Default option
        mediaEncryptionPreference_ = (ListPreference)pm.findPreference(getString(R.string.key_media_encryption_policy));
        // Defaults to false when the key is absent, which leaves the list greyed out further down.
        boolean enableCfgMediaEncryption = app_.getCoreSettings().optBoolean("enableCfgMediaEncryption", false);
        mediaEncryptionPreference_.setOnPreferenceChangeListener(this);

        // Prepare also the Summary
        String[] encryptionValues;
        encryptionValues = new String[3];
        encryptionValues[0] = getString(R.string.settings_general_media_encryption_policy_disabled);
        encryptionValues[1] = getString(R.string.settings_general_media_encryption_policy_enabled);
        encryptionValues[2] = getString(R.string.settings_general_media_encryption_policy_required);

        mediaEncryptionPreference_.setEntries(encryptionValues);
        String[] encryptionEntryValues = new String[3];
        encryptionEntryValues[0] = getString(R.string.key_media_encryption_policy_disabled);
        encryptionEntryValues[1] = getString(R.string.key_media_encryption_policy_enabled);
        encryptionEntryValues[2] = getString(R.string.key_media_encryption_policy_required);
        mediaEncryptionPreference_.setEntryValues(encryptionEntryValues);

        // Matched without regard to case; a value other than the three known words sets neither
        // value nor summary, so the list keeps whatever it already held.
        String sip_mediaEncryption = app_.getCoreSettings().optString("sip_mediaEncryption", "DISABLED");

        if (sip_mediaEncryption.equalsIgnoreCase("DISABLED"))
        {
            mediaEncryptionPreference_.setValue(encryptionEntryValues[0]);
            mediaEncryptionPreference_.setSummary(encryptionValues[0]);
        }
        else if (sip_mediaEncryption.equalsIgnoreCase("ENABLED"))
        {
            mediaEncryptionPreference_.setValue(encryptionEntryValues[1]);
            mediaEncryptionPreference_.setSummary(encryptionValues[1]);
        }
        else if (sip_mediaEncryption.equalsIgnoreCase("REQUIRED"))
        {
            mediaEncryptionPreference_.setValue(encryptionEntryValues[2]);
            mediaEncryptionPreference_.setSummary(encryptionValues[2]);
        }

        // Enable if the Default Encryption settings has effect only if enabled via Configuration Settings.
        mediaEncryptionPreference_.setEnabled(enableCfgMediaEncryption);

        // The entry is removed from the general category unless at least one of the two app_
        // checks is true.
        if (!app_.isClearSeaClient() && !app_.isMelleraItalyBased())
        {
            PreferenceCategory cat;
            cat = (PreferenceCategory)pm.findPreference(getString(R.string.key_general_category));
            cat.removePreference(mediaEncryptionPreference_);
        }

        // Ringtone Settings - Flasher
        flasherRingCheckboxPreference_ = (CheckBoxPreference)pm.findPreference(getString(R.string.key_ringtone_mode_flash));
        flasherRingCheckboxPreference_.setOnPreferenceChangeListener(this);


        PackageManager packageManager = getPackageManager();
        // Asks the package manager whether the device reports a camera flash feature.
        boolean cameraFlashAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (cameraFlashAvailable)
        {
            // Flash ringing is not offered on MB860 devices
            if (Build.MODEL.toUpperCase().contains("MB860"))
            {
                cameraFlashAvailable = false;
            }
        }

        // Covers both a missing flash and the excluded model, because cameraFlashAvailable was
        // cleared above in the latter case.
        if (!cameraFlashAvailable)
        {
            // The Flashlight is not present, so disable
            flasherRingCheckboxPreference_.setEnabled(false);

            PreferenceCategory cat;
            cat = (PreferenceCategory)pm.findPreference(getString(R.string.key_ringtone_mode_category));
            cat.removePreference(flasherRingCheckboxPreference_);
        }

        // Ringtone Settings - Audio
        audioRingCheckboxPreference_ = (CheckBoxPreference)pm.findPreference(getString(R.string.key_ringtone_mode_audio));
        audioRingCheckboxPreference_.setOnPreferenceChangeListener(this);

        // Ringtone Settings - Vibrator
        vibratorRingCheckboxPreference_ = (CheckBoxPreference)pm.findPreference(getString(R.string.key_ringtone_mode_vibrate));
        vibratorRingCheckboxPreference_.setOnPreferenceChangeListener(this);

        // Retrive the user settings for ringtone
        audioRingCheckboxPreference_.setChecked(app_.isAudioRingEnabled());
        // Only set when the checkbox is still on the screen, since it was removed above otherwise.
        if (cameraFlashAvailable)
        {
            flasherRingCheckboxPreference_.setChecked(app_.isFlashRingEnabled());
        }
        vibratorRingCheckboxPreference_.setChecked(app_.isVibratorRingEnabled());

        // check if presence is enabled from configuration, otherwise do not support this menu
        if (!app_.isPresenceEnabled())
        {
            PreferenceCategory presenceCat;
            presenceCat = (PreferenceCategory) pm.findPreference(getString(R.string.key_presence_opt_category));
            getPreferenceScreen().removePreference(presenceCat);
        }
        else
        {
            // Section Presence
            groupByStatusCheckboxPreference_ = (CheckBoxPreference)pm.findPreference(getString(R.string.key_presence_opt_group_by_status));
            showUnaivalbeCheckboxPreference_ = (CheckBoxPreference)pm.findPreference(getString(R.string.key_presence_opt_show_unavailable));
            // Preference - Retreive last settings
            ContactsHandler contacts = app_.getContactsHandler();
            groupByStatusCheckboxPreference_.setChecked(contacts.groupByStatusContacts());
            showUnaivalbeCheckboxPreference_.setChecked(contacts.showUnavailableContacts());

            groupByStatusCheckboxPreference_.setOnPreferenceChangeListener(this);
            showUnaivalbeCheckboxPreference_.setOnPreferenceChangeListener(this);
        }

        // Custom options
        boolean isH264DecodingPrefPresent = isStringInCapability("capClassesVideoRxEnabled", "H264");

        h264CodecHwDecodingSupportCheckboxPreference_ = (CheckBoxPreference) pm.findPreference(getString(R.string.key_h264_decoder_codec));
        if (isH264DecodingPrefPresent)
        {
            h264CodecHwDecodingSupportCheckboxPreference_.setOnPreferenceChangeListener(this);
            h264CodecHwDecodingSupportCheckboxPreference_.setChecked(app_.isHardwareCodecH264DecoderEnabled());
            h264CodecHwDecodingSupportCheckboxPreference_.setEnabled(true);
        }
        else
        {
            PreferenceCategory customCat;
            customCat = (PreferenceCategory) pm.findPreference(getString(R.string.key_custom_opt_category));
            // Only this checkbox is removed; the category stays as long as the encoder checkbox
            // remains.
            customCat.removePreference(h264CodecHwDecodingSupportCheckboxPreference_);
        }

        boolean isH264EncodingPrefPresent = isStringInCapability("capClassesVideoTxEnabled", "H264");

        h264CodecHwEncodingSupportCheckboxPreference_ = (CheckBoxPreference) pm.findPreference(getString(R.string.key_h264_encoder_codec));
        if (isH264EncodingPrefPresent)
        {
            h264CodecHwEncodingSupportCheckboxPreference_.setOnPreferenceChangeListener(this);
            h264CodecHwEncodingSupportCheckboxPreference_.setChecked(app_.isHardwareCodecH264EncoderEnabled());
            h264CodecHwEncodingSupportCheckboxPreference_.setEnabled(true);
        }
        else
        {
            PreferenceCategory customCat;
            customCat = (PreferenceCategory) pm.findPreference(getString(R.string.key_custom_opt_category));
            customCat.removePreference(h264CodecHwEncodingSupportCheckboxPreference_);
        }

        // With both checkboxes removed the category would be empty, so it is taken off the root
        // screen as well.
        if (!isH264DecodingPrefPresent && !isH264EncodingPrefPresent)
        {
            // remove the overall category
            PreferenceCategory customCat;
            customCat = (PreferenceCategory) pm.findPreference(getString(R.string.key_custom_opt_category));
            getPreferenceScreen().removePreference(customCat);
        }

        pipPositionPreference_ = (ListPreference) pm.findPreference(getString(R.string.key_pip_position));
        pipPositionPreference_.setOnPreferenceChangeListener(this);
        // Options arrive as a single pipe-separated resource string.
        String pipPrefsOptionsString = getString(R.string.settings_general_pip_position_opts);

        // Without fast OpenGL the "Remember Last" option is not offered
        if (!VideoComposerBridge.getInstance().isFastOpenGL())
        {
            if (pipPrefsOptionsString.contains("Remember Last|"))
            {
                pipPrefsOptionsString = pipPrefsOptionsString.replace("Remember Last|", "");
            }
            else
            {
                pipPrefsOptionsString = pipPrefsOptionsString.replace("|Remember Last", "");
            }
        }

        loadListPrefFromPipeSeparedOpts(pipPositionPreference_, pipPrefsOptionsString);

        // A non-empty stored position becomes both value and summary; otherwise "Bottom Right" is
        // used, which the list shows as selected only if that text is one of the entry values.
        if (app_.getPIPPositionPreference().length() > 0)
        {
            pipPositionPreference_.setValue(app_.getPIPPositionPreference());
            pipPositionPreference_.setSummary(app_.getPIPPositionPreference());
        }
        else
        {
            pipPositionPreference_.setValue("Bottom Right");
            pipPositionPreference_.setSummary("Bottom Right");
        }
    }

    /**
     * Splits on a literal pipe, which must be escaped because split takes a regular expression;
     * "A|B" gives ["A","B"]. The same array becomes both entries and entry values, so each label
     * equals its stored value.
     */
    private void loadListPrefFromPipeSeparedOpts(ListPreference pref, String opts)
    {
        String[] arrayOfPrefs = opts.split("\\|");
        pref.setEntryValues(arrayOfPrefs);
        pref.setEntries(arrayOfPrefs);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Makes this activity reachable from the application until onDestroy clears the reference.
        MiroidApplication.getInstance().setSettingsActivity(this);
        isForeground_ = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isForeground_ = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isForeground_ = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        isForeground_ = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dismissing a dialog that is still showing keeps its window from outliving the activity.
        if (aboutDialog_ != null && aboutDialog_.isShowing())
            aboutDialog_.dismiss();
        // Cleared after the dialog is handled so the application no longer holds a destroyed
        // activity.
        MiroidApplication.getInstance().setSettingsActivity(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Reuses the login menu; only its quit and about items are handled below.
        menu.clear();
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_login_quit)
        {
            // The activity is finished before the application is asked to quit.
            finish();
            app_.quit();
        }
        else if (item.getItemId() == R.id.menu_login_about)
        {
            if (aboutDialog_ == null)
            {
                aboutDialog_ = Dialogs.createAboutDialog(app_, this);
            }
            aboutDialog_.show();
        }
        // Every item, handled or not, is also passed on to the superclass and its result returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reflects the lifecycle flag set in onStart and onResume and cleared in onPause and onStop.
     */
    public boolean isForeground()
    {
        return isForeground_;
    }

    /**
     * Looks up the named array in core settings and scans it for an entry equal to "H264",
     * ignoring case, stopping at the first hit. A missing key or a non-array value makes
     * getJSONArray throw; the exception is logged and the result stays false, which hides the
     * related checkbox.
     */
    private boolean isStringInCapability(String capabilityName, String stringToSearch)
    {
        boolean retVal = false;

        try
        {
            JSONArray array = app_.getCoreSettings().getJSONArray(capabilityName);
            int i;
            for (i = 0; i < array.length(); i++)
            {
                String cameraCapability;
                // optString yields an empty string when an entry cannot be read, so such entries
                // never match.
                cameraCapability = array.optString(i, "");
                if (cameraCapability.equalsIgnoreCase("H264"))
                {
                    retVal = true;
                    break;
                }
            }
        }
        catch (JSONException ex)
        {
            Log.e("Miroid.SettingsActivity", "JSONException: " + ex.getMessage());
        }

        return retVal;
    }

    /**
     * Always returns true, so the framework also stores newValue under the preference's own key.
     * Each branch updates the summary where there is one and hands the change to the application.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Main Category
        if (preference == micOnCallPreference_)
        {
            // newValue is the selected entry value; anything other than the mute key counts as
            // active.
            boolean micDefaultMutedOnCall = newValue.equals(getString(R.string.key_mic_status_on_call_mute));

            if (micDefaultMutedOnCall)
            {
                micOnCallPreference_.setSummary(getString(R.string.settings_general_mic_oncall_mute));
            }
            else
            {
                micOnCallPreference_.setSummary(getString(R.string.settings_general_mic_oncall_active));
            }

            try
            {
                // Holds only the changed key, so saveCoreSettings receives a one-entry object
                // rather than the full settings.
                JSONObject newSettings = new JSONObject();
                newSettings.put("micDefaultMutedOnCall", micDefaultMutedOnCall);
                app_.saveCoreSettings(newSettings);
                Log.i(TAG, "Store settings, updating \"micDefaultMutedOnCall\" = " + micDefaultMutedOnCall);
            }
            catch (JSONException ex)
            {
                Log.e(TAG, "JSONException: " + ex.getMessage());
            }
        }
        else if (preference == dialstringDefaultPreference_)
        {
            // Anything other than the alphanumeric key is treated as numeric.
            boolean isAlphanumeric = newValue.equals(getString(R.string.key_dialstring_default_alphanumeric));

            if (isAlphanumeric)
            {
                dialstringDefaultPreference_.setSummary(getString(R.string.settings_general_dialstring_default_alphanumeric));
            }
            else
            {
                dialstringDefaultPreference_.setSummary(getString(R.string.settings_general_dialstring_default_numeric));
            }

            try
            {
                JSONObject newSettings = new JSONObject();
                newSettings.put("dialstringDefaultAlphanum", isAlphanumeric);
                app_.saveCoreSettings(newSettings);
                Log.i(TAG, "Store settings, updating \"dialstringDefaultAlphanum\" = " + isAlphanumeric);
            }
            catch (JSONException ex)
            {
                Log.e(TAG, "JSONException: " + ex.getMessage());
            }
        }
        else if (preference == mediaEncryptionPreference_)
        {
            String newValueKey = (String)newValue;
            // Stays empty when the selected key matches none of the three policies, and the check
            // below then skips the save.
            String jsonValue = "";
            if (newValueKey.equalsIgnoreCase( getString(R.string.key_media_encryption_policy_disabled) ))
            {
                jsonValue = "DISABLED";
                mediaEncryptionPreference_.setSummary(getString(R.string.settings_general_media_encryption_policy_disabled));
            }
            else if (newValueKey.equalsIgnoreCase( getString(R.string.key_media_encryption_policy_enabled) ))
            {
                jsonValue = "ENABLED";
                mediaEncryptionPreference_.setSummary(getString(R.string.settings_general_media_encryption_policy_enabled));
            }
            else if (newValueKey.equalsIgnoreCase( getString(R.string.key_media_encryption_policy_required) ))
            {
                jsonValue = "REQUIRED";
                mediaEncryptionPreference_.setSummary(getString(R.string.settings_general_media_encryption_policy_required));
            }

            try
            {
                if (jsonValue.length() > 0)
                {
                    JSONObject newSettings = new JSONObject();
                    newSettings.put("sip_mediaEncryption", jsonValue);
                    app_.saveCoreSettings(newSettings);
                    Log.i(TAG, "Store settings, updating \"sip_mediaEncryption\" = " + jsonValue);
                }
            }
            catch (JSONException ex)
            {
                Log.e(TAG, "JSONException: " + ex.getMessage());
            }

        }
        // Ringtone Mode Auido
        else if (preference == audioRingCheckboxPreference_)
        {
            // Checkbox preferences pass their new state as a Boolean, which is unboxed here.
            boolean checked = (Boolean) newValue;
            app_.enableAudioRing(checked);
        }
        // Ringtone Mode Flash
        else if (preference == flasherRingCheckboxPreference_)
        {
            boolean checked = (Boolean) newValue;
            app_.enableFlashRing(checked);
        }
        // Ringtone Mode Vibrate
        else if (preference == vibratorRingCheckboxPreference_)
        {
            boolean checked = (Boolean) newValue;
            app_.enableVibratorRing(checked);
        }
        // General Category
        else if (preference == autologinCheckboxPreference_)
        {
            boolean checked = (Boolean) newValue;
            if (checked)
            {
            }
        }
        // Presence category
        else if (preference == groupByStatusCheckboxPreference_)
        {
            boolean checked = (Boolean) newValue;
            ContactsHandler contacts = app_.getContactsHandler();
            // Reloads contacts with the last search string and the new grouping flag, keeping the
            // handler's current show-unavailable flag.
            contacts.getContacts(contacts.getLastSearchString(), checked, contacts.showUnavailableContacts());
        }
        else if (preference == showUnaivalbeCheckboxPreference_)
        {
            boolean checked = (Boolean) newValue;
            ContactsHandler contacts = app_.getContactsHandler();
            // Same reload, this time keeping the current grouping and applying the new
            // show-unavailable flag.
            contacts.getContacts(contacts.getLastSearchString(), contacts.groupByStatusContacts(), checked);
        }
        // Custome Option
        else if (preference == h264CodecHwDecodingSupportCheckboxPreference_)
        {
            boolean checked = (Boolean) newValue;

            try
            {
                JSONObject newSettings = new JSONObject();

                // H263 is always listed and H264 is added only when checked, for example checked
                // gives ["H263","H264"] and unchecked gives ["H263"].
                JSONArray capsRX = new JSONArray();

                if (checked)
                {
                    // Possibility to disable hardware codecs at runtime
                    capsRX.put("H263");
                    capsRX.put("H264");
                }
                else
                {
                    capsRX.put("H263");
                }

                // Written under a preference key, not the capClassesVideoRxEnabled list that
                // onCreate reads to decide whether this checkbox appears.
                newSettings.put("capClassesVideoRxPreference", capsRX);

                app_.saveCoreSettings(newSettings);
            }
            catch (JSONException ex)
            {
                Log.e(TAG, "JSONException: " + ex.getMessage());
            }
        }
        else if (preference == h264CodecHwEncodingSupportCheckboxPreference_)
        {
            boolean checked = (Boolean) newValue;

            try
            {
                JSONObject newSettings = new JSONObject();

                // Built the same way as the receive list: H263 always, H264 only when the box is
                // checked.
                JSONArray capsTX = new JSONArray();

                if (checked)
                {
                    // Possibility to disable hardware codecs at runtime
                    capsTX.put("H263");
                    capsTX.put("H264");
                }
                else
                {
                    capsTX.put("H263");
                }

                // Likewise kept apart from capClassesVideoTxEnabled, which decides whether this
                // checkbox is shown.
                newSettings.put("capClassesVideoTxPreference", capsTX);

                app_.saveCoreSettings(newSettings);
            }
            catch (JSONException ex)
            {
                Log.e(TAG, "JSONException: " + ex.getMessage());
            }
        }
        else if (preference == pipPositionPreference_)
        {
            // Because entries equal entry values, the selected string is also a readable summary.
            pipPositionPreference_.setValue((String) newValue);
            pipPositionPreference_.setSummary((String) newValue);
            app_.setPIPPositionPreference((String) newValue);
            JSONObject newSettings = new JSONObject();
            try
            {
                // If the put fails, the stack trace is printed and an empty object is still passed
                // to saveCoreSettings.
                newSettings.put("inCallLayoutConfiguration", newValue);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            app_.saveCoreSettings(newSettings);
        }
        return true;
    }

    public static final String getConfigureName()
    {
        // Gives the name of the default shared preferences file that Android builds from the
        // package name plus "_preferences". The framework stores this screen's values there.
        return MiroidApplication.getInstance().getPackageName() + "_preferences";
    }
}
