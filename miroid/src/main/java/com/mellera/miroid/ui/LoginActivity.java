/*
 * Shows the sign-in form, fills it from the preferences file named by
 * SettingsActivity.getConfigureName(), and when the login button is pressed writes the entered
 * values back there. It then passes username, password and server to the application object's
 * performAuthentication and shows a progress dialog that cannot be cancelled. The result comes
 * back through onLoginFailed, which keeps the message and shows it on the form, or
 * onLoginSuccessful, which closes the screen with RESULT_OK. The lifecycle callbacks keep a
 * visibility flag current, which isForeground() exposes.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

public class LoginActivity extends Activity implements TextView.OnEditorActionListener, View.OnClickListener {
	/**
	 * Set in onCreate from the product name plus this instance's identity hash in hex. Because the
	 * field is static, it holds the value from the most recently created instance.
	 */
	private static String TAG;

	/**
	 * Context menu item ids for the username box. onCreateContextMenu offers only the one that
	 * switches away from the current keyboard mode.
	 */
	private static final int USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_ALPHANUMERIC = 501;
	private static final int USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_NUMERIC = 502;

	/**
	 * Created on the first About menu selection and reused after that.
	 */
	private Dialog aboutDialog_;

	/**
	 * Set true by onRestart, onStart and onResume, and set false by onPause and onStop.
	 */
	private boolean isForeground_ = false;
	private MiroidApplication app_;

	private InputMethodManager inputMethodManager_;
	private ScrollView scrollView_;
	private TextView error_;
	private EditText usernameEditBox_;
	private EditText passwordEditBox_;
	private EditText serverEditBox_;
	private Button loginButton_;
	private TextView needAccountLink_;
	private TextView forgotPasswordLink_;
	private CheckBox autologinCheckbox_;
	private CheckBox rememberPasswordCheckbox_;
	/**
	 * Last error passed to onLoginFailed, kept so syncGUI can show it again when the activity is
	 * started again.
	 */
	private String errorText_;
	/**
	 * Picks the text or number raw input class for the username box. onStart applies it and the
	 * context menu toggles it.
	 */
	private boolean isKeyboardAlphanumeric_ = true;

	/**
	 * Shown once authentication is requested. Either result callback or onDestroy dismisses it.
	 */
	private ProgressDialog loginProgressDialog_;

	@Override
	protected void onCreate(Bundle icicle){
		app_ = MiroidApplication.getInstance();
		// For example, a product name X and an identity hash of 255 give X_LoginActivity@ff.
		TAG = app_.getProductName() + "_LoginActivity@" + Integer.toHexString(System.identityHashCode(this));
		Log.i(TAG, "CREATING");
		super.onCreate(icicle);

		setContentView(R.layout.login);

		inputMethodManager_ = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		scrollView_ = (ScrollView)findViewById(R.id.contentScroll);
		error_ = (TextView)findViewById(R.id.textview_login_error);
		usernameEditBox_ = (EditText)findViewById(R.id.edittext_login_username);
		passwordEditBox_ = (EditText)findViewById(R.id.edittext_login_password);
		serverEditBox_ = (EditText)findViewById(R.id.edittext_login_server);
		autologinCheckbox_ = (CheckBox)findViewById(R.id.checkbox_login_signauto);
		rememberPasswordCheckbox_ = (CheckBox)findViewById(R.id.checkbox_login_remember_password);

		// Enables the long-press menu from onCreateContextMenu that switches the username
		// keyboard.
		registerForContextMenu(usernameEditBox_);

		// Only the password and server boxes send their editor actions to onEditorAction.
		passwordEditBox_.setOnEditorActionListener(this);
		serverEditBox_.setOnEditorActionListener(this);

		// Turns suggestions off for username and server. onStart later replaces the username box's
		// raw input class with text or number.
		usernameEditBox_.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		serverEditBox_.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		isKeyboardAlphanumeric_ = true;

		// CSDVRS builds start with the numeric keyboard for the username.
		if(app_.isCSDVRSBuild()) {
			isKeyboardAlphanumeric_ = false;
		}

		loginProgressDialog_ = new ProgressDialog(this);
		loginProgressDialog_.setTitle("");
		loginProgressDialog_.setMessage(getString(R.string.msg_login_inprogressdialog));
		loginProgressDialog_.setIndeterminate(true);
		// Not cancelable, so the form stays blocked until one of the result callbacks dismisses
		// it.
		loginProgressDialog_.setCancelable(false);

		loginButton_ = (Button)findViewById(R.id.button_login_login);
		loginButton_.setOnClickListener(this);

		String linkText = getString(R.string.login_link_need_account);
		needAccountLink_ = (TextView)findViewById(R.id.link_login_need_account);
		// An empty string resource hides the link. Otherwise the text is set as SPANNABLE, so the
		// cast below gets a span buffer the underline can be added to.
		if(linkText.length() != 0) {
			needAccountLink_.setVisibility(View.VISIBLE);
			needAccountLink_.setText(linkText, TextView.BufferType.SPANNABLE);
			needAccountLink_.setClickable(true);

			Spannable spannable = (Spannable)needAccountLink_.getText();
			spannable.setSpan(new UnderlineSpan(), 0, linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			needAccountLink_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The target URL comes from a separate string resource, read at click time,
					// and is opened with ACTION_VIEW.
					String linkHref = getString(R.string.login_link_need_account_href);

			        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkHref));
			        startActivity(intent);
				}
			});
		}
		else {
			needAccountLink_.setVisibility(View.GONE);
		}

		// Same pattern as the account link above, using the forgot-password resources.
		linkText = getString(R.string.login_link_forgot_password);
		forgotPasswordLink_ = (TextView)findViewById(R.id.link_login_forgot_password);
		if(linkText.length() != 0) {
			forgotPasswordLink_.setVisibility(View.VISIBLE);
			forgotPasswordLink_.setText(linkText, TextView.BufferType.SPANNABLE);
			forgotPasswordLink_.setClickable(true);

			Spannable spannable = (Spannable)forgotPasswordLink_.getText();
			spannable.setSpan(new UnderlineSpan(), 0, linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			forgotPasswordLink_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String linkHref = getString(R.string.login_link_forgot_password_href);

			        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkHref));
			        startActivity(intent);
				}
			});
		}
		else {
			forgotPasswordLink_.setVisibility(View.GONE);
		}

		// Registers this instance with the application object. onDestroy clears that registration
		// only if no newer instance has replaced it.
		app_.setLoginActivity(this);
	}
	@Override
	public void onRestart() {
		Log.i(TAG, "RESTARTING");
		super.onRestart();
		// onRestart runs before onStart, which also sets the flag.
		isForeground_ = true;
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "STARTING");
		super.onStart();
		// Reloads the fields from preferences every time the screen becomes visible, so the
		// username text is replaced by the stored value each time.
		syncGUI();
		isForeground_ = true;
		// Re-applies the keyboard mode, which the context menu may have changed.
		if(isKeyboardAlphanumeric_) {
			usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "RESUMED");
		super.onResume();
		isForeground_ = true;
	}

	@Override
	public void onPause() {
		Log.i(TAG, "PAUSED");
		super.onPause();
		isForeground_ = false;
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "STOPPED");
		super.onStop();
		isForeground_ = false;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "DESTROYED");
		super.onDestroy();

		// Dismisses a dialog that is still showing so its window does not outlive the activity.
		if(loginProgressDialog_ != null && loginProgressDialog_.isShowing()) {
			loginProgressDialog_.dismiss();
		}

		if(app_.getLoginActivity() == this) {
			app_.setLoginActivity(null);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    Log.d(TAG, "OnNewIntent()");
	    super.onNewIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Same as the Quit menu item: closes this screen and calls app_.quit().
		finish();
		app_.quit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();

		// Clears the menu before inflating so repeated calls do not duplicate items.
		menu.clear();
		inflater.inflate(R.menu.login, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == R.id.menu_login_quit){
			finish();
			app_.quit();
		} else if (item.getItemId() == R.id.menu_login_about){
			if(aboutDialog_ == null) {
				aboutDialog_ = Dialogs.createAboutDialog(app_, this);
			}
			aboutDialog_.show();
		}

		// Both handled items still return the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
	    if (item.getItemId() == USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_ALPHANUMERIC) {
	    	usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_TEXT);
	    	isKeyboardAlphanumeric_ = true;
	    	handled = true;
	    } else if (item.getItemId() == USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_NUMERIC) {
	    	usernameEditBox_.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	    	isKeyboardAlphanumeric_ = false;
	    	handled = true;
	    }

	    // restartInput makes an active keyboard pick up the new input type at once. It is skipped
	    // when the username box is not the active editor.
	    if(handled) {
	    	if(inputMethodManager_.isActive(usernameEditBox_)) {
	    		inputMethodManager_.restartInput(usernameEditBox_);
	    	}
	    }

	    return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Offers one toggle only: numeric while the keyboard is alphanumeric, and the reverse.
		if(usernameEditBox_ == v) {
			if(isKeyboardAlphanumeric_) {
				menu.add(Menu.NONE, USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_NUMERIC, Menu.NONE, R.string.login_username_menu_use_numeric_keyboard);
			}
			else {
				menu.add(Menu.NONE, USERNAMEEDITBOX_MENU_ITEM_SET_KEYBOARD_ALPHANUMERIC, Menu.NONE, R.string.login_username_menu_use_alphanumeric_keyboard);
			}
		}
	}

	@Override
	/**
	* Called to process editor actions from a text view. This is called for
	* the following editor actions: {@link EditorInfo#IME_NULL},
	* {@link EditorInfo#IME_ACTION_DONE}, {@link EditorInfo#IME_ACTION_GO},
	* {@link EditorInfo#IME_ACTION_NEXT},
	* {@link EditorInfo#IME_ACTION_SEARCH}, {@link EditorInfo#IME_ACTION_SEND}.
	* This also is called for ENTER key presses in multi-line text views.
	*
	* <p>If you handle an action bound to a hardware key, you should be sure
	* to implement and return true for the associated
	* {@link KeyEvent#ACTION_UP} event as well. This event will not always be
	* delivered and you should not rely on it to perform your action.
	*
	* @param v The view that was clicked.
	* @param actionId Identifier of the action. This will be either the
	*     identifier you supplied, or {@link EditorInfo#IME_NULL} if
	*     being called due to the enter key being pressed.
	* @param event If triggered by an enter key, this is the event;
	*     otherwise, this is null.
	* @return Return true if you have consumed the action, else false.
	*/
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// In the ClearSea client, syncGUI gives the password box IME_ACTION_NEXT and the server
		// box IME_ACTION_DONE. Here only the server box hides the keyboard, and the password box's
		// action is left unconsumed so focus can move on. Other builds hide the keyboard for any
		// action from either box.
		boolean hideSoftKeyboard = false;

		if(app_.isClearSeaClient()) {
			if(v == serverEditBox_) {
				hideSoftKeyboard = true;
			}
		} else {
			hideSoftKeyboard = true;
		}

        boolean result = false;
		if(hideSoftKeyboard) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			result = true;
		}

        return result;
	}

	public void onLoginFailed(final String error){
		Log.w(TAG, "Login FAILED. Error=\"" + error + "\",");
		// Stored so syncGUI shows the message again if the activity is stopped and started.
		errorText_ = error;

		if(loginProgressDialog_ != null) {
			loginProgressDialog_.dismiss();
		}
		// Posts the view updates to the UI thread, so this method can be called from another
		// thread. It scrolls to the top before revealing the error text.
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if(scrollView_ != null){
					scrollView_.scrollTo(0, 0);
				}
				error_.setVisibility(View.VISIBLE);
				error_.setText(error);
			}
		});
	}

	public boolean isForeground(){
		return isForeground_;
	}

	public void onLoginSuccessful(){
		Log.i(TAG, "Login SUCCESSFUL.");
		if(loginProgressDialog_ != null) {
			loginProgressDialog_.dismiss();
		}
		// RESULT_OK tells the activity that launched this one that sign-in succeeded.
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	* Called when a view has been clicked.
	*
	* @param v The view that was clicked.
	*/
	@Override
	public void onClick(View v) {
		if(loginButton_ == v) {
			// All three fields are trimmed, including the password.
			final String username = usernameEditBox_.getText().toString().trim();
			final String password = passwordEditBox_.getText().toString().trim();
			final String server = serverEditBox_.getText().toString().trim();

			// save user credentials to preferences
			Log.i(TAG, "Stored credentials.");
			// Same preferences file that syncGUI reads from.
			SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getString(R.string.key_login_username), username);
			editor.putString(getString(R.string.key_login_server), server);
			editor.putBoolean(getString(R.string.key_login_autologin), autologinCheckbox_.isChecked());
			editor.putBoolean(getString(R.string.key_login_remember_password), rememberPasswordCheckbox_.isChecked());
			// The password is written only when autologin or remember-password is checked.
			// Otherwise an empty string overwrites it; for example, unticking both boxes on a
			// later login erases the saved password.
			final boolean storePassword =(autologinCheckbox_.isChecked() || rememberPasswordCheckbox_.isChecked());
			if(storePassword) {
				editor.putString(getString(R.string.key_login_password), password);
			}
			else {
				editor.putString(getString(R.string.key_login_password), "");
			}
			// commit writes synchronously, so the values are stored before authentication is
			// requested.
			editor.commit();

			// The outcome arrives later through onLoginFailed or onLoginSuccessful.
			app_.performAuthentication(username, password, server);
			loginProgressDialog_.show();
		}
	}

	/**
	 * Fills the form from preferences and adapts it to the build type. It is called from onStart.
	 */
	private void syncGUI(){
		SharedPreferences prefs = getSharedPreferences(SettingsActivity.getConfigureName(), MODE_PRIVATE);

		final String username = prefs.getString(getString(R.string.key_login_username), "").trim();
		usernameEditBox_.setText(username);

		if(app_.isClearSeaClient()) {
			final TextView serverText = (TextView)findViewById(R.id.text_login_server);
			serverText.setVisibility(View.VISIBLE);

			serverEditBox_.setVisibility(View.VISIBLE);
			// Falls back to this server value when none is stored.
			final String server = prefs.getString(getString(R.string.key_login_server), "login-server.example").trim();
			serverEditBox_.setText(server);

			// onEditorAction relies on these actions (NEXT on password, DONE on server) to decide
			// when to hide the keyboard.
			passwordEditBox_.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
			serverEditBox_.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		}

		// CSDVRS builds show remember-password instead of autologin. In both cases the stored
		// password is filled in only if the visible checkbox was saved as checked.
		boolean showRememberPassword = app_.isCSDVRSBuild();
		if(showRememberPassword) {
			autologinCheckbox_.setVisibility(View.GONE);
			rememberPasswordCheckbox_.setVisibility(View.VISIBLE);
			if(prefs.getBoolean(getString(R.string.key_login_remember_password), false)){
				rememberPasswordCheckbox_.setChecked(true);
				passwordEditBox_.setText(prefs.getString(getString(R.string.key_login_password), ""));
			}
		}
		else {
			if(prefs.getBoolean(getString(R.string.key_login_autologin), false)){
				autologinCheckbox_.setChecked(true);
				passwordEditBox_.setText(prefs.getString(getString(R.string.key_login_password), ""));
			}
		}

		// Focus goes to the first field still to fill: the username when none is stored, otherwise
		// the password.
		if(username.length() == 0) {
			usernameEditBox_.requestFocus();
		}
		else {
			passwordEditBox_.requestFocus();
		}

		// Shows again the last failure kept by onLoginFailed.
		if(errorText_ != null){
			error_.setVisibility(View.VISIBLE);
			error_.setText(errorText_);
		}
	}
}
