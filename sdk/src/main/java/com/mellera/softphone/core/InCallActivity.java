/*
 * Shows the in-call video surface created by VideoComposerBridge and turns touches, keys and menu
 * choices into commands on the shared LineHandler. Those commands cover DTMF digits, mute, camera
 * privacy, dropping the call, picture-in-picture, camera switching, and paired start/stop far-end
 * camera control (FECC) actions. On the OpenGL path the bridge draws the menu from textures
 * prepared in onCreate and hit-tests taps; otherwise the Android options menu is rebuilt in
 * onPrepareOptionsMenu, and both paths end in optionMenuTapped. With OpenGL and Froyo or later, a
 * handler polls every 100 ms for rotation or camera changes and re-lays out the video in two
 * phases. Lifecycle callbacks hold a screen-bright wake lock while visible and force camera
 * privacy on pause, undoing it on resume only if this activity turned it on.
 */
package com.mellera.softphone.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.mellera.android.utils.CameraInfo;
import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.softphone.core.VideoLayout.Layout;

import org.json.JSONObject;

/**
 * The activity is its own gesture listener: onTouchEvent feeds gestureDetector_, which calls back
 * onDown, onScroll, onFling and onSingleTapUp here.
 */
public class InCallActivity extends Activity implements GestureDetector.OnGestureListener{

	private static final String TAG="MelleraSDK.InCallActivity";

	/**
	 * onScroll only considers a scroll step whose movement on at least one axis reaches 20 px, and
	 * it picks a direction only when the other axis moved less than 20 px.
	 */
	private static final float GESTURE_DIR_TOLERANCE = 20;

	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog the first time and
	 * returns the cached one afterwards.
	 */
	private static final int DIALOG_KEYPAD = 1;
	private static final int DIALOG_DPAD = 2;

	/**
	 * Two PiP taps count as consecutive only if the second tap's down time is within 250 ms of the
	 * previous one; the same delay is how long TripleTapRunner waits after a tap before deciding.
	 */
	private static final int MAX_TIME_BEFORE_TAP_BECOMES_SINGLETAP = 250; // msec

	/**
	 * These ids serve as the Android menu item ids and also as the texture ids handed to the
	 * bridge, so a GL menu hit returned by sendTouchEventReceiveButtonTapped can go straight into
	 * optionMenuTapped.
	 */
	private static final int MENUID_DROPCALL = 1001;
	private static final int MENUID_STARTAUDIO = 1002;
	private static final int MENUID_STOPAUDIO = 1003;
	private static final int MENUID_STARTVIDEO = 1004;
	private static final int MENUID_STOPVIDEO = 1005;
	private static final int MENUID_KEYPAD = 1006;
	private static final int MENUID_DPAD = 1007;
	private static final int MENUID_SWITCHCAMERA = 1008;
	private static final int MENUID_PIPON = 1009;
	private static final int MENUID_PIPOFF = 1010;

	private static final String STRING_PIP_START_HIDDEN_PREF_OPTION="Hidden";

	/**
	 * Filled lazily by loadDrawableResources; a field stays null when the app package has no
	 * drawable of that name.
	 */
	private Drawable incall_dpad_arrow_down_;
	private Drawable incall_dpad_arrow_left_;
	private Drawable incall_dpad_arrow_right_;
	private Drawable incall_dpad_arrow_up_;
	private Drawable incall_dpad_focus_in_;
	private Drawable incall_dpad_focus_out_;
	private Drawable incall_dpad_zoom_in_;
	private Drawable incall_dpad_zoom_out_;
	private Drawable incall_drop_;
	private Drawable incall_fecc_;
	private Drawable incall_keypad_;
	private Drawable incall_mic_off_;
	private Drawable incall_mic_on_;
	private Drawable incall_videoout_off_;
	private Drawable incall_videoout_on_;
	private Drawable incall_camera_switch_;
	private Drawable incall_pip_switch_on_;
	private Drawable incall_pip_switch_off_;

	/**
	 * FECC action started by the current scroll gesture and not yet stopped. onFling, or a lift in
	 * onTouchEvent, must send the matching stop and clear it; onDown clears it at the start of
	 * each gesture.
	 */
	private FECCAction currentScrollAction_;

	private GestureDetector gestureDetector_;

	private VideoComposerBridge bridge_;

	/**
	 * Non-null only while the back-button confirmation is shown, which keeps showOnCallDialog from
	 * stacking a second dialog.
	 */
	private AlertDialog onCallDialog_;
	/**
	 * Built once in onCreateDialog and reused on every later showDialog call.
	 */
	private Dialog dpadDialog_;
	private Dialog keypadDialog_;

	private LineHandler lineHandler_;

	private VideoLayout videoLayout_;
	private CoreTranslationsHandler translations_;

	private MelleraCoreJNI coreJNI_;
	/**
	 * True between onStart/onResume and onPause/onStop; checkUpdatedLayout does nothing while it
	 * is false.
	 */
	private boolean isForeground_ = false;

	/**
	 * Orientation of the current layout; it picks dialog gravity and turns PiP dragging off in
	 * portrait.
	 */
	private boolean usePortrait_;

	/**
	 * Tracks whether either menu (Android or GL) is showing, so taps, the menu key and back can
	 * toggle or close it consistently.
	 */
	boolean isOptionMenuOpen_ = false;

	/**
	 * Chooses the GL-drawn menu and PiP dragging over the Android options menu.
	 */
	private boolean isUsingOpenGL_ = false;

	private TripleTapRunner tripleTapTimerTask_;

	/**
	 * Set when a touch goes down inside the PiP rectangle; while it is true, moves drag the PiP
	 * and the gesture detector is bypassed.
	 */
	private boolean isInPIPMovement_= false;
	/**
	 * Created in onCreate, acquired in onStart/onResume and released in onPause/onStop/onDestroy.
	 */
	PowerManager.WakeLock wakeLockScreenBrightness_;

	/**
	 * Offset from the touch point to the PiP's top-left corner, kept so the PiP moves without
	 * jumping. Example: left 500, touch x 530 gives offset -30, so a move to x 600 puts left at
	 * 570.
	 */
	int pipTouchOffsetX_;
	int pipTouchOffsetY_;

