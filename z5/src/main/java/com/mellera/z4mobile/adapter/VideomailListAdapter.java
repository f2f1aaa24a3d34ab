/*
 * Lists video mail messages, each with a caller label, timestamp, called device name and delete
 * button. The label is the cached contact for the sender if there is one. Failing that, it is the
 * caller name unless that is missing or the text null, and otherwise the formatted sender number.
 * An edit flag flipped by toggleEdit sets delete button visibility on rows already shown and on
 * rows drawn later, and animateView slides each button.
 */
package com.mellera.z4mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.utility.Utility;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Contact;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class VideomailListAdapter extends BaseAdapter {
	private ArrayList<Message> clItems = new ArrayList<>();
	private LayoutInflater liInflater;
    private boolean isEditMode;

	public VideomailListAdapter(Context c, Message[] messageArray) {
		liInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateData(messageArray);
	}

	@Override
	public int getCount() {
		return clItems.size();
	}

	@Override
	public Object getItem(int position) {
		return clItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = liInflater.inflate(R.layout.__videomail_item, null);
		}
		
		Contact c = ZCoreManager.getCachedAddressEntryByNumber(clItems.get(position).sender, true);

		((TextView) convertView.findViewById(R.id.tvNumber)).setText(
						(c != null ? c.label : 
						clItems.get(position).callerName != null && !clItems.get(position).callerName.equals("null")
							? clItems.get(position).callerName
							: Utility.toNumber(clItems.get(position).sender)));
		// The pattern gives an unpadded month, day and 12-hour hour, two-digit minutes and an
		// AM/PM marker.
		SimpleDateFormat sdfFormatter = new SimpleDateFormat("M/d/y, h:mm a");
		((TextView) convertView.findViewById(R.id.tvDate)).setText(sdfFormatter.format(clItems.get(position).timestamp.getTime()));

		final Button bDelete = (Button) convertView.findViewById(R.id.bDelete);
		// Deletes the message at this position, then asks ZCoreManager for the video mail again;
		// this adapter's list changes only when updateData is called.
		bDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ZCoreManager.deleteVideoMail(clItems.get(position));
				ZCoreManager.requestVideoMail();
			}
		});

		// A recycled row shows the button only in edit mode, whatever its last row showed.
		bDelete.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		if(isEditMode) {
			animateView(0, bDelete, true);
		}

		// A called number with no cached device shows Unknown.
		Device d = ZCoreManager.getCachedDeviceEntryByNumber(clItems.get(position).calledNumber);
		((TextView) convertView.findViewById(R.id.tvTarget)).setText(d == null ? "Unknown" : d.friendlyName);

		return convertView;
	}

	public void updateData(Message[] messageArray) {
		clItems.clear();
		for(Message c : messageArray) {
			clItems.add(c);
		}
	}

    public void toggleEdit(ListView lvVideoMail) {
        isEditMode = !isEditMode;

		// Each visible row's animation starts 100 ms after the one above it, so the buttons slide
		// one after another.
		for(int i = 0; i < lvVideoMail.getChildCount(); i++) {
			Button bDelete = (Button) lvVideoMail.getChildAt(i).findViewById(R.id.bDelete);
			bDelete.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
			animateView(i, bDelete, isEditMode);
		}
    }

	public void animateView(int offset, View bDelete, boolean isEditMode) {
		TranslateAnimation translateAnimation = null;

		if(isEditMode) {
			// slide left by the button width
			translateAnimation = new TranslateAnimation(0, -bDelete.getWidth(), 0, 0);
		}
		else {
			// slide back into place
			translateAnimation = new TranslateAnimation(-bDelete.getWidth(), 0, 0, 0);
		}

		// Fill-after keeps the button at its end position after the 500 ms slide; a button not yet
		// laid out has width 0 and does not move.
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(500);
		translateAnimation.setStartOffset(offset * 100);

		bDelete.startAnimation(translateAnimation);
	}
}
