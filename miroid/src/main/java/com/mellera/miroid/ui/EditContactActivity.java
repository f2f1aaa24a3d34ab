/*
 * Shows a form of labelled edit boxes for one contact and saves it through the application's
 * contacts handler. The contact comes from a JSON string in the intent's "contact" extra, or the
 * form starts blank for a new contact. onCreate parses the extra and hands it to loadContact,
 * which copies each known key into its box and keeps the object and its "id" in shared fields. The
 * save button then checks name and SIP id, and updateContact merges the box contents back over a
 * copy of that stored object. A "readOnly" flag on the loaded contact disables every box and the
 * save button, and rows whose label text is empty are hidden; lifecycle callbacks register the
 * activity with the application and track whether it is in the foreground.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mellera.android.utils.Alerts;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact editing activity.
 */
public class EditContactActivity extends Activity {
    
    /**
     * One edit box per contact key; loadContact and updateContact map each box to the JSON key of
     * the same meaning, e.g. edittext_std_phone_ to "std_phone" and edittext_position_ to
     * "position".
     */
    private EditText edittext_name_;
    private EditText edittext_surname_;
    private EditText edittext_h323_id_;
    private EditText edittext_sip_id_;
    private EditText edittext_cell_phone_;
    private EditText edittext_email_;
    private EditText edittext_std_phone_;
    private EditText edittext_address_;
    private EditText edittext_company_;
    private EditText edittext_position_;
    private EditText edittext_category_;
    private EditText edittext_description_;
    private EditText edittext_group_;

