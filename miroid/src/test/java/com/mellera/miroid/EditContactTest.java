/*
 * Checks EditContactActivity against the core's contact book after login. A new contact needs a
 * name and a SIP address before it saves, and every field's text is stored under its JSON key. An
 * edit of an existing contact reaches the contacts handler, while a read-only contact is shown
 * with every input and Save disabled. edit passes the contact as JSON in the "contact" extra, or
 * no extra for a new one, and save clicks Save and returns the latest dialog's message.
 */
package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.mellera.miroid.ui.EditContactActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** EditContactActivity: add, edit and view a contact of the core's book. */
public class EditContactTest extends MiroidTestBase {

	/** The 13 fields of the form and the contact keys that they hold. */
	private static final int[] FIELDS = { R.id.edittext_editcontact_name, R.id.edittext_editcontact_surname,
			R.id.edittext_editcontact_h323alias, R.id.edittext_editcontact_sipuri, R.id.edittext_editcontact_mobile,
			R.id.edittext_editcontact_email, R.id.edittext_editcontact_homenum, R.id.edittext_editcontact_address,
			R.id.edittext_editcontact_company, R.id.edittext_editcontact_role, R.id.edittext_editcontact_category,
			R.id.edittext_editcontact_description, R.id.edittext_editcontact_group };
	/**
	 * Pairs with FIELDS by index: FIELDS[i] holds the value stored under KEYS[i], so index 3 is
	 * the SIP URI field and "sip_id". Both arrays must keep the same length and order.
	 */
	private static final String[] KEYS = { "name", "surname", "h323_id", "sip_id", "cell_phone", "email", "std_phone",
			"address", "company", "position", "category", "description", "group" };

	private EditContactActivity edit(JSONObject contact) {
		Intent intent = new Intent(app, EditContactActivity.class);
		// Without the extra the screen opens as an empty add form.
		if (contact != null)
			intent.putExtra("contact", contact.toString());
		return open(EditContactActivity.class, intent);
	}

	private static EditText field(EditContactActivity screen, int id) {
		return (EditText) screen.findViewById(id);
	}

	/**
	 * Reads the message of the latest dialog, so it only fits saves that fail validation and show
	 * a dialog.
	 */
	private static String save(EditContactActivity screen) {
		screen.findViewById(R.id.button_editcontact_save).performClick();
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addRequiresNameAndSipAddressAndSavesEveryField() {
		startBehindLicence();
		login("alice", "alice-pass");
		EditContactActivity screen = edit(null);

		// An empty form reports the missing name first; once the name is set, the missing SIP
		// address comes next and the screen stays open.
		assertEquals(app.getString(R.string.dialog_editcontact_mssing_field_name_message), save(screen));
		field(screen, R.id.edittext_editcontact_name).setText("Eve");
		assertEquals(app.getString(R.string.dialog_editcontact_mssing_field_sip_id_message), save(screen));
		assertFalse(screen.isFinishing());

		// Starts at 1 because index 0, the name, already holds "Eve". Every other field gets
		// "eve-" plus its key, so the SIP field holds "eve-sip_id", which then serves for the
		// lookup.
		for (int i = 1; i < FIELDS.length; i++)
			field(screen, FIELDS[i]).setText("eve-" + KEYS[i]);
		screen.findViewById(R.id.button_editcontact_save).performClick();
		// A valid save finishes the screen at once, but the contact reaches the handler later,
		// hence the wait.
		assertTrue(screen.isFinishing());
		waitFor("the new contact", () -> app.getContactsHandler().getContactBySipUri("eve-sip_id") != null);
		JSONObject saved = app.getContactsHandler().getContactBySipUri("eve-sip_id");
		assertEquals("Eve", saved.optString("name"));
		for (int i = 1; i < FIELDS.length; i++)
			assertEquals("eve-" + KEYS[i], saved.optString(KEYS[i]));
	}

	@Test
	public void editSavesTheChangeAndReadOnlyContactsAreOnlyShown() {
		startBehindLicence();
		login("alice", "alice-pass");
		// Waiting for contact 4 makes sure ids 1 to 4, which the test opens next, are loaded.
		waitFor("the contacts", () -> app.getContactsHandler().getContact(4) != null);

		EditContactActivity screen = edit(app.getContactsHandler().getContact(1));
		assertEquals("Bob", field(screen, R.id.edittext_editcontact_name).getText().toString());
		assertEquals("5551002", field(screen, R.id.edittext_editcontact_mobile).getText().toString());
		// The brand of assets/whitelabel keeps category and group locked even on an editable contact.
		assertTrue(field(screen, R.id.edittext_editcontact_surname).isEnabled());
		// Category and group are disabled although the contact is editable, unlike the surname
		// field.
		assertFalse(field(screen, R.id.edittext_editcontact_category).isEnabled());
		assertFalse(field(screen, R.id.edittext_editcontact_group).isEnabled());
		field(screen, R.id.edittext_editcontact_surname).setText("Baker");
		screen.findViewById(R.id.button_editcontact_save).performClick();
		// The surname is polled until the handler holds the saved change.
		waitFor("the change", () -> app.getContactsHandler().getContact(1).optString("surname").equals("Baker"));

		// The operator's contact is read-only: every field and Save are disabled.
		screen = edit(app.getContactsHandler().getContact(4));
		// A read-only contact still shows its values, even though no field can be edited.
		assertEquals("5550100@127.0.0.1", field(screen, R.id.edittext_editcontact_sipuri).getText().toString());
		for (int id : FIELDS)
			assertFalse(field(screen, id).isEnabled());
		assertFalse(screen.findViewById(R.id.button_editcontact_save).isEnabled());
	}
}
