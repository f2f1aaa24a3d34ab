package com.mellera.miroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Static factories for the app's dialogs. Each returns a dialog that is not yet shown, and the
 * caller calls show().
 */
public class Dialogs {
	
	/**
	 * Creates a new dialog used to view license or other information found in text files.
	 * 
	 * @param activity The Activity associated with this text dialog
	 * @param fileName The name of the license file to load, should be under assets/ directory
	 * @param title The title of the dialog
	 * 
	 * @return A Dialog object containing the formatted text.
	 */
	public static Dialog createLicenseDialogByFileName(Activity activity, String fileName, String title) {
		
		// If the asset cannot be opened, the dialog still appears, with empty text.
		String details = "";

		AssetManager am = activity.getAssets();
	    try {
	    	InputStream is = am.open(fileName);
	        if(is != null) {
				byte[] rawText = new byte[is.available()];
				is.read(rawText);
				is.close();
				// The bytes are decoded with the platform default charset.
				details = new String(rawText);
	        }
	    } catch (IOException e) {
	    	Log.w("LicenseDialog", "Failed to open text file " + fileName + ".");
	    }
	          
	    Dialog dialog = new Dialog(activity);
	    // requestFeature must run before setContentView, or Android throws. Keep this order.
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    dialog.getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 0);
	
	    dialog.setContentView(R.layout.license);
	
		TextView titleView = (TextView)dialog.findViewById(R.id.license_title);
		titleView.setText(title);
	
	    TextView text2 = (TextView)dialog.findViewById(R.id.license_text);
	    text2.setTextSize(11.0f);
	    text2.setText(details);
	
	    return dialog;
	} 	
	
	public static Dialog createAboutDialog(final MiroidApplication app, final Activity activity) {

    	JSONObject jsonAppInfo = app.getAppInfo();
    	JSONObject jsonLicenseInfo = app.getLicenseInfo();

    	// Placeholders are shown when the app info lacks a version or build number.
    	String version = jsonAppInfo.optString("version", "?.?.??");
		String buildNumber = jsonAppInfo.optString("buildNumber", "????");
		String company = jsonLicenseInfo.optString("company", "ExampleVendor");
               
        String message;
		// The two format strings take different arguments. The ClearSea one takes name, version
		// and build; the default one adds the company as a fourth argument.
		if( app.isClearSeaClient() ) {
			String format = app.getString(R.string.dialog_about_text_clearsea);
			message = String.format(format, app.getString(R.string.app_name), version, buildNumber);        
		} else {
			String format = app.getString(R.string.dialog_about_text_default);
			message = String.format(format, app.getString(R.string.app_name), version, buildNumber, company);
		}

		Dialog dialog = new Dialog(activity);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 0);

		dialog.setContentView(R.layout.about);

		ImageView img = (ImageView)dialog.findViewById(R.id.about_customer_logo);
		final Drawable customerLogo = app.getResources().getDrawable(R.drawable.about_customer_logo);
        // A logo bitmap of at most 1x1 pixel counts as no customer logo, and its view is hidden.
        if( customerLogo != null && customerLogo instanceof BitmapDrawable ) {
        	Bitmap bitmap = ((BitmapDrawable)customerLogo).getBitmap();
        	if( bitmap.getWidth() <= 1 && bitmap.getHeight() <= 1 ) {
        		img.setVisibility(View.GONE);
        	}
        }
                	
		TextView text = (TextView)dialog.findViewById(R.id.about_text);
		text.setText(message);
               
		TextView thirdPartyLicense = (TextView)dialog.findViewById(R.id.third_party_licenses_button);
		// Opens the third-party license asset in a separate dialog on top of this one.
		thirdPartyLicense.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String title = activity.getString(R.string.dialog_third_party_licenses_text);
				Dialog dlg = Dialogs.createLicenseDialogByFileName(activity, "third_party_licenses.txt", title);
				dlg.show();
			}
		});
		// The SPANNABLE buffer type is what makes the Spannable cast below valid. The underline
		// spans the whole label so it reads as a link.
		thirdPartyLicense.setText(app.getString(R.string.dialog_about_button_third_party_licenses), TextView.BufferType.SPANNABLE);
		thirdPartyLicense.setClickable(true);
		Spannable str = (Spannable)thirdPartyLicense.getText();
		str.setSpan(new UnderlineSpan(), 0, thirdPartyLicense.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
		return dialog;
	}
	
	/**
	 * Builds an alert with the message, a checkbox as its view and an OK button; the Back key
	 * cannot dismiss it.
	 */
	public static Dialog createDeviceSettingsWarning(final MiroidApplication app, final Activity activity, final String message) {

		AlertDialog.Builder b = new AlertDialog.Builder(activity);

		b.setTitle("Title");
		b.setMessage(message);
		b.setCancelable(false);
		b.setPositiveButton(android.R.string.ok, null);
	
 		AlertDialog dlg = b.create();
 		CheckBox chkSuppressWarning = new CheckBox(activity);
 		dlg.setView(chkSuppressWarning);
		return dlg;  
	}	
}