    /**
     * Contact as last loaded, or an empty object for a new contact; updateContact starts from a
     * copy of it, so keys that have no box, such as "id" or "readOnly", survive a save.
     */
    private JSONObject jsonContat_;
    /**
     * Id passed to saveContact; -1 marks a new contact, both when no extra was given and when the
     * loaded JSON has no usable "id".
     */
    private int id_;
    /**
     * True from onStart/onResume until onPause/onStop; read through isForeground().
     */
    private boolean isForeground_;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.editcontact);
                
        // Label views are looked up only so their text can be tested further down, where an empty
        // label hides its row.
        TextView text_name = (TextView)findViewById(R.id.text_editcontact_name);
        TextView text_surname = (TextView)findViewById(R.id.text_editcontact_surname);
        TextView text_h323_id = (TextView)findViewById(R.id.text_editcontact_h323alias);
        TextView text_sip_id = (TextView)findViewById(R.id.text_editcontact_sipuri);
        TextView text_cell_phone = (TextView)findViewById(R.id.text_editcontact_mobile);
        TextView text_email = (TextView)findViewById(R.id.text_editcontact_email);
        TextView text_std_phone = (TextView)findViewById(R.id.text_editcontact_homenum);
        TextView text_address = (TextView)findViewById(R.id.text_editcontact_address);
        TextView text_company = (TextView)findViewById(R.id.text_editcontact_company);
        TextView text_position = (TextView)findViewById(R.id.text_editcontact_role);
        TextView text_category = (TextView)findViewById(R.id.text_editcontact_category);
        TextView text_description = (TextView)findViewById(R.id.text_editcontact_description);
        TextView text_group = (TextView)findViewById(R.id.text_editcontact_group);
        edittext_name_ = (EditText)findViewById(R.id.edittext_editcontact_name);
        edittext_surname_ = (EditText)findViewById(R.id.edittext_editcontact_surname);
        edittext_h323_id_ = (EditText)findViewById(R.id.edittext_editcontact_h323alias);
        edittext_sip_id_ = (EditText)findViewById(R.id.edittext_editcontact_sipuri);
        edittext_cell_phone_ = (EditText)findViewById(R.id.edittext_editcontact_mobile);
        edittext_email_ = (EditText)findViewById(R.id.edittext_editcontact_email);
        edittext_std_phone_ = (EditText)findViewById(R.id.edittext_editcontact_homenum);
        edittext_address_ = (EditText)findViewById(R.id.edittext_editcontact_address);
        edittext_company_ = (EditText)findViewById(R.id.edittext_editcontact_company);
        edittext_position_ = (EditText)findViewById(R.id.edittext_editcontact_role);
        edittext_category_ = (EditText)findViewById(R.id.edittext_editcontact_category);
        edittext_description_ = (EditText)findViewById(R.id.edittext_editcontact_description);
        edittext_group_ = (EditText)findViewById(R.id.edittext_editcontact_group);
        Button save = (Button)findViewById(R.id.button_editcontact_save);
        
        // Extract the contact from the intent
        Intent intent = getIntent();
        // A contact arrives as a JSON string, e.g. {"id":7,"name":"Ann","sip_id":"ann@host"},
        // which fills the name and SIP boxes and sets id_ to 7; no extra means a new contact.
        String strContact = intent.getStringExtra("contact");
        if (strContact != null) {
            try {
                JSONObject jsonContact = new JSONObject(strContact);
                loadContact(jsonContact);
            } catch (JSONException ex) {
                Log.d("EditContactsActivity", "Error: " + ex.getMessage()); 
            }
        }
        else {
            // Create a new empty contact
            jsonContat_ = new JSONObject();
            id_ = -1;
        }
        
        // This makes the edit box read only if readonly == true.
        boolean isEditable = !jsonContat_.optBoolean("readOnly",false);
        
        // Checks run on each click: an empty name or an empty SIP id shows an alert and returns
        // with the activity still open; otherwise the merged contact is saved under id_ and the
        // activity finishes.
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Validate name
                String strName = edittext_name_.getText().toString();
                if (strName == null || strName.length() == 0) {
                    Alerts.showAlert(EditContactActivity.this.getString(R.string.dialog_editcontact_mssing_field_title),
                        EditContactActivity.this.getString(R.string.dialog_editcontact_mssing_field_name_message),
                        EditContactActivity.this,null);
                    return;
                }
                // Validate sip id
                String sip_id = edittext_sip_id_.getText().toString();
                if (sip_id == null || sip_id.length() == 0) {
                    Alerts.showAlert(EditContactActivity.this.getString(R.string.dialog_editcontact_mssing_field_title),
                        EditContactActivity.this.getString(R.string.dialog_editcontact_mssing_field_sip_id_message),
                        EditContactActivity.this,null);
                    return;
                }                
                
                // updateContact builds the saved object at click time, so it holds whatever the
                // boxes contain then, hidden boxes included.
                MiroidApplication.getInstance().getContactsHandler().saveContact(id_, updateContact());
                EditContactActivity.this.finish();
            }
        }); 
        
        // Enable or disable edit boxes.
        edittext_name_.setEnabled(isEditable);
        edittext_surname_.setEnabled(isEditable);
        edittext_h323_id_.setEnabled(isEditable);
        edittext_sip_id_.setEnabled(isEditable);
        edittext_cell_phone_.setEnabled(isEditable);
        edittext_email_.setEnabled(isEditable);
        edittext_std_phone_.setEnabled(isEditable);
        edittext_address_.setEnabled(isEditable);
        edittext_company_.setEnabled(isEditable);
        edittext_position_.setEnabled(isEditable);
        edittext_category_.setEnabled(isEditable);
        edittext_description_.setEnabled(isEditable);
        edittext_group_.setEnabled(isEditable);
        
        // For this client type, category and group stay disabled even on an editable contact; this
        // block must stay below the general enable step, or that step would switch them back on.
        if (MiroidApplication.getInstance().isClearSeaClient()) {
            edittext_category_.setEnabled(false);
            edittext_group_.setEnabled(false);
        }
        // Enable or disable the save button
        save.setEnabled(isEditable);

        // Hide the fields whose label is empty.
        if (text_surname.getText().length() == 0) {
            // A label with empty text hides both the label and its box, but the box keeps the text
            // loadContact put in it, so updateContact still saves that value. Name and SIP id rows
            // have no such check and always stay visible; the save button requires both.
            text_surname.setVisibility(View.GONE);
            edittext_surname_.setVisibility(View.GONE);
        }
        
        if (text_h323_id.getText().length() == 0) {
            text_h323_id.setVisibility(View.GONE);
            edittext_h323_id_.setVisibility(View.GONE);
        }
        
        if (text_cell_phone.getText().length() == 0) {
            text_cell_phone.setVisibility(View.GONE);
            edittext_cell_phone_.setVisibility(View.GONE);
        }

        if (text_email.getText().length() == 0) {
            text_email.setVisibility(View.GONE);
            edittext_email_.setVisibility(View.GONE);
        }
        
        if (text_std_phone.getText().length() == 0) {
            text_std_phone.setVisibility(View.GONE);
            edittext_std_phone_.setVisibility(View.GONE);
        }
        
        if (text_address.getText().length() == 0) {
            text_address.setVisibility(View.GONE);
            edittext_address_.setVisibility(View.GONE);
        }
        
        if (text_company.getText().length() == 0) {
            text_company.setVisibility(View.GONE);
            edittext_company_.setVisibility(View.GONE);
        }
        
        if (text_position.getText().length() == 0) {
            text_position.setVisibility(View.GONE);
            edittext_position_.setVisibility(View.GONE);
        }
        
        if (text_category.getText().length() == 0) {
            text_category.setVisibility(View.GONE);
            edittext_category_.setVisibility(View.GONE);
        }
        
        if (text_description.getText().length() == 0) {
            text_description.setVisibility(View.GONE);
            edittext_description_.setVisibility(View.GONE);
        }
        
        if (text_group.getText().length() == 0) {
            text_group.setVisibility(View.GONE);
            edittext_group_.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Registers this instance with the application while it is started; onDestroy clears the
        // registration, so it also stays set while the activity is stopped but not yet destroyed.
        MiroidApplication.getInstance().setEditContactActivity(this);
        isForeground_ = true;
        
        //Hide the sofkeyboard
        View view = this.getCurrentFocus();
        // The soft keyboard is hidden only when an edit box already holds focus as the activity
        // becomes visible.
        if (view instanceof EditText) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        isForeground_ = false;
    }
    @Override
    public void onResume() {
        super.onResume();
        isForeground_ = true;
    }
    @Override
    public void onStop() {
        super.onStop();
        isForeground_ = false;
    }        
    @Override
    public void onDestroy() {
        super.onDestroy();
        MiroidApplication.getInstance().setEditContactActivity(null);
    }
    /**
     * Reports the flag kept by onStart/onResume (true) and onPause/onStop (false).
     */
    public boolean isForeground() {
        return isForeground_;
    }

    /**
     * Loads a contact into the editing GUI.
     * 
     * @param jsonContat the contact to load
     */
    public void loadContact(JSONObject jsonContat) {
        // optString gives an empty string for a missing key, so an absent field clears its box
        // instead of keeping earlier text.
        edittext_name_.setText(jsonContat.optString("name"));
        edittext_surname_.setText(jsonContat.optString("surname"));
        edittext_h323_id_.setText(jsonContat.optString("h323_id"));
        edittext_sip_id_.setText(jsonContat.optString("sip_id"));
        edittext_cell_phone_.setText(jsonContat.optString("cell_phone"));
        edittext_email_.setText(jsonContat.optString("email"));
        edittext_std_phone_.setText(jsonContat.optString("std_phone"));
        edittext_address_.setText(jsonContat.optString("address"));
        edittext_company_.setText(jsonContat.optString("company"));
        edittext_position_.setText(jsonContat.optString("position"));
        edittext_category_.setText(jsonContat.optString("category"));
        edittext_description_.setText(jsonContat.optString("description"));
        edittext_group_.setText(jsonContat.optString("group"));
		
        // The object is stored after the boxes are filled; updateContact later works on a copy of
        // it, never on this object itself.
        jsonContat_ = jsonContat;
        // optInt falls back to -1 when "id" is missing or not a number, so saveContact treats the
        // contact as new.
        id_ = jsonContat.optInt("id", -1);
    }
    
    /**
     * Updates a JSON contact with the data entered into editing the GUI.
     * Returns the updated JSON contact.
     * 
     * @return Returns a JSON contact which contains all the data entered into
     * the GUI, or null on error. 
     */
    public JSONObject updateContact() {
        // Starts from a deep copy made by serializing jsonContat_ and parsing it again, so the
        // stored contact is never changed here and keys not shown in the form are carried over
        // unchanged.
        JSONObject jsonContact = null;
        
        try {
            // Create a json contacts with all the data from the activity.
            // Start wit the existing contact 
            jsonContact = new JSONObject(jsonContat_.toString());
            // Override the existing data with the data from controls
            jsonContact.put("name",edittext_name_.getText().toString());
            // put replaces any existing value, so every key listed here ends up with its box text,
            // an empty string when the box is empty.
            jsonContact.put("surname",edittext_surname_.getText().toString());
            jsonContact.put("h323_id",edittext_h323_id_.getText().toString());
            jsonContact.put("sip_id",edittext_sip_id_.getText().toString());
            jsonContact.put("cell_phone",edittext_cell_phone_.getText().toString());
            jsonContact.put("email",edittext_email_.getText().toString());
            jsonContact.put("std_phone",edittext_std_phone_.getText().toString());
            jsonContact.put("address",edittext_address_.getText().toString());
            jsonContact.put("company",edittext_company_.getText().toString());
            jsonContact.put("position",edittext_position_.getText().toString());
            jsonContact.put("category",edittext_category_.getText().toString());
            jsonContact.put("description",edittext_description_.getText().toString());
            jsonContact.put("group", edittext_group_.getText().toString());
            
        }
        catch (JSONException ex) {
            Log.d("EditContactsActivity", "Error: " + ex.getMessage());                
            // On failure null is returned, and the save button passes that null on to saveContact.
            jsonContact = null;
        }
        
        return jsonContact;
    }
}