	/**
	 * Only the four D-pad arrow keys map to an action. Every other key yields null, which makes
	 * onKeyDown and onKeyUp fall through to menu, DTMF or default handling.
	 */
	private FECCAction convKeyEventToFECCAction(KeyEvent event){

		FECCAction action = null;

		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT){
			action = FECCAction.FECC_ACTION_LEFT;
		}else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT){
			action = FECCAction.FECC_ACTION_RIGHT;
		}else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
			action = FECCAction.FECC_ACTION_UP;
		}else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN){
			action = FECCAction.FECC_ACTION_DOWN;
		}

		return action;
	}

	/**
	 * Each icon is looked up by name in the app's own package, and the lookup runs only while its
	 * field is still null. getIdentifier returns 0 for a missing name, so that field stays null
	 * and its menu item or D-pad button gets no image. Both menu paths call this before showing,
	 * so repeated calls just fill gaps.
	 */
	private void loadDrawableResources(){

		Resources resources = getResources();
		String pkgName = this.getPackageName();

		if (incall_dpad_arrow_down_ == null){
			int res = resources.getIdentifier("incall_dpad_arrow_down", "drawable", pkgName);
			if (res > 0){
				incall_dpad_arrow_down_ = resources.getDrawable(res);
			}
		}

		if (incall_dpad_arrow_left_ == null){
			int res = resources.getIdentifier("incall_dpad_arrow_left", "drawable", pkgName);
			if (res > 0){
				incall_dpad_arrow_left_ = resources.getDrawable(res);
			}
		}

		if (incall_dpad_arrow_right_ == null){
			int res = resources.getIdentifier("incall_dpad_arrow_right", "drawable", pkgName);
			if (res > 0){
				incall_dpad_arrow_right_ = resources.getDrawable(res);
			}
		}

		if (incall_dpad_arrow_up_ == null){
			int res = resources.getIdentifier("incall_dpad_arrow_up", "drawable", pkgName);
			if (res > 0){
				incall_dpad_arrow_up_ = resources.getDrawable(res);
			}
		}

		if (incall_dpad_focus_in_ == null){
			int res = resources.getIdentifier("incall_dpad_focus_in", "drawable", pkgName);
			if (res > 0){
				incall_dpad_focus_in_ = resources.getDrawable(res);
			}
		}

		if (incall_dpad_focus_out_ == null){
			int res = resources.getIdentifier("incall_dpad_focus_out", "drawable", pkgName);
			if (res > 0){
				incall_dpad_focus_out_ = resources.getDrawable(res);
			}
		}

		if (incall_dpad_zoom_in_ == null){
			int res = resources.getIdentifier("incall_dpad_zoom_in", "drawable", pkgName);
			if (res > 0){
				incall_dpad_zoom_in_ = resources.getDrawable(res);
			}
		}

		if (incall_dpad_zoom_out_ == null){
			int res = resources.getIdentifier("incall_dpad_zoom_out", "drawable", pkgName);
			if (res > 0){
				incall_dpad_zoom_out_ = resources.getDrawable(res);
			}
		}

		if (incall_drop_ == null){
			int res = resources.getIdentifier("incall_drop", "drawable", pkgName);
			if (res > 0){
				incall_drop_ = resources.getDrawable(res);
			}
		}

		if (incall_fecc_ == null){
			int res = resources.getIdentifier("incall_fecc", "drawable", pkgName);
			if (res > 0){
				incall_fecc_ = resources.getDrawable(res);
			}
		}

		if (incall_keypad_ == null){
			int res = resources.getIdentifier("incall_keypad", "drawable", pkgName);
			if (res > 0){
				incall_keypad_ = resources.getDrawable(res);
			}
		}

		if (incall_mic_off_ == null){
			int res = resources.getIdentifier("incall_mic_off", "drawable", pkgName);
			if (res > 0){
				incall_mic_off_ = resources.getDrawable(res);
			}
		}

		if (incall_mic_on_ == null){
			int res = resources.getIdentifier("incall_mic_on", "drawable", pkgName);
			if (res > 0){
				incall_mic_on_ = resources.getDrawable(res);
			}
		}

		if (incall_videoout_off_ == null){
			int res = resources.getIdentifier("incall_videoout_off", "drawable", pkgName);
			if (res > 0){
				incall_videoout_off_ = resources.getDrawable(res);
			}
		}

		if (incall_videoout_on_ == null){
			int res = resources.getIdentifier("incall_videoout_on", "drawable", pkgName);
			if (res > 0){
				incall_videoout_on_ = resources.getDrawable(res);
			}
		}

		if (incall_camera_switch_ == null){
			int res = resources.getIdentifier("incall_camera_switch", "drawable", pkgName);
			if (res > 0){
				incall_camera_switch_ = resources.getDrawable(res);
			}
		}

		if (incall_pip_switch_on_ == null){
			int res = resources.getIdentifier("incall_pip_on", "drawable", pkgName);
			if (res > 0){
				incall_pip_switch_on_ = resources.getDrawable(res);
			}
		}

		if (incall_pip_switch_off_ == null){
			int res = resources.getIdentifier("incall_pip_off", "drawable", pkgName);
			if (res > 0){
				incall_pip_switch_off_ = resources.getDrawable(res);
			}
		}
	}

	/**
	 * On the GL path, a tap opens the menu when it is closed. When it is open, the tap is
	 * hit-tested by the bridge, any positive id is dispatched, and the menu is hidden either way;
	 * true is returned so the gesture ends here. Without GL it opens the Android options menu if
	 * closed and returns false. The coordinates only matter for hit-testing an open GL menu.
	 */
	private boolean manageSingleTapUp(int x, int y) {

		boolean isConsumed = false;

		if (isUsingOpenGL_){
			if (isOptionMenuOpen_){

				int returnedTappedId = bridge_.sendTouchEventReceiveButtonTapped(x, y);
				if (returnedTappedId > 0){
					this.optionMenuTapped(returnedTappedId);
				}

				bridge_.setMenuVisibility(false, "");
				isOptionMenuOpen_ = false;
			}else{
				showOptionsMenuOpenGL();
			}
			isConsumed = true;
		}else{
			if (!isOptionMenuOpen_){
				openOptionsMenu();
			}
		}

		return isConsumed;
	}

	/**
	 * First phase of a rotation, run once per change by checkUpdatedLayout while the display has
	 * not yet reported the new size. It passes the expected width and height and false as the last
	 * argument, where updateLayout passes the measured display size and true.
	 */
	private void preUpdateLayout(int newOrientation, int rotation, int width, int height){

		Log.i(TAG, "JNIHWDecoder: preUpdateLayout called");

		if(newOrientation == Configuration.ORIENTATION_LANDSCAPE){
			if (videoLayout_ != null){
				usePortrait_ = false;
				videoLayout_.changeLayout(Layout.LAYOUT_LANDSCAPE, width, height, rotation, naturalOrientation_, false);
			}
		}else if(newOrientation==Configuration.ORIENTATION_PORTRAIT){
			if (videoLayout_ != null){
				usePortrait_ = true;
				videoLayout_.changeLayout(Layout.LAYOUT_PORTRAIT, width, height, rotation, naturalOrientation_, false);
			}
		}
	}

	/**
	 * The three arrays are parallel, so index i ties a drawable name, a menu id and a translated
	 * title together. For example, index 3 pairs incall_mic_off with MENUID_STOPAUDIO and the
	 * MIC_OFF title. Keep them aligned when adding entries. Each icon is decoded as ARGB_8888 and
	 * saved in the bridge together with a 128x128 image of its title text.
	 */
	private void prepareMenuImageBuffersForTextures(){

		Resources resources = getResources();
		String pkgName = this.getPackageName();

		String[] drawables = {"incall_drop", "incall_fecc", "incall_keypad", "incall_mic_off", "incall_mic_on", "incall_videoout_off", "incall_videoout_on", "incall_camera_switch", "incall_pip_on", "incall_pip_off"};
		int[] ids = {MENUID_DROPCALL, MENUID_DPAD, MENUID_KEYPAD, MENUID_STOPAUDIO, MENUID_STARTAUDIO, MENUID_STOPVIDEO, MENUID_STARTVIDEO, MENUID_SWITCHCAMERA, MENUID_PIPON, MENUID_PIPOFF};
		String[] titles = {translations_.getStringFromCoreTranslations("INCALL_MENU_DROP"), translations_.getStringFromCoreTranslations("INCALL_MENU_FECC"), translations_.getStringFromCoreTranslations("INCALL_MENU_KEYPAD"), translations_.getStringFromCoreTranslations("INCALL_MENU_MIC_OFF"), translations_.getStringFromCoreTranslations("INCALL_MENU_MIC_ON"), translations_.getStringFromCoreTranslations("INCALL_MENU_CAMERA_OFF"), translations_.getStringFromCoreTranslations("INCALL_MENU_CAMERA_ON"), translations_.getStringFromCoreTranslations("INCALL_MENU_SWITCH_CAMERA"), translations_.getStringFromCoreTranslations("INCALL_MENU_PIP_ON"), translations_.getStringFromCoreTranslations("INCALL_MENU_PIP_OFF")};

		BitmapFactory.Options opts = new BitmapFactory.Options();
		Config conf = Config.ARGB_8888;
		opts.outWidth = 128;
		opts.outHeight = 128;
		opts.inPreferredConfig = conf;
		for (int i = 0; i < drawables.length; i++){

			String drawable = drawables[i];

			int res = resources.getIdentifier(drawable, "drawable", pkgName);

			Bitmap bitmap = BitmapFactory.decodeResource(resources, res, opts);

			bridge_.saveNamedTexture(ids[i], drawable, bridge_.getRGBBufferFromBitmap(bitmap), bridge_.getRGBBufferFromText(titles[i], 128, 128, 13), bitmap.getWidth(), bitmap.getHeight());
		}
	}

	/**
	 * Reads the live display size and orders the sides to fit the requested orientation. Example:
	 * a display reporting 720x1280 when LANDSCAPE is requested yields changeLayout(..., 1280, 720,
	 * ...).
	 */
	private void updateLayout(int newOrientation, int rotation){

		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();

		Log.i(TAG, "JNIHWDecoder: updateLayout called");

		if(newOrientation == Configuration.ORIENTATION_LANDSCAPE){
			if (videoLayout_ != null){
				int maxSide = Math.max(width,  height);
				int minSide = Math.min(width,  height);

				usePortrait_ = false;
				videoLayout_.changeLayout(Layout.LAYOUT_LANDSCAPE, maxSide, minSide, rotation, naturalOrientation_, true);
			}
		}else if(newOrientation==Configuration.ORIENTATION_PORTRAIT){
			if (videoLayout_ != null){

				int minSide = Math.min(width, height);
				int maxSide = Math.max(width, height);

				usePortrait_ = true;
				videoLayout_.changeLayout(Layout.LAYOUT_PORTRAIT, minSide, maxSide, rotation, naturalOrientation_, true);	
			}
		}
	}

	/**
	 * lastRotation_ and lastCameraBackFront_ hold the rotation and camera side of the last
	 * committed layout, and orientationChangeStarted_ marks a change whose preUpdateLayout already
	 * ran but whose final layout has not.
	 */
	int lastRotation_;
	private boolean orientationChangeStarted_ = false;
	boolean lastCameraBackFront_;
	/**
	 * Count of consecutive quick taps on the PiP (0 for the first), shared with TripleTapRunner,
	 * which resets it when it acts.
	 */
	public int tapDownTimeRecordsIndex_ = 0;
	public long[] tapDownTimeRecords_ = new long[3];
	public long lastTapDownEventTime_;

	/**
	 * Both handlers are created during construction on the main thread, so their posted runnables
	 * run on the UI thread.
	 */
	private Runnable updateRotationTimerTask_;
	private Handler updateRotationTimerHandler_ = new Handler();
	private Handler tripleTapTimerHandler_ = new Handler();
	/**
	 * Called every 100 ms by updateRotationTimerTask_. It acts when the rotation differs from the
	 * last committed one, a change is pending, or the camera side changed. The target orientation
	 * comes from the natural orientation plus the rotation. Example: a natural-portrait 720x1280
	 * phone turned to ROTATION_90 targets landscape 1280x720. While the display still reports
	 * 720x1280, preUpdateLayout runs once. On a later tick where the surface and display both
	 * report 1280x720, the rotation and camera are recorded and updateLayout finalises.
	 */
	public void checkUpdatedLayout() {
		if (videoLayout_ != null && isForeground_){
			int rotation = getRotation();
			CapturerVideo_Camera capturer = CapturerVideo_Camera.getInstanceNotSynchronized();
			// Without a capturer no check happens at all, so layout is not updated until one
			// exists.
			if (capturer != null && (lastRotation_ != rotation || orientationChangeStarted_ || lastCameraBackFront_ != capturer.usingBackCamera())){
				Display display = getWindowManager().getDefaultDisplay(); 
				int width = display.getWidth();
				int height = display.getHeight();

				int newOrientation = Configuration.ORIENTATION_LANDSCAPE;

				if (naturalOrientation_ == Configuration.ORIENTATION_PORTRAIT){
					if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
						newOrientation = Configuration.ORIENTATION_PORTRAIT;
					}else{
						newOrientation = Configuration.ORIENTATION_LANDSCAPE;
					}
				}else{
					if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
						newOrientation = Configuration.ORIENTATION_PORTRAIT;
					}else{
						newOrientation = Configuration.ORIENTATION_LANDSCAPE;
					}
				}

				int newWidth, newHeight;
				if (newOrientation == Configuration.ORIENTATION_LANDSCAPE){
					newWidth = Math.max(width, height);
					newHeight = Math.min(width, height);
				}else{
					newWidth = Math.min(width, height);
					newHeight = Math.max(width, height);
				}

				Log.i(TAG, "JNIHWDecoder: naturalOrientation is " + (naturalOrientation_ == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE") + ", videoLayout_.getSurfaceWidth()=" + videoLayout_.getSurfaceWidth() + ", newWidth=" + newWidth + ", videoLayout_.getSurfaceHeight()=" + videoLayout_.getSurfaceHeight() + ", newHeight=" + newHeight + ", width=" + width + ", height=" + height);

				// All four sizes must agree before committing. Until then
				// orientationChangeStarted_ stays true, so each tick re-checks even if the
				// rotation no longer differs.
				if (videoLayout_.getSurfaceWidth() == newWidth && videoLayout_.getSurfaceHeight() == newHeight && width == newWidth && height == newHeight){
					orientationChangeStarted_ = false;
					lastRotation_ = rotation;
					lastCameraBackFront_ = capturer.usingBackCamera();
					if (newOrientation == Configuration.ORIENTATION_LANDSCAPE){
						updateLayout(Configuration.ORIENTATION_LANDSCAPE, rotation);
					}else{
						updateLayout(Configuration.ORIENTATION_PORTRAIT, rotation);
					}
				}else{
					// Keeps preUpdateLayout to a single call per pending change, however many
					// ticks it takes for the sizes to settle.
					if (!orientationChangeStarted_){
						orientationChangeStarted_ = true;
						if (newOrientation == Configuration.ORIENTATION_LANDSCAPE){
							preUpdateLayout(Configuration.ORIENTATION_LANDSCAPE, rotation, newWidth, newHeight);
						}else{
							preUpdateLayout(Configuration.ORIENTATION_PORTRAIT, rotation, newWidth, newHeight);
						}
					}
				}
			}
		}
	}

	/**
	 * Display.getRotation exists only from Froyo (API 8), so older devices are treated as
	 * unrotated.
	 */
	public int getRotation(){

		int rotation = Surface.ROTATION_0;
		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.FROYO){
			rotation = Surface.ROTATION_0; 
		}else{
			rotation = getWindowManager().getDefaultDisplay().getRotation();
		}

		return rotation;
	}

	/**
	 * Posts to the UI thread, so it may be called from any thread. It clears the field so the next
	 * back press builds a fresh dialog.
	 */
	public void hideOnCallDialog() {

		runOnUiThread(new Runnable() {
			public void run() {
				if(onCallDialog_!=null){
					onCallDialog_.hide();
					onCallDialog_=null;
				}		
			}
		});
	}

	public boolean isForeground() {
		return isForeground_;
	}

	/**
	 * True only on the OpenGL and Froyo-or-later path of onCreate. When it is false, switchCamera
	 * re-applies a fixed landscape layout to the capturer.
	 */
	public boolean deviceSupportsRotationChange_ = false;
	/**
	 * Defaults to portrait and is only recomputed in onCreate on the rotation-capable path.
	 */
	public int naturalOrientation_ = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Reached from TripleTapRunner once three quick taps land on the PiP; it flips between front
	 * and back camera.
	 */
	public synchronized void manageTripleTap(){

		switchCamera();
	}

	/**
	 * super is never called, so back never closes the activity directly; it asks whether to drop
	 * the call, and closes the GL menu if it was open.
	 */
	@Override
	public void onBackPressed(){
		showOnCallDialog(lineHandler_);

		if (isOptionMenuOpen_){
			isOptionMenuOpen_ = false;
			bridge_.setMenuVisibility(false, "");
		}
	}

	/**
	 * Posted 250 ms after each PiP tap, replacing the previous post. If the count has reached 2,
	 * three taps arrived each within 250 ms of the last, so the camera is switched. If the count
	 * is unchanged since posting, the series ended with one or two taps and is treated as a single
	 * tap. Example: taps at 0, 150 and 300 ms give counts 0, 1 and 2, and the switch happens. A
	 * tap at 400 ms after one at 0 restarts the count at 0.
	 */
	private class TripleTapRunner implements Runnable{

		InCallActivity parent_;
		TripleTapRunner(InCallActivity parent){
			parent_= parent;
		}

		long tapIndexWhenPosted_;

		public void run(){

			if (parent_.tapDownTimeRecordsIndex_ >= 2){
				parent_.tapDownTimeRecordsIndex_ = 0;
				parent_.manageTripleTap();
			}else if (parent_.tapDownTimeRecordsIndex_ == tapIndexWhenPosted_){
				parent_.tapDownTimeRecordsIndex_ = 0;
				manageSingleTapUp(0, 0);
			}

		}

		public void setTapDownIndexWhenRunnerPosted(long tapDownIndexWhenRunnerPosted){
			tapIndexWhenPosted_ = tapDownIndexWhenRunnerPosted;
		}
	}

	/**
	 * Order matters here. The shared handlers and bridge must be set before
	 * prepareMenuImageBuffersForTextures reads translations_ and bridge_. The rendering path must
	 * be decided before createSurface receives it. The surface must exist before updateLayout can
	 * apply the first layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "onCreate " + hashCode());
		super.onCreate(savedInstanceState);

		coreJNI_ = MelleraCoreJNI.getInstance();

		coreJNI_.addInCallActivity(this);

		lineHandler_ = ApplicationHandler.getApplicationHandler().getLineHandler();
		translations_ = ApplicationHandler.getApplicationHandler().getCoreTranslationsHandler();

		bridge_ = VideoComposerBridge.getInstance();

		lastRotation_ = 0;
		// Re-posts itself every 100 ms until onDestroy removes it. It is only started in the
		// rotation-capable branch below.
		updateRotationTimerTask_ = new Runnable(){
			public synchronized void run(){
				checkUpdatedLayout();
				updateRotationTimerHandler_.postDelayed(this, 100); // 10 times a second
			}
		};

		tripleTapTimerTask_ = new TripleTapRunner(this);

		boolean canUseGLMixing = bridge_.isFastOpenGL();
		if (canUseGLMixing && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			lastRotation_ = getRotation();
			// Removing any earlier post first keeps exactly one polling runnable queued.
			updateRotationTimerHandler_.removeCallbacks(updateRotationTimerTask_);
			updateRotationTimerHandler_.postDelayed(updateRotationTimerTask_, 100); // 10 times a second

			// Example: ROTATION_90 with a 1280x720 screen means the device is turned from a
			// natural portrait position.
			int screenHeight = this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
			int screenWidth = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
			// the natural orientation is portrait when the current rotation and the screen proportions agree on it
			if(((((lastRotation_== Surface.ROTATION_0))||((lastRotation_== Surface.ROTATION_180)))&& screenHeight > screenWidth) ||
					((((lastRotation_== Surface.ROTATION_90))||((lastRotation_== Surface.ROTATION_270)))&& screenWidth > screenHeight) ){
				naturalOrientation_ = Configuration.ORIENTATION_PORTRAIT;
			}else{
				naturalOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
			}

			if (screenHeight < screenWidth){
				usePortrait_ = false;
			}else{
				usePortrait_ = true;
			}

			isUsingOpenGL_ = true;
			deviceSupportsRotationChange_ = true;

			// The sensor decides orientation here, and checkUpdatedLayout follows it.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else{
			// Fallback for devices before Froyo or without fast OpenGL: the screen is locked to
			// landscape. isUsingOpenGL_ still follows the bridge, so a GL device before Froyo
			// keeps the GL menu but gets no rotation polling.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			usePortrait_ = false;
			isUsingOpenGL_ = canUseGLMixing;
			deviceSupportsRotationChange_ = false;
		}

		// The bridge needs these textures before showOptionsMenuOpenGL can draw the GL menu.
		if (isUsingOpenGL_){
			prepareMenuImageBuffersForTextures();
		}

		videoLayout_ = bridge_.createSurface(this, isUsingOpenGL_, usePortrait_ ? Layout.LAYOUT_PORTRAIT : Layout.LAYOUT_LANDSCAPE, getRotation(), deviceSupportsRotationChange_);

		gestureDetector_ = new GestureDetector(this, this);
		setContentView(videoLayout_);

		// Hardware volume keys adjust the voice-call stream during the call.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held.
		// ON_AFTER_RELEASE lets it stay on a little longer after release.
		wakeLockScreenBrightness_ = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);

		// Applies the first layout from the real display size, because createSurface only received
		// the orientation and rotation.
		if (usePortrait_){
			updateLayout(Configuration.ORIENTATION_PORTRAIT, getRotation());
		}else{
			updateLayout(Configuration.ORIENTATION_LANDSCAPE, getRotation());
		}
	}

	/**
	 * Each dialog is built once and cached, so its gravity is fixed by usePortrait_ as it was when
	 * first shown. Any key press dismisses it, and a touch outside cancels it. Unknown ids return
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		if(id == DIALOG_KEYPAD){

			if(keypadDialog_==null){

				keypadDialog_ = new Dialog(this, android.R.style.Theme_Light_Panel);

				keypadDialog_.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
						dialogInterface.dismiss();
						return true;
					}
				});

				Window window = keypadDialog_.getWindow();

				keypadDialog_.setCanceledOnTouchOutside(true);

				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// requestFeature must precede setContentView, which is called only after the table
				// is filled.
				window.requestFeature(Window.FEATURE_NO_TITLE);
				window.setFeatureInt(Window.FEATURE_NO_TITLE, 0);

				if (usePortrait_){
					window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				}else{
					window.setGravity(Gravity.TOP| Gravity.RIGHT);
				}

				TableLayout tableLayout = new TableLayout(keypadDialog_.getContext());
				tableLayout.setPadding(10, 10, 10, 10);

				// Each row fills itself in an anonymous TableRow initializer. An exception is
				// logged and leaves that row with whatever buttons were already added.
				tableLayout.addView(new TableRow(keypadDialog_.getContext()){
					{
						try {
							addView(new KeypadButton(getContext(), "1", lineHandler_));
							addView(new KeypadButton(getContext(), "2", lineHandler_));
							addView(new KeypadButton(getContext(), "3", lineHandler_));
						} catch (Exception e) {
							Log.e(TAG, "Exception", e);
						}
					}
				});

				tableLayout.addView(new TableRow(keypadDialog_.getContext()){
					{
						try {
							addView(new KeypadButton(getContext(), "4", lineHandler_));
							addView(new KeypadButton(getContext(), "5", lineHandler_));
							addView(new KeypadButton(getContext(), "6", lineHandler_));
						} catch (Exception e) {
							Log.e(TAG, "Exception", e);
						}
					}
				});

				tableLayout.addView(new TableRow(keypadDialog_.getContext()){
					{
						try {
							addView(new KeypadButton(getContext(), "7", lineHandler_));
							addView(new KeypadButton(getContext(), "8", lineHandler_));
							addView(new KeypadButton(getContext(), "9", lineHandler_));
						} catch (Exception e) {
							Log.e(TAG, "Exception", e);
						}
					}
				});

				tableLayout.addView(new TableRow(keypadDialog_.getContext()){
					{
						try {
							addView(new KeypadButton(getContext(), "*", lineHandler_));
							addView(new KeypadButton(getContext(), "0", lineHandler_));
							addView(new KeypadButton(getContext(), "#", lineHandler_));
						} catch (Exception e) {
							Log.e(TAG, "Exception", e);
						}
					}
				});

				keypadDialog_.setContentView(tableLayout);
			}

			dialog = keypadDialog_;

		}else if(id == DIALOG_DPAD){

			if(dpadDialog_==null){

				dpadDialog_ = new Dialog(this, android.R.style.Theme_Light_Panel);

				dpadDialog_.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
						dialogInterface.dismiss();
						return true;
					}
				});

				Window window = dpadDialog_.getWindow();

				dpadDialog_.setCanceledOnTouchOutside(true);

				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				window.requestFeature(Window.FEATURE_NO_TITLE);
				window.setFeatureInt(Window.FEATURE_NO_TITLE, 0);

				if (usePortrait_){
					window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				}else{
					window.setGravity(Gravity.TOP| Gravity.RIGHT);
				}

				TableLayout tableLayout = new TableLayout(dpadDialog_.getContext());
				tableLayout.setPadding(10, 10, 10, 10);

				tableLayout.addView(new TableRow(dpadDialog_.getContext()){
					{
						try {
							// The icons come from loadDrawableResources, which both menu paths run
							// before a DPAD item can be chosen. The first row holds up and the
							// second left/down/right, forming an arrow cross flanked by focus and
							// zoom keys.
							addView(new DpadButton(getContext(), incall_dpad_focus_in_, FECCAction.FECC_ACTION_FOCUSIN, lineHandler_));
							addView(new DpadButton(getContext(), incall_dpad_zoom_in_, FECCAction.FECC_ACTION_ZOOMIN, lineHandler_));
							addView(new DpadButton(getContext(), incall_dpad_arrow_up_, FECCAction.FECC_ACTION_UP, lineHandler_));
							addView(new DpadButton(getContext(), incall_dpad_zoom_out_, FECCAction.FECC_ACTION_ZOOMOUT, lineHandler_));
						} catch (Exception e) {
							Log.e(TAG, "Exception", e);
						}
					}
				});

				tableLayout.addView(new TableRow(dpadDialog_.getContext()){
					{
						try {
							addView(new DpadButton(getContext(), incall_dpad_focus_out_, FECCAction.FECC_ACTION_FOCUSOUT, lineHandler_));
							addView(new DpadButton(getContext(), incall_dpad_arrow_left_, FECCAction.FECC_ACTION_LEFT, lineHandler_));
							addView(new DpadButton(getContext(), incall_dpad_arrow_down_, FECCAction.FECC_ACTION_DOWN, lineHandler_));
							addView(new DpadButton(getContext(), incall_dpad_arrow_right_, FECCAction.FECC_ACTION_RIGHT, lineHandler_));
						} catch (Exception e) {
							Log.e(TAG, "Exception", e);
						}
					}
				});
				dpadDialog_.setContentView(tableLayout);

			}

			dialog = dpadDialog_;

		}

		return dialog; 
	}

	/**
	 * Unregisters from the core, stops rotation polling and releases the wake lock only if it is
	 * still held.
	 */
	@Override
	protected void onDestroy() {

		Log.i(TAG, "onDestroy " + hashCode());

		super.onDestroy();
		isForeground_ = false;

		coreJNI_.removeInCallActivity(this);

		if (updateRotationTimerTask_ != null){
			updateRotationTimerHandler_.removeCallbacks(updateRotationTimerTask_);
		}

		if (wakeLockScreenBrightness_.isHeld()) {
			wakeLockScreenBrightness_.release();
		}
	}

	/**
	 * Starts every gesture with no scroll action, so a stop is never sent for a previous gesture's
	 * action.
	 */
	@Override
	public boolean onDown(MotionEvent e) {

		currentScrollAction_ = null;

		return false;
	}

	/**
	 * A fling ends a scroll-started camera move by sending its stop; a fling without a preceding
	 * scroll action is not consumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		boolean isConsumed = false;

		if (currentScrollAction_ != null){
			lineHandler_.sendFECC(currentScrollAction_, false);
			currentScrollAction_ = null;
			isConsumed = true;
		}

		return isConsumed;
	}

	/**
	 * Arrow keys start a FECC move that onKeyUp stops. On the GL path the menu key toggles the
	 * bridge menu, and the event is still passed to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isConsumed = false;
		FECCAction action = convKeyEventToFECCAction(event);

		if (action != null){
			lineHandler_.sendFECC(action, true);
			isConsumed = true;
		}else{
			if (isUsingOpenGL_){
				if (keyCode == KeyEvent.KEYCODE_MENU){
					if (isOptionMenuOpen_){
						bridge_.setMenuVisibility(false, "");
						isOptionMenuOpen_ = false;
					}else{
						showOptionsMenuOpenGL();
					}
				}
			}

			isConsumed = super.onKeyDown(keyCode, event);
		}

		return isConsumed;
	}
	/**
	 * Arrow keys stop their FECC move. Other keys are sent as DTMF if their character,
	 * upper-cased, is 0-9, A-F, # or *, and the event is consumed. Example: 'b' sends "B", while
	 * 'g' falls through to super.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean handled = false;
		FECCAction action = convKeyEventToFECCAction(event);

		if (action != null){
			lineHandler_.sendFECC(action, false);
			handled = true;
		}else{
			int charMapping = event.getUnicodeChar();
			if(charMapping!=0){
				char character = (char) charMapping;

				boolean isCharValid= ((character&0x80000000)==0);
				if(isCharValid){
					char upperCaseCharacter = Character.toUpperCase(character);
					isCharValid = ((upperCaseCharacter>='0'&& upperCaseCharacter<='9')||(upperCaseCharacter>='A'&& upperCaseCharacter<='F')
							||(upperCaseCharacter=='#')||(upperCaseCharacter=='*'));
					if(isCharValid){
						lineHandler_.sendDTMF(Character.toString(upperCaseCharacter));
						return true;
					}
				}
			}
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	/**
	 * Long presses are ignored.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Android-menu path of selection handling; the GL path reaches optionMenuTapped from
	 * manageSingleTapUp instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		optionMenuTapped(menuItem.getItemId());
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Also hides the bridge menu, so the flag and both menus end up closed together.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu){
		isOptionMenuOpen_ = false;
		if (isUsingOpenGL_){
			bridge_.setMenuVisibility(false, "");
		}
	}

	/**
	 * If the camera is not already private, it is made private and flagged as in-call requested,
	 * so onResume only undoes what this activity did; privacy the user chose stays on. On the GL
	 * path a finishing activity also asks the capturer to stop.
	 */
	@Override
	protected void onPause() {

		Log.i(TAG, "onPause " + hashCode());
		super.onPause();

		isForeground_ = false;

		wakeLockScreenBrightness_.release();

		if(!lineHandler_.isPrivacyModeOn()){
			lineHandler_.setInCallRequestedPrivacyModeOn(true);	
			lineHandler_.setCameraPrivacyMode(true);
		}

		if (this.isFinishing() && isUsingOpenGL_){
			CapturerVideo_Camera capturer = CapturerVideo_Camera.getInstance();
			if (capturer != null){
				capturer.requestJavaStop();
			}
		}
	}

	/**
	 * Without GL, the Android menu is rebuilt on every opening so each toggle offers the opposite
	 * of the current state. Example: a muted mic shows "mic on" with MENUID_STARTAUDIO. With GL,
	 * the Android menu is emptied and the GL menu shown instead; returning false when it is
	 * already open stops Android from showing anything.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (!isUsingOpenGL_){

			loadDrawableResources();

			isOptionMenuOpen_ = true;

			menu.clear();

			{
				MenuItem menuItem;

				menuItem = menu.add(Menu.NONE, MENUID_DROPCALL, Menu.FIRST, translations_.getStringFromCoreTranslations("INCALL_MENU_DROP"));
				menuItem.setIcon(incall_drop_);


				if(lineHandler_.isMicMuted()){
					menuItem = menu.add(Menu.NONE, MENUID_STARTAUDIO, Menu.FIRST, translations_.getStringFromCoreTranslations("INCALL_MENU_MIC_ON"));
					menuItem.setIcon(incall_mic_on_);
				}else{
					menuItem = menu.add(Menu.NONE, MENUID_STOPAUDIO, Menu.FIRST, translations_.getStringFromCoreTranslations("INCALL_MENU_MIC_OFF"));
					menuItem.setIcon(incall_mic_off_);
				}

				if(lineHandler_.isPrivacyModeOn()){
					menuItem = menu.add(Menu.NONE, MENUID_STARTVIDEO, Menu.FIRST, translations_.getStringFromCoreTranslations("INCALL_MENU_CAMERA_ON"));
					menuItem.setIcon(incall_videoout_on_);
				}else{
					menuItem = menu.add(Menu.NONE, MENUID_STOPVIDEO, Menu.FIRST, translations_.getStringFromCoreTranslations("INCALL_MENU_CAMERA_OFF"));
					menuItem.setIcon(incall_videoout_off_);
				}

				if (!videoLayout_.isPIPOn()){
					menuItem = menu.add(Menu.NONE, MENUID_PIPON, Menu.FIRST, translations_.getStringFromCoreTranslations("INCALL_MENU_PIP_ON"));
					menuItem.setIcon(incall_pip_switch_on_);
				}else{
					menuItem = menu.add(Menu.NONE, MENUID_PIPOFF, Menu.FIRST, translations_.getStringFromCoreTranslations("INCALL_MENU_PIP_OFF"));
					menuItem.setIcon(incall_pip_switch_off_);
				}

				menuItem = menu.add(Menu.NONE, MENUID_KEYPAD, Menu.FIRST, translations_.getStringFromCoreTranslations("INCALL_MENU_KEYPAD"));
				menuItem.setIcon(incall_keypad_);

				menuItem = menu.add(Menu.NONE, MENUID_SWITCHCAMERA, Menu.FIRST, translations_.getStringFromCoreTranslations("INCALL_MENU_SWITCH_CAMERA"));
				menuItem.setIcon(incall_camera_switch_);

				// The FECC item only appears when the call has an outgoing data channel.
				if(lineHandler_.hasDataChannelOut()){
					menuItem = menu.add(Menu.NONE, MENUID_DPAD, Menu.FIRST, translations_.getStringFromCoreTranslations("INCALL_MENU_FECC"));
					menuItem.setIcon(incall_fecc_);
					menuItem.setEnabled(lineHandler_.hasDataChannelOut());
				}
			}

			// Switching camera is disabled when the main camera is the back camera, or when the
			// native side has created no capturer.
			MenuItem menuItem = menu.findItem(MENUID_SWITCHCAMERA);
			CapturerVideo_Camera capturer = CapturerVideo_Camera.getInstance();
			menuItem.setEnabled(capturer != null && capturer.getMainCameraInfo() != CameraInfo.BACK_CAMERA);

		}else{
			menu.clear();
			if (isOptionMenuOpen_){
				return false;
			}
			showOptionsMenuOpenGL();
		}

		return true;
	}

	/**
	 * Reacquires the wake lock if needed, lifts only the privacy this activity imposed in onPause,
	 * and on the GL path restarts the capturer that onPause may have stopped.
	 */
	@Override
	protected void onResume() {

		Log.i(TAG, "onResume " + hashCode());
		super.onResume();
		isForeground_ = true;

		if (!wakeLockScreenBrightness_.isHeld()) {
			wakeLockScreenBrightness_.acquire();
		}

		if (lineHandler_.isInCallRequestedPrivacyModeOn()) {
			lineHandler_.setCameraPrivacyMode(false);
			lineHandler_.setInCallRequestedPrivacyModeOn(false);
		}

		if (isUsingOpenGL_){
			CapturerVideo_Camera capturer = CapturerVideo_Camera.getInstance();
			if (capturer != null){
				capturer.requestJavaStart();
			}
		}
	}

	/**
	 * distanceX and distanceY are the movement since the last scroll callback, while the direction
	 * comes from the down event e1 compared with the current event e2. Example: distanceX 25,
	 * distanceY 5 with x2 > x1 gives RIGHT. If both distances reach 20 (diagonal), no action is
	 * chosen and nothing is sent. A change of direction stops the old action before starting the
	 * new one.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {

		boolean isConsumed = false;

		float absX = Math.abs(distanceX);
		float absY = Math.abs(distanceY);

		if ((absX >= GESTURE_DIR_TOLERANCE) || (absY >= GESTURE_DIR_TOLERANCE)){

			FECCAction action = null;

			float x1 = e1.getX();
			float x2 = e2.getX();
			float y1 = e1.getY();
			float y2 = e2.getY();

			if (absX < GESTURE_DIR_TOLERANCE){
				if (y1 < y2){
					action = FECCAction.FECC_ACTION_DOWN;
				}else{
					action = FECCAction.FECC_ACTION_UP;
				}
			}

			if (absY < GESTURE_DIR_TOLERANCE){
				if (x1 < x2){
					action = FECCAction.FECC_ACTION_RIGHT;
				}else{
					action = FECCAction.FECC_ACTION_LEFT;
				}
			}

			if (action != null){
				if (currentScrollAction_ != null && action != currentScrollAction_){
					// if action is different, we stop the current one
					lineHandler_.sendFECC(currentScrollAction_, false);
				}
				lineHandler_.sendFECC(action, true);
				currentScrollAction_ = action;
				isConsumed = true;
			}
		}

		return isConsumed;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * With the menu closed, taps inside the PiP are counted toward a triple tap and settled later
	 * by TripleTapRunner. Every other tap resets the count and is handled at once by
	 * manageSingleTapUp.
	 */
	@Override
	public synchronized boolean onSingleTapUp(MotionEvent e){

		boolean isConsumed;
		if (!isOptionMenuOpen_ && videoLayout_ != null && videoLayout_.isTapInPiP((int)e.getX(), (int)e.getY())){
			if (e.getDownTime() - lastTapDownEventTime_ > MAX_TIME_BEFORE_TAP_BECOMES_SINGLETAP){
				tapDownTimeRecordsIndex_ = 0;
			}else{
				tapDownTimeRecordsIndex_++;
			}

			lastTapDownEventTime_ = e.getDownTime();
			// The modulo keeps the write inside the 3-slot array even if a fourth quick tap pushes
			// the count to 3 before the runner has run.
			tapDownTimeRecords_[tapDownTimeRecordsIndex_ % 3] = lastTapDownEventTime_;

			if (tripleTapTimerTask_ != null){
				// Cancelling the pending runner means only the last tap of a series decides, 250
				// ms after it.
				tripleTapTimerHandler_.removeCallbacks(tripleTapTimerTask_);
				tripleTapTimerTask_.setTapDownIndexWhenRunnerPosted(tapDownTimeRecordsIndex_);
				tripleTapTimerHandler_.postDelayed(tripleTapTimerTask_, MAX_TIME_BEFORE_TAP_BECOMES_SINGLETAP);
			}
			isConsumed = true;
		}else{
			tapDownTimeRecordsIndex_ = 0;
			isConsumed = manageSingleTapUp((int)e.getX(), (int)e.getY());
		}

		return isConsumed;
	}

	/**
	 * Tells the video layout the call is starting and redraws it. The wake lock acquired here is
	 * why onResume checks isHeld first.
	 */
	@Override
	protected void onStart(){

		Log.i(TAG, "onStart " + hashCode());
		super.onStart();

		if (videoLayout_ != null){
			videoLayout_.callIsStartingNotification();
			videoLayout_.invalidate();
		}

		isForeground_ = true;

		wakeLockScreenBrightness_.acquire();
	}

	/**
	 * Tells the layout the call is closing and releases the wake lock if onPause did not already.
	 */
	@Override
	protected void onStop(){

		Log.i(TAG, "onStop " + hashCode());
		super.onStop();

		if (videoLayout_ != null){
			videoLayout_.callIsClosingNotification();
		}

		isForeground_ = false;

		if(wakeLockScreenBrightness_.isHeld()){
			wakeLockScreenBrightness_.release();
		}
	}

	/**
	 * PiP dragging is only possible in landscape on the GL path, with PiP on and the menu closed.
	 * Events a drag does not consume go on to the gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){

		if (videoLayout_.isPIPOn() && !isOptionMenuOpen_ && !usePortrait_ && isUsingOpenGL_){
			Rect rect = videoLayout_.getCurrentPipPositionOnUI();

			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// A DOWN that does not start a drag falls through into the UP case, which clears a
				// drag left over from an earlier gesture.
				if (rect.contains((int)event.getX(), (int)event.getY()) && !isInPIPMovement_){
					isInPIPMovement_ = true;

					pipTouchOffsetX_ = (int)(rect.left - event.getX());
					pipTouchOffsetY_ = (int)(rect.top - event.getY());
					// Moving the rectangle to the touch point and then by the stored offset keeps
					// the grip point fixed under the finger.
					rect.offsetTo((int)event.getX(), (int)event.getY());
					rect.offset(pipTouchOffsetX_, pipTouchOffsetY_);
					videoLayout_.setPipPositionOnUI(rect, true, true);

					return true;
				}
			case MotionEvent.ACTION_UP:
				if (isInPIPMovement_){
					isInPIPMovement_ = false;
				    	return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isInPIPMovement_){
					rect.offsetTo((int)event.getX(), (int)event.getY());
					rect.offset(pipTouchOffsetX_, pipTouchOffsetY_);
					videoLayout_.setPipPositionOnUI(rect, true, true);
				    	return true;
				}
				break;
			}
		}else{
			isInPIPMovement_ = false;
		}

		if (gestureDetector_.onTouchEvent(event)){
			return true;
		}else if (event.getAction() == MotionEvent.ACTION_UP && currentScrollAction_ != null){
			// A lift without a fling ends the scroll-driven camera movement too.
			lineHandler_.sendFECC(currentScrollAction_, false);
			currentScrollAction_ = null;
			return true;
		}else{
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Shared dispatch for both menus. Ids not listed are ignored, and the PiP toggles are skipped
	 * if no layout exists yet.
	 */
	public void optionMenuTapped(int menuId) {

		if(menuId == MENUID_DROPCALL){
			lineHandler_.dropCall(false);
		}else if(menuId == MENUID_STARTVIDEO){
			lineHandler_.setCameraPrivacyMode(false);
		}else if(menuId == MENUID_STOPVIDEO){
			lineHandler_.setCameraPrivacyMode(true);
		}else if(menuId == MENUID_STARTAUDIO){
			lineHandler_.setMicMuted(false);
		}else if(menuId == MENUID_STOPAUDIO){
			lineHandler_.setMicMuted(true);
		}else if(menuId == MENUID_KEYPAD){
			this.showDialog(DIALOG_KEYPAD);
		}else if(menuId == MENUID_PIPON){
			if (videoLayout_ != null){
				videoLayout_.setPIPOn();
			}
		}else if(menuId == MENUID_PIPOFF){
			if (videoLayout_ != null){
				videoLayout_.setPIPOff();
			}
		}else if(menuId == MENUID_DPAD){
			this.showDialog(DIALOG_DPAD);
		}else if (menuId == MENUID_SWITCHCAMERA){
			switchCamera();
		}

	}

	/**
	 * Does nothing while a dialog is already shown. "Drop" hides it and drops the given call, and
	 * "return" only hides it. Cancelling through back or an outside touch clears the field so the
	 * next back press builds a new one.
	 */
	public void showOnCallDialog(final LineHandler call) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(onCallDialog_==null){
					AlertDialog.Builder builder = new AlertDialog.Builder(InCallActivity.this);
					builder.setMessage(translations_.getStringFromCoreTranslations("ANDROID_INCALL_BACKBUTTON_DIALOG_MESSAGE"));


					builder.setPositiveButton(translations_.getStringFromCoreTranslations("ANDROID_INCALL_BACKBUTTON_DIALOG_DROP"), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							hideOnCallDialog();
							call.dropCall(false);
						}
					});
					builder.setNegativeButton(translations_.getStringFromCoreTranslations("ANDROID_INCALL_BACKBUTTON_DIALOG_RETURN"), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							hideOnCallDialog();
						}
					});

					builder.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							onCallDialog_ = null;
						}
					});
					onCallDialog_ = builder.create();
					onCallDialog_.show();
				}

			}

		});
	}

	/**
	 * Sends the bridge a JSON of Y/N flags from which it draws the current menu items. If any
	 * lookup throws, for example when no capturer exists, the remaining keys are left out and the
	 * menu is still shown with what was gathered.
	 */
	public void showOptionsMenuOpenGL(){

		if (isUsingOpenGL_){

			loadDrawableResources();

			isOptionMenuOpen_ = true;

			JSONObject state = new JSONObject();
			try {
				state.put("isMicMuted", lineHandler_.isMicMuted() ? "Y" : "N");
				state.put("isPrivacyModeOn", lineHandler_.isPrivacyModeOn() ? "Y" : "N");
				state.put("isPIPOn", videoLayout_.isPIPOn() ? "Y" : "N");
				state.put("hasDataChannelOut", lineHandler_.hasDataChannelOut() ? "Y" : "N");
				CapturerVideo_Camera capturer = CapturerVideo_Camera.getInstanceNotSynchronized();
				state.put("isUsingOnlyBackCamera", (capturer.getMainCameraInfo() == CameraInfo.BACK_CAMERA) ? "Y" : "N");
			} catch (Exception e) {
			}

			bridge_.setMenuVisibility(true, state.toString());
		}
	}

	/**
	 * Flips between back and front camera. Without rotation support, the capturer is given the
	 * fixed landscape layout at ROTATION_90 again after switching. A missing capturer makes this a
	 * no-op.
	 */
	public void switchCamera() {
		CapturerVideo_Camera capturer = CapturerVideo_Camera.getInstance();
		if (capturer == null)
			return;
		capturer.useBackCamera(!capturer.usingBackCamera());
		if (!deviceSupportsRotationChange_){
			capturer.setLayout(Layout.LAYOUT_LANDSCAPE, Surface.ROTATION_90, naturalOrientation_, deviceSupportsRotationChange_, isUsingOpenGL_);
		}
	}

	/**
	 * Keypad key of a fixed 80 px width; each click sends its single character as DTMF on the
	 * given line.
	 */
	static class KeypadButton extends Button implements View.OnClickListener{

		private String digit_;
		private LineHandler lineHandler_;

		public KeypadButton(Context context, String digit, LineHandler lineHandler) {
			super(context);
			digit_ = digit;
			this.setText(digit_);
			this.setWidth(80);
			this.setOnClickListener(this);
			lineHandler_ = lineHandler;
		}

		@Override
		public void onClick(View view) {
			lineHandler_.sendDTMF(digit_);
		}
	}

	/**
	 * Sends a FECC start on DOWN and on every MOVE, and a stop on UP or CANCEL. Passing the event
	 * on to super keeps the button's pressed look.
	 */
	static class DpadButton extends ImageButton {

		private FECCAction action_;
		private LineHandler lineHandler_;

		public DpadButton(Context context, Drawable drawable, FECCAction action, LineHandler lineHandler) {
			super(context);
			action_ = action;
			setImageDrawable(drawable);
			lineHandler_ = lineHandler;
		}

		@Override
		public boolean onTouchEvent (MotionEvent event){

			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
				lineHandler_.sendFECC(action_, true);
			}else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				lineHandler_.sendFECC(action_, false);
			}
			return super.onTouchEvent(event);
		}
	}

}
