package com.mellera.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialogs with one OK button.
 */
public class Alerts {

	/**
	 * @param listener Called on OK; may be null.
	 */
	public static void showAlert(String title, String message, Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.show();
	}
}
