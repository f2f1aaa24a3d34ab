/*
 * Runs the app's tabbed main screen: a dial field with call and clear buttons above Contacts,
 * History and, when chat is enabled, Chats tabs, plus a status bar. syncGUI redraws the status
 * bar, call button and dial field from the application status and the line state; lifecycle
 * callbacks and outside threads both call it, and every method meant for other threads posts its
 * work with runOnUiThread. onStart and onNewIntent turn VIEW intents into calls and chat intents
 * into an open chat tab. Typing in the dial field filters the contact and history searches. The
 * dial text and selected tab go into the application's GuiStatusStore in onDestroy and are
 * restored in onCreate, and the activity is registered with the application for that same span.
 */
package com.mellera.miroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.CoreEventReceiver;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.EndpointHandler;
import com.mellera.miroid.LineHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for its views and as receiver of core events and command responses, so
 * each callback below first checks which view or command it got.
 */
public class MainActivity extends TabActivity implements View.OnClickListener,
		TextWatcher, TextView.OnEditorActionListener, View.OnFocusChangeListener, View.OnTouchListener,
		CoreEventReceiver, CoreResponseReceiver {
	/**
	 * Static, so every instance shares it; onCreate sets it before anything else runs.
	 */
	private static MiroidApplication app_ = null;
	/**
	 * Static and rewritten by each onCreate with the newest instance's identity hash, so all live
	 * instances log under the latest tag.
	 */
	private static String TAG;

	private AlertDialog quitDialog_, answerDialog_;
	/**
	 * Set true when either answer-dialog button is pressed and reset by a STATE_INCOMING event;
	 * syncGUI shows the answer dialog only while it is false, so repeated syncs during one ringing
	 * call do not reopen it after the user replied.
	 */
	private boolean answerDialogReplied_ = false;
	/**
	 * Both dialogs are built lazily on first need and then reused.
	 */
	private Dialog aboutDialog_, unsupportedARMEABIDialog_;

	private EditText dialStringEdit_;
	private ImageButton callButton_;
	private Button clearButton_;
	private TextView statusBarText_;
	private TabHost tabHost_;

	private InputMethodManager inputMethodManager_;
	private PowerManager powerManager_;
	/**
	 * Turns the screen on bright; syncGUI takes it during DIALTONE and REMOTE_RINGING and drops it
	 * in the other call states, when registered and idle, when not registered, and in onPause and
	 * onStop.
	 */
	private PowerManager.WakeLock wakeLockDialing_;
	private static final String TAB_CONTACTS = "contacts";
	private static final String TAB_HISTORY = "history";
	private static final String TAB_CHATS = "chats";
	/**
	 * Keeps addIfNeededChatTab from adding the chat tab twice in one instance.
	 */
	private boolean chatTabAdded_ = false;

	// Flag used to manage the visibility of the Miroid GUI (true if the
	// activity is foregrounded)
	private boolean isForeground_ = false;

	// Intent identifiers
	public static final String INTENT_ACTION_SHOW_CHAT_MESSAGES = "com.mellera.miroid.ACTION_SHOW_CHAT_MESSAGES";
	/**
	 * Extra read by handleIncomingIntent for the chat action; its value is turned into a string
	 * with toString.
	 */
	public static final String INTENT_EXTRA_KEY_CONTACTURI = "contactUri";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app_ = MiroidApplication.getInstance();
		// Appends the identity hash in hex so log lines from different instances of this activity
		// can be told apart.
		MainActivity.TAG = app_.getProductName() + "_MainActivity@"
				+ Integer.toHexString(System.identityHashCode(this));
		Log.i(TAG, "CREATING");

		super.onCreate(savedInstanceState);

		inputMethodManager_ = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		powerManager_ = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLockDialing_ = powerManager_.newWakeLock(
				(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
				MainActivity.TAG);

		setContentView(R.layout.main);
		statusBarText_ = (TextView) findViewById(R.id.textview_main_statusbar);

		clearButton_ = (Button) findViewById(R.id.button_tab_search_clear);
		clearButton_.setOnClickListener(this);
		// The clear button starts disabled and is enabled by onTextChanged once the field holds
		// text; the call button stays disabled until syncGUI finds a state that allows calls.
		clearButton_.setEnabled(false);

		callButton_ = (ImageButton) findViewById(R.id.button_tab_search);
		callButton_.setOnClickListener(this);
		callButton_.setEnabled(false);
		dialStringEdit_ = (EditText) findViewById(R.id.editText_tab_search);
		dialStringEdit_.setOnClickListener(this);
		dialStringEdit_.addTextChangedListener(this);
		dialStringEdit_.setOnFocusChangeListener(this);
		dialStringEdit_.setOnEditorActionListener(this);
		// Force focus on the DialString when it is touched and the hardware
		// keyboard is exposed
		dialStringEdit_.setOnTouchListener(this);
		dialStringEdit_.requestFocusFromTouch();

		tabHost_ = getTabHost();
		Intent intent;
		TabHost.TabSpec spec;

		// Tab for Contacts
		intent = new Intent(this, ContactListActivity.class);
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost_.newTabSpec(TAB_CONTACTS);
		spec.setIndicator(getString(R.string.tab_contacts_title));
		spec.setContent(intent);
		tabHost_.addTab(spec);

		// Tab for History
		intent = new Intent(this, HistoryActivity.class);
		spec = tabHost_.newTabSpec(TAB_HISTORY);
		spec.setIndicator(getString(R.string.tab_history_title));
		spec.setContent(intent);
		tabHost_.addTab(spec);

		// Check if the chat tab should be shown and add it.
		addIfNeededChatTab();

		// Redirect hardware volume keys in order to control the Ringer Volume
		// only (not the Media Volume!).
		setVolumeControlStream(AudioManager.STREAM_RING);

		// The dialog listeners keep the LineHandler fetched here for the life of this instance.
		final LineHandler line = app_.getLineHandler();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(
				getString(R.string.call_answer_dialog_accept),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Marked replied before answering so the next syncGUI does not show the
						// dialog again.
						answerDialogReplied_ = true;
						line.answerCall();
					}
				});
		builder.setNegativeButton(
				getString(R.string.call_answer_dialog_refuse),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						answerDialogReplied_ = true;
						line.dropCall(true);
					}
				});

		// Not cancelable, so the back key cannot dismiss it; the user must accept or refuse.
		builder.setCancelable(false);
		answerDialog_ = builder.create();

		GuiStatusStore store = app_.getGuiStatusStore();
		// The text watcher is already attached, so restoring the text also runs the contact and
		// history searches and sets the clear button.
		dialStringEdit_.setText(store.mainActivity_dialString);
		tabHost_.setCurrentTab(store.mainActivity_selectedTab);

		// From here the application can reach this instance until onDestroy sets it back to null.
		app_.setMainActivity(this);
	}

	@Override
	public void onRestart() {
		Log.i(TAG, "RESTARTING");
		super.onRestart();
	}

	@Override
	public void onStart() {
		Log.i(TAG, "STARTING");
		super.onStart();
		isForeground_ = true;

		// If this activity started because of an intent -> handle it
		Intent intent = this.getIntent();
		// On a later onStart, getIntent returns the null set below, which handleIncomingIntent
		// logs and ignores.
		handleIncomingIntent(intent);

		// Clear the current intent, thus forcing to re-parse it when
		// this method is called again. Otherwise, if this activity is
		// paused and then resumed, the code above will start a new call
		// (if the intent was a ACTION_VIEW).
		setIntent(null);

		syncGUI();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "RESUMED");
		super.onResume();

		isForeground_ = true;
		syncGUI();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "PAUSED");
		super.onPause();

		isForeground_ = false;

		// The isHeld check avoids releasing a lock that is not held, which a reference-counted
		// wake lock rejects with an exception; onStop repeats it in case the lock was taken after
		// onPause.
		if (wakeLockDialing_.isHeld()) {
			wakeLockDialing_.release();
		}
	}

	@Override
	public void onStop() {
		Log.i(TAG, "STOPPED");
		super.onStop();

		isForeground_ = false;

		if (wakeLockDialing_.isHeld()) {
			wakeLockDialing_.release();
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "DESTROYED");
		super.onDestroy();

		GuiStatusStore store = app_.getGuiStatusStore();
		// Saved before the reference is cleared so the next instance's onCreate can restore the
		// dial text and tab.
		store.mainActivity_dialString = dialStringEdit_.getText().toString();
		store.mainActivity_selectedTab = tabHost_.getCurrentTab();

		app_.setMainActivity(null);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflate appends items, so the menu is cleared first or every prepare would add
		// duplicates.
		menu.clear();
		MenuInflater inflater = getMenuInflater();

		// The menu for Operator Number is displayed only if it is set
		if (!app_.isOperatorNumberEmpty()) {
			inflater.inflate(R.menu.operatorbutton, menu);
		}

		// The menu for Contact list is displayed only if the contact tab is
		// visible
		ContactListActivity cla = app_.getContactListActivity();
		if (cla != null && cla.isForeground()) {
			inflater.inflate(R.menu.contactlist, menu);
		}

		// The menu for History is displayed only if the history tab is visible
		HistoryActivity ha = app_.getHistoryActivity();
		if (ha != null && ha.isForeground()) {
			inflater.inflate(R.menu.history, menu);
		}

		inflater.inflate(R.menu.main, menu);

		// Only add-contact, clear-history and settings depend on status; they stay disabled until
		// the core has initialized successfully, and all other items keep their default state.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			boolean enabled = (app_.getStatus() == MiroidApplication.Status.INITIALIZATION_SUCCESSFUL);
			if (mi.getItemId() == R.id.menu_contactlist_add) {
				mi.setEnabled(enabled);
			}
			if (mi.getItemId() == R.id.menu_history_clear) {
				mi.setEnabled(enabled);
			}
			if (mi.getItemId() == R.id.menu_settings) {
				mi.setEnabled(enabled);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			Intent intent = (new Intent()).setClass(this, SettingsActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_quit) {
			// The activity finishes first, then the application is told to quit.
			finish();
			app_.quit();
		} else if (item.getItemId() == R.id.menu_about) {
			if (aboutDialog_ == null) {
				aboutDialog_ = Dialogs.createAboutDialog(app_, this);
			}
			aboutDialog_.show();
		} else if (item.getItemId() == R.id.menu_operatorbutton) {
			app_.dialOperator();
		} else if (item.getItemId() == R.id.menu_contactlist_add) {
			ContactListActivity cla = app_.getContactListActivity();
			// Forwards only while that tab is in the foreground, the same condition that put the
			// item into the menu.
			if (cla != null && cla.isForeground()) {
				cla.handleMenuContactListAdd(item);
			}
		} else if (item.getItemId() == R.id.menu_history_clear) {
			HistoryActivity ha = app_.getHistoryActivity();
			if (ha != null && ha.isForeground()) {
				ha.handleMenuClearHistory(item);
			}
		}

		// Every selection, handled or not, still goes to the superclass and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "OnNewIntent()");

		super.onNewIntent(intent);

		// If this activity started because of an intent -> handle it
		handleIncomingIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Redraws the state-dependent widgets after a configuration change.
		syncGUI();
	}

	/**
	 * Ignores null intents and intents without an action; of the rest, only VIEW and the show-chat
	 * action do anything.
	 */
	private void handleIncomingIntent(Intent intent) {
		// Check this activity started because of an intent
		if (intent == null) {
			Log.w(TAG, "Delivered null intent.");
			return;
		}

		Log.i(TAG, "Delivered intent=" + intent.toString());

		// Get action to perform
		String action = intent.getAction();
		if (action == null) {
			Log.w(TAG, "Intent without an action, discarding intent ("
					+ intent.toString() + ").");
			return;
		}

		// Case: VIEW action
		if (action.equals(Intent.ACTION_VIEW)) {
			// Get data: dialed number
			Uri uri = intent.getData();
			if (uri != null) {
				String uri_str = uri.toString();
				// The dial string is the URI text after the scheme and colon: for "tel:1234", 3 +
				// 1 = 4 < 8, so "1234" is dialed; a bare "tel:" gives 4 < 4 false and is dropped.
				if (uri.getScheme().length() + 1 < uri_str.length()) {
					String dialString = uri_str.substring(uri.getScheme().length() + 1);

					// Initiate the call
					if (app_.getStatus() == MiroidApplication.Status.INITIALIZATION_SUCCESSFUL) {
						app_.makeCall(dialString, null);
					} else {
						app_.setPendingMakeCall(dialString);
					}
				}
			} else {
				Log.e(TAG, "Intent ACTION_VIEW without URI, missing mandatory "
						+ "information, intent discarded.");
			}
		}
		// Case: SHOW_CHAT_WINDOW action
		else if (action.equals(INTENT_ACTION_SHOW_CHAT_MESSAGES)) {
			Bundle intentExtras = intent.getExtras();
			String contactUri = intentExtras.get(INTENT_EXTRA_KEY_CONTACTURI).toString();
			// The chat is opened between the local user and the contact from the extra; the chats
			// tab is selected before the messages are shown.
			ChatParticipant participants[] = new ChatParticipant[2];
			participants[0] = new ChatParticipant("contact:self");
			participants[1] = new ChatParticipant(contactUri);
			tabHost_.setCurrentTabByTag(TAB_CHATS);
			app_.getChatsActivity().showChatMessages(participants);
		}
	}

	/**
	 * Returns true for any editor action on the dial field, whether or not a call starts, and
	 * false for other views.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;

		if (v == dialStringEdit_) {
			final LineHandler line = app_.getLineHandler();
			// A call starts only when the line is free and the field is not empty; otherwise the
			// action is consumed and nothing happens.
			if (line.getStatus() == LineHandler.LineStatus.FREE) {
				// HIDE INPUT KEYBOARD
				inputMethodManager_.hideSoftInputFromWindow(
						dialStringEdit_.getWindowToken(), 0);

				String dialString = dialStringEdit_.getText().toString();

				if (dialString.length() > 0) {
					MiroidApplication.getInstance().makeCall(dialString, null);
				}
			}

			ret = true;
		}

		return ret;
	}

	// Can be called by another thread. It runs a task in the UI thread.
	public void showAnswerDialog(final LineHandler line) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Show the Answer Dialog
				if (!answerDialog_.isShowing()) {
					String dialogMessage = getString(R.string.call_answer_dialog_message)
							+ "\n" + line.getLastCaller();
					answerDialog_.setMessage(dialogMessage);
					answerDialog_.show();

					String logText = dialogMessage.replaceAll("\n", " ");
					Log.i(TAG, "Showing answer dialog (" + logText + ").");
				}
			}
		});
	}

	// Can be called by another thread. It runs a task in the UI thread.
	public void showCallResultDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A long toast centered on screen.
				Toast toast = Toast.makeText(MainActivity.this, message,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	public void setDialString(final String dialString) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// setText fires the text watcher, so this also reruns the searches and updates the
				// clear button.
				dialStringEdit_.setText(dialString);
			}
		});
	}

	@Override
	public void onEvent(String event, JSONObject jsonDetails, String rawEvent) {
		// Handle all subscribed events
		try {
			// Only an incoming call changes state here: it resets the replied flag so syncGUI may
			// offer the answer dialog for the new call. A missing "type" key is logged and
			// ignored.
			if (event.equals("callNotification")) {
				String strType = jsonDetails.getString("type");

				if (strType.equals("STATE_INCOMING")) {
					answerDialogReplied_ = false;
				} else if (strType.equals("STATE_DIALTONE")) {
				} else if (strType.equals("STATE_REMOTE_RINGING")) {
				} else if (strType.equals("STATE_EARLYMEDIA")) {
				} else if (strType.equals("STATE_CONNECTED")) {
				} else if (strType.equals("STATE_DISCONNECTED")) {
				} else if (strType.equals("STATE_TERMINATED")) {
				} else if (strType.equals("VIDEO_RX")) {
				}
			}
		} catch (JSONException ex) {
			Log.e(TAG, "Exception processing JSON event: " + event + ", error: "
					+ ex.getMessage());
		}
	}

	@Override
	public void onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
		// Once the core settings arrive, the keyboard type follows the default: text when the dial
		// string is alphanumeric by default, digits otherwise.
		if (command.equals("getCoreSettings")) {
			if (app_.isDialstringDefaultAlphanumeric()) {
				dialStringEdit_.setRawInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				dialStringEdit_.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			}
		}
	}

	// Can be called by another thread. It runs a task in the UI thread.
	public void quitWithMessage(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Only the first call builds and shows the dialog; quitDialog_ is never cleared,
				// so later calls do nothing for the life of this instance.
				if (quitDialog_ == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					if (title != null) {
						builder.setTitle(title);
					}
					builder.setCancelable(false);
					// Consumes every key, so only the Quit button can close the dialog.
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							// Disable keys pressure
							return true;
						}
					});
					builder.setMessage(message);
					builder.setPositiveButton(getString(R.string.msg_button_quit),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Quit
									app_.quit();
								}
							});

					quitDialog_ = builder.create();
					quitDialog_.show();
				}
			}
		});
	}

	// Can be called by another thread. It runs a task in the UI thread.
	public void showMessage(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Builds a new dialog each time, so repeated calls stack dialogs; it is cancelable
				// and OK just dismisses it.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(title);
				builder.setCancelable(true);
				builder.setMessage(message);
				builder.setPositiveButton(getString(R.string.msg_button_ok), null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	public void onClick(View v) {
		// The call button toggles: on a free line it dials the non-empty field; on any other line
		// state it ends the current call with dropCall(false).
		if (v == callButton_) {
			final LineHandler line = app_.getLineHandler();
			if (line.getStatus() == LineHandler.LineStatus.FREE) {
				// HIDE INPUT KEYBOARD
				inputMethodManager_.hideSoftInputFromWindow(
						dialStringEdit_.getWindowToken(), 0);

				String dialString = dialStringEdit_.getText().toString();
				if (dialString.length() > 0) {
					MiroidApplication.getInstance().makeCall(dialString, null);
				}
			} else {
				line.dropCall(false);
			}
		} else if (v == clearButton_) {
			// Goes through setDialString, so the change is posted to the UI thread and fires the
			// text watcher.
			setDialString("");
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every change, including programmatic setText and an empty field, and passes
		// the whole text to both searches.
		String searchString = s.toString();

		app_.getContactsHandler().searchContact(searchString);

		app_.getHistoryHandler().searchHistoryEntry(searchString);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear button shows "X" and is usable only while the field holds text.
		if (s.length() == 0) {
			clearButton_.setText("");
			clearButton_.setEnabled(false);
		} else {
			clearButton_.setText("X");
			clearButton_.setEnabled(true);
		}
	}

	// syncGUI() can be called by another thread. It runs a task in the
	// UI thread.
	public void syncGUI() {
		Log.d(TAG, "Synchronizing GUI.");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked on every sync so chat enabled after creation still gets its tab.
				addIfNeededChatTab();

				if (app_.getStatus() == MiroidApplication.Status.CREDENTIALS_REQUIRED) {
					// Manage the situation.
					app_.showLoginActivity(true);
				} else if (app_.getStatus() == MiroidApplication.Status.UNSUPPORTED_ARCH_WARNING) {
					String text = getString(R.string.statusbar_unsupported_armeabi);
					statusBarText_.setText(text);

					// While on the unsupported-architecture warning the call button stays
					// disabled; Continue starts SDK initialization and Quit quits the application.
					callButton_.setImageResource(R.drawable.ic_call_disabled);
					callButton_.setEnabled(false);

					if (unsupportedARMEABIDialog_ == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(getString(R.string.msg_warning_unsupported_cpu_title));
						builder.setCancelable(false);
						builder.setMessage(getString(R.string.msg_warning_unsupported_armeabi_message));
						builder.setPositiveButton(getString(R.string.msg_button_continue),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Initialize Mellera SDK.
										app_.initMelleraSDK();
									}
								});
						builder.setNegativeButton(getString(R.string.msg_button_quit),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Quit.
										app_.quit();
									}
								});

						unsupportedARMEABIDialog_ = builder.create();
					}
					// The dialog is reused and shown only if not already showing, since every sync
					// in this state reaches here.
					if (!unsupportedARMEABIDialog_.isShowing()) {
						unsupportedARMEABIDialog_.show();
					}
				} else if (app_.getStatus() == MiroidApplication.Status.INITIALIZING_CORE) {
					// Notify to the user that Miroid is starting.
					String text = getString(R.string.statusbar_starting);
					statusBarText_.setText(text);

					callButton_.setImageResource(R.drawable.ic_call_disabled);
					callButton_.setEnabled(false);
				} else if (app_.getStatus() == MiroidApplication.Status.INITIALIZATION_SUCCESSFUL) {
					// Manage the situation.
					LineHandler line = app_.getLineHandler();
					// With a call in progress the call button shows the in-call icon and stays
					// enabled, so onClick uses it to drop the call.
					if (!line.isFree()) {
						statusBarText_.setBackgroundResource(R.color.statusbar_good);
						callButton_.setImageResource(R.drawable.ic_call_incall);
						callButton_.setEnabled(true);
						dialStringEdit_.setEnabled(true);

						LineHandler.LineStatus callStatus = line.getStatus();
						if (callStatus == LineHandler.LineStatus.DIALTONE) {
							String newText = getString(R.string.statusbar_call_dialtone);
							statusBarText_.setText(newText);
							if (!wakeLockDialing_.isHeld()) {
								wakeLockDialing_.acquire();
							}
						} else if (callStatus == LineHandler.LineStatus.INCOMING) {
							String newText = getString(R.string.statusbar_call_incoming);
							statusBarText_.setText(newText);

							// Asked only when auto-answer is off and the user has not yet replied
							// for this incoming call.
							if (!app_.isEnabledAutoAnswer() && !answerDialogReplied_) {
								showAnswerDialog(line);
							}
						} else if (callStatus == LineHandler.LineStatus.REMOTE_RINGING) {
							if (!wakeLockDialing_.isHeld()) {
								wakeLockDialing_.acquire();
							}
							String newText = getString(R.string.statusbar_call_remote_ringing);
							statusBarText_.setText(newText);
						} else if (callStatus == LineHandler.LineStatus.EARLYMEDIA) {
							if (wakeLockDialing_.isHeld()) {
								wakeLockDialing_.release();
							}
							String newText = getString(R.string.statusbar_call_earlymedia);
							statusBarText_.setText(newText);

							// Launch Video Composer
							app_.showVideoComposer(true);
						} else if (callStatus == LineHandler.LineStatus.CONNECTED) {
							if (wakeLockDialing_.isHeld()) {
								wakeLockDialing_.release();
							}
							String newText = getString(R.string.statusbar_call_connected);
							statusBarText_.setText(newText);

							// Launch Video Composer
							app_.showVideoComposer(true);
						} else if (callStatus == LineHandler.LineStatus.DISCONNECTED) {
							if (wakeLockDialing_.isHeld()) {
								wakeLockDialing_.release();
							}
							// Already on the UI thread, so the posted dismiss runs at once.
							if (answerDialog_.isShowing()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										answerDialog_.dismiss();
									}
								});
							}
							String newText = getString(R.string.statusbar_call_disconnected);
							statusBarText_.setText(newText);
						}
					} else { // line is FREE
						// Register state
						if (app_.getEndpointHandler().getRegisterStatus() == EndpointHandler.EndpointStatus.REGISTERED) {
							if (wakeLockDialing_.isHeld()) {
								wakeLockDialing_.release();
							}

							// If client is ClearSea, append the extension to Registration text
							String alias = app_.getMySipAlias();
							// A null alias becomes empty so the string handling below cannot fail.
							if (alias == null) alias = "";

							if (app_.isCSDVRSBuild()) {
								// Get and keep only the user-part of the SIP
								// user-name.
								String domain_separator = "@";
								int domain_separator_idx = alias.lastIndexOf(domain_separator.charAt(0));
								// Keeps the part before the last '@', e.g. "1234@host" becomes
								// "1234"; an alias starting with '@' (index 0) or without one is
								// kept whole.
								if (domain_separator_idx > 0) {
									alias = alias.substring(0, domain_separator_idx);
								}
							}

							String msg = alias;
							if (app_.isClearSeaClient()) {
								// The extension from the core settings is added in parentheses
								// when present, e.g. "1234 (56)".
								String extension = app_.getCoreSettings().optString("extension", null);
								if (extension != null) {
									msg += " (" + extension + ")";
								}
							}

							statusBarText_.setBackgroundResource(R.color.statusbar_good);

							// Add the information about the contact syncing
							// process.
							if (app_.getContactsHandler().isSyncing()) {
								// Each running sync appends " - " and its notice, so both can
								// appear.
								msg += " - " + getString(R.string.statusbar_contact_syncing);
							}
							// Add the information about the call-history
							// syncing process.
							if (app_.getHistoryHandler().isSyncing()) {
								msg += " - " + getString(R.string.statusbar_history_syncing);
							}

							callButton_.setImageResource(R.drawable.ic_call_enabled);
							callButton_.setEnabled(true);
							statusBarText_.setText(msg);
							dialStringEdit_.setEnabled(true);
						}
					}

					// Runs after the line-state branch, so when not registered it overwrites any
					// call text, disables the dial field and drops the wake lock; REGISTERING gets
					// the in-progress color, any other status the bad one.
					if (app_.getEndpointHandler().getRegisterStatus() != EndpointHandler.EndpointStatus.REGISTERED) {
						String registrationErrorMessage;
						if (app_.getEndpointHandler().getRegisterStatus() == EndpointHandler.EndpointStatus.REGISTERING) {
							registrationErrorMessage = getString(R.string.statusbar_registering);
							statusBarText_.setBackgroundResource(R.color.statusbar_inprogress);
						} else {
							registrationErrorMessage = getString(R.string.statusbar_error_not_registered);
							statusBarText_.setBackgroundResource(R.color.statusbar_bad);
						}
						statusBarText_.setText(registrationErrorMessage);
						dialStringEdit_.setEnabled(false);

						if (wakeLockDialing_.isHeld()) {
							wakeLockDialing_.release();
						}
					}

					// Get the system warning.
					JSONObject jsonEvent = app_.getLastSystemWarningJO();
					if (jsonEvent != null) {
						// Cleared before parsing, so each warning is handled by one sync only,
						// even if its JSON fails to parse.
						app_.clearLastSystemWarningJO();

						try {
							JSONObject jsonDetail = jsonEvent.getJSONObject("details");
							if (jsonDetail != null) {
								String warning = jsonDetail.getString("warning");
								Log.e(TAG, "System warning: " + warning);

								if (warning.equals("unsupportedDevice")) {
									// Get default preferences
									// for the application...
									SharedPreferences prefs = getSharedPreferences(
											SettingsActivity.getConfigureName(),
											Context.MODE_PRIVATE);

									// Get version from preferences.
									String sw_version_last_detected = prefs.getString(
											getString(R.string.key_systemWarning_unsupportedDevice),
											"");

									boolean show_message = true;

									// The warning is shown once per application version: the
									// version shown is stored under a preference key and matched
									// next time. Without app info, nothing is stored and the
									// message shows every time; a missing version compares as
									// "?.?.??".
									JSONObject jsonClientInfo = app_.getAppInfo();
									if (jsonClientInfo != null) {
										String sw_version = jsonClientInfo.optString("version", "?.?.??");

										if (sw_version_last_detected.equals(sw_version)) {
											// A message was already shown (for the version detected).
											// Do not repeat it.
											show_message = false;
										} else {
											// Store a new value for that key
											SharedPreferences.Editor editor = prefs.edit();
											editor.putString(
													getString(R.string.key_systemWarning_unsupportedDevice),
													sw_version);
											editor.commit();
										}
									}

									if (show_message) {
										String model = jsonDetail.optString("model", "unknown");
										// The message template is filled with the device model,
										// "unknown" when absent.
										String msg = String.format(
												getString(R.string.msg_systemWarning_unsupportedDevice),
												model);
										showMessage(getString(R.string.msg_systemError_deviceError_title),
												msg);
									}
								}
							}
						} catch (JSONException ex) {
							Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
						}
					}
				} else if (app_.getStatus() == MiroidApplication.Status.SYSTEM_ERROR) {
					// Get the system error.
					JSONObject jsonEvent = app_.getLastSystemErrorJO();
					// The system error is not cleared, so each sync repeats this, but
					// quitWithMessage shows only its first dialog.
					if (jsonEvent != null) {
						try {
							JSONObject jsonDetail = jsonEvent.getJSONObject("details");
							if (jsonDetail != null) {
								String error = jsonDetail.getString("error");
								Log.e(TAG, "System Error: " + error);

								if (error.equals("unreachableDNS")) {
									quitWithMessage(
											getString(R.string.msg_systemError_networkError_title),
											getString(R.string.msg_systemError_unreachableDNS));
								} else if (error.equals("networkFailure")) {
									quitWithMessage(
											getString(R.string.msg_systemError_networkError_title),
											getString(R.string.msg_systemError_networkFailure));
								} else if (error.equals("unlicensedDevice")) {
									String model = jsonDetail.optString("model", "unknown");
									String msg = String.format(
											getString(R.string.msg_systemError_unlicensedDevice),
											model);
									quitWithMessage(
											getString(R.string.msg_systemError_deviceError_title),
											msg);
								} else {
									// Unknown error codes use the generic text as both title and
									// message.
									quitWithMessage(
											getString(R.string.msg_systemError_generic_error),
											getString(R.string.msg_systemError_generic_error));
								}
							}
						} catch (JSONException ex) {
							Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
						}
					}

					String str = getString(R.string.statusbar_error);
					str += ": SYSTEM ERROR";
					statusBarText_.setText(str);
					statusBarText_.setBackgroundResource(R.color.statusbar_bad);
				} else if (app_.getStatus() == MiroidApplication.Status.PROVISIONING_ERROR) {
					JSONObject jsonEvent = app_.getLastProvisioningErrorJO();
					try {
						JSONObject jsonDetail = jsonEvent.getJSONObject("details");
						if (jsonDetail != null) {
							String error = jsonDetail.getString("error");
							Log.e(TAG, "Provisioning Error: " + error);

							// Error codes not listed here show no dialog, but the status bar below
							// still reports the provisioning error.
							if (error.equals("unsupported")) {
								quitWithMessage(
										getString(R.string.msg_provisioningError_title),
										getString(R.string.msg_provisioningError_unsupported));
							} else if (error.equals("invalidServerVersion")) {
								quitWithMessage(
										getString(R.string.msg_provisioningError_title),
										getString(R.string.msg_provisioningError_invalidServerVersion));
							} else if (error.equals("serverNotConfigured")) {
								quitWithMessage(
										getString(R.string.msg_provisioningError_title),
										getString(R.string.msg_provisioningError_serverNotConfigured));
							} else if (error.equals("serverConnectionFailure")) {
								quitWithMessage(
										getString(R.string.msg_provisioningError_title),
										getString(R.string.msg_provisioningError_serverConnectionFailure));
							} else if (error.equals("unlicensedPlatform")) {
								quitWithMessage(
										getString(R.string.msg_provisioningError_title),
										getString(R.string.msg_provisioningError_unlicensedPlatform));
							} else if (error.equals("missingServerSDKLicense")) {
								quitWithMessage(
										getString(R.string.msg_provisioningError_title),
										getString(R.string.msg_provisioningError_unlicensedSDK));
							}
						}
					} catch (JSONException ex) {
						Log.e(TAG, "A JSONException is occurred error: " + ex.getMessage());
					}

					String str = getString(R.string.statusbar_error);
					str += ": PROVISIONING ERROR";
					statusBarText_.setText(str);
					statusBarText_.setBackgroundResource(R.color.statusbar_bad);
				} else if (app_.getStatus() == MiroidApplication.Status.SDK_INIT_FAILED) {
					String temp = getString(R.string.msg_sdk_init_failed);
					// The same text serves as title, message and status bar text.
					quitWithMessage(temp, temp);
					statusBarText_.setText(temp);
					statusBarText_.setBackgroundResource(R.color.statusbar_bad);
				} else if (app_.getStatus() == MiroidApplication.Status.QUIT_ASAP) {
					String quitAsapMessage = app_.getQuitAsapMessage();

					// The status bar repeats the quit message after its prefix.
					quitWithMessage(getString(R.string.msg_quitAsap_title),
							quitAsapMessage);

					String str = getString(R.string.statusbar_quitAsap);
					str += ": " + quitAsapMessage;
					statusBarText_.setText(str);
					statusBarText_.setBackgroundResource(R.color.statusbar_bad);
				}

				Log.d(TAG, "Refreshed Main gui, Status=" + app_.getStatus());
			}
		});
	}

	/**
	 * True from onStart or onResume until onPause or onStop.
	 */
	public boolean isForeground() {
		return isForeground_;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == dialStringEdit_) {
			// When the DialString loses its focus, hide the input keyboard
			if (!hasFocus) {
				// Hiding the keyboard on focus loss keeps it from staying up over the tabs.
				inputMethodManager_.hideSoftInputFromWindow(
						dialStringEdit_.getWindowToken(), 0);
			}
		} else {
			Log.i(TAG, "Focus of " + v.toString() + " changed, hasFocus: " + hasFocus);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == dialStringEdit_) {
			// When the DialString is touched and the hardware keyboard is
			// exposed, force the focus on the DialString.
			Configuration config = getResources().getConfiguration();
			if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
				dialStringEdit_.requestFocusFromTouch();
				Log.i(TAG, "DialString touched, force focus on DialString.");
			}
		}

		// Returns false so the field still handles the touch itself (cursor, soft keyboard).
		return false;
	}

	/**
	 * Adds the chat tab once chat is enabled; called from onCreate and every syncGUI, with
	 * chatTabAdded_ stopping repeats.
	 */
	private void addIfNeededChatTab() {
		if (app_.isChatEnabled()) {
			if (!chatTabAdded_) {
				chatTabAdded_ = true;

				Intent intent = new Intent(this, ChatsActivity.class);
				TabHost.TabSpec spec = tabHost_.newTabSpec(TAB_CHATS);
				spec.setIndicator(getString(R.string.tab_chatlist_title));
				spec.setContent(intent);
				tabHost_.addTab(spec);

				// Switch to another tab and back to refresh the tab widget
				int idx = tabHost_.getCurrentTab();
				if (idx == 1) {
					tabHost_.setCurrentTab(0);
				} else {
					tabHost_.setCurrentTab(1);
				}
				tabHost_.setCurrentTab(idx);
			}
		}
	}
}
