/*
 * Keypad dialer that builds a digit string in dialerString and shows it in numberDisplay through
 * Utility.toNumber. onClick dispatches key presses by view id: digits are appended, delete removes
 * the last digit, the add key opens AddContactFragment with the number preset, and the call key
 * starts CallActivity and places the call. Typed text is reduced to digits with the standard
 * keypad letter mapping. Every display update is posted to the view instead of being set directly.
 */
package com.mellera.z4mobile.activity.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CallActivity;
import com.mellera.z4mobile.utility.Utility;
import com.mellera.z4mobile.view.ClearableEditText;
import com.cyveza.libzfive.ZCoreManager;

public class DialerFragment extends BaseFragment
{
	ClearableEditText numberDisplay;
	/**
	 * The digits themselves, without formatting; it starts empty and is reset to empty after each
	 * call.
	 */
	String dialerString = "";

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
		Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_dialer, container, false);
		
		numberDisplay = (ClearableEditText)view.findViewById(R.id.tvDialerString);
		numberDisplay.setAlwaysShow(true);
		numberDisplay.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                view.requestFocus();
            }
        });
		numberDisplay.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                //Map letters to their keypad digits, then drop everything else.
                String changeString = s.toString();
                // Worked example: typing "1-800-FLOWERS" maps F, L, O, W, E, R, S to 3, 5, 6, 9,
                // 3, 7, 7, and the final step strips the dashes, giving "18003569377".
                changeString = changeString.replaceAll("[abcABC]", "2");
                changeString = changeString.replaceAll("[defDEF]", "3");
                changeString = changeString.replaceAll("[ghiGHI]", "4");
                changeString = changeString.replaceAll("[jklJKL]", "5");
                changeString = changeString.replaceAll("[mnoMNO]", "6");
                changeString = changeString.replaceAll("[pqrsPQRS]", "7");
                changeString = changeString.replaceAll("[tuvTUV]", "8");
                changeString = changeString.replaceAll("[wxyzWXYZ]", "9");
                changeString = changeString.replaceAll("[^0-9]", ""); //Making sure dashes are stripped.
                // Returns without another update when the change leaves the digits as they were,
                // for example when only non-digit characters differ.
                if (changeString.equals(dialerString))
                    return;
                else
                    updateDialerDisplay();
                dialerString = changeString;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After each edit, focus moves back to the root view and the caret goes to the end
                // of the text.
                view.requestFocus();
                numberDisplay.setSelection(numberDisplay.length());
            }
        });
	
		this.onFragmentResume();
		return view;
	}
	
	/**
	 * Dispatches keypad presses by view id; an id not listed does nothing.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ibDialer1:
				appendToDialerString("1");
				break;
			case R.id.ibDialer2:
				appendToDialerString("2");
				break;
			case R.id.ibDialer3:
				appendToDialerString("3");
				break;
			case R.id.ibDialer4:
				appendToDialerString("4");
				break;
			case R.id.ibDialer5:
				appendToDialerString("5");
				break;
			case R.id.ibDialer6:
				appendToDialerString("6");
				break;
			case R.id.ibDialer7:
				appendToDialerString("7");
				break;
			case R.id.ibDialer8:
				appendToDialerString("8");
				break;
			case R.id.ibDialer9:
				appendToDialerString("9");
				break;
			case R.id.ibDialer0:
				appendToDialerString("0");
				break;
			case R.id.ibDialerAdd:
				{
				Bundle b = new Bundle();
				b.putString("presetNumber", dialerString);
				AddContactFragment acf = new AddContactFragment();
				acf.setArguments(b);
				advanceToFragment(acf, "addContact");
			}
			break;
			case R.id.ibDialerCall:
				// An empty number shows an alert instead of placing a call.
				if (dialerString.isEmpty())
				{
					new AlertDialog.Builder(getActivity()).setMessage("No phone number supplied.").setTitle("Alert").setPositiveButton("OK", null).show();
				}
				else
				{
					// CallActivity is started before placeCall, and the digits are cleared
					// afterwards so the dialer is empty on return.
					Intent i = new Intent(getActivity(), CallActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(i);
					ZCoreManager.placeCall(dialerString, null);
					dialerString = "";
					updateDialerDisplay();
				}
			break;
			case R.id.ibDialerDelete:
				deleteFromDialerString();
				break;
		}
	}

	@Override
	public void onFragmentResume()
	{
	}

	@Override
	public void onFragmentPause()
	{

	}
	
	@Override
	public void onFragmentAttached()
	{
		
	}

	public void appendToDialerString(String append)
	{
		dialerString = dialerString + append;
		updateDialerDisplay();
	}
	
	public void deleteFromDialerString()
	{
		// Deleting from an empty string leaves it empty but still refreshes the display.
		if (dialerString.length() >= 1)
			dialerString = dialerString.substring(0,dialerString.length()-1);
		updateDialerDisplay();
	}
	
	public void updateDialerDisplay()
	{
		//Post to the view so the text change runs on the UI thread.
		numberDisplay.post(new Runnable()
		{
            
			@Override
			public void run()
			{
				// Formats dialerString as it is when the runnable runs, not when it was posted.
				numberDisplay.setText(Utility.toNumber(dialerString));
			}
			
		});
	}
}
