/*
 * Shows one contact passed in through the fragment arguments and, depending on whether it is a
 * phone contact or a read-only entry, lets the user call it, text it, add it to the address book,
 * edit it or toggle it as a favorite. setArguments must run before onCreateView, which reads the
 * contact's flags to hide sections and wire buttons, then calls onFragmentResume. That method
 * registers the address-book listener, requests the address book, builds a fresh avatar downloader
 * and fills the views through updateUserInfo. When the list arrives, the listener swaps in the
 * entry with the same id and redraws. onFragmentPause removes the listener and drops the
 * downloader.
 */
package com.mellera.z4mobile.activity.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CallActivity;
import com.mellera.z4mobile.activity.CoreActivity;
import com.mellera.z4mobile.utility.AvatarUtility;
import com.mellera.z4mobile.utility.Configuration;
import com.mellera.z4mobile.utility.Utility;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Contact;
import com.cyveza.libzfive.service.events.OnAddressBookEvent;

import java.util.List;

public class ViewContactFragment extends BaseFragment {
    private Button bCall;
    private Button bToggleFavorite;
    private LinearLayout llFavorite;
    private ImageView ivContactPhoto;

    private TextView tvSRS;

	/**
	 * The displayed contact; onContactList replaces it with a newer object of the same id, so
	 * click handlers read this field at click time instead of holding their own copy.
	 */
	private Contact contactObj;

	/**
	 * Copied from contactObj.address by updateUserInfo; empty until the first update, and it is
	 * what the call button dials.
	 */
	private String dialString = "";
	private TextView tvContactName;
	/**
	 * Built anew in each onFragmentResume and cleared in onFragmentPause; updateUserInfo hands it
	 * to AvatarUtility.getAvatar.
	 */
	private AvatarUtility.AvatarDownloader downloader;

    @Override
	public void setArguments( Bundle bundle )
	{
		super.setArguments( bundle );
		// Precondition: the bundle holds a Contact under "contactObject"; the edit button passes
		// the contact to EditContactFragment under the same key.
		contactObj = (Contact)bundle.get( "contactObject" );
	}

    @Override
	public void onFragmentAttached()
	{
	}

    @Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View rootView = inflater.inflate ( R.layout.activity_view_contact, container, false );
	
		if (rootView == null){
			return null;
		}

        Button bBack = (Button)rootView.findViewById( R.id.bBack );
		Button bEdit = (Button)rootView.findViewById( R.id.bEdit );
        Button bAddToContacts = (Button)rootView.findViewById( R.id.bAddToContacts );
        Button bSendText = (Button)rootView.findViewById( R.id.bTextMessage );
		LinearLayout llRemote = (LinearLayout)rootView.findViewById( R.id.llRemote );
		LinearLayout llNative = (LinearLayout)rootView.findViewById( R.id.llNative );
        tvContactName = (TextView)rootView.findViewById( R.id.tvContactName );
        tvSRS = (TextView)rootView.findViewById( R.id.tvSRS );
		bCall = (Button)rootView.findViewById( R.id.bCall );
        ivContactPhoto = (ImageView)rootView.findViewById( R.id.ivContactPhoto );
        llFavorite = (LinearLayout)rootView.findViewById( R.id.llFavorite );
        bToggleFavorite = (Button)rootView.findViewById( R.id.bToggleFavorite);

        // The two checks split the cases: a writable address-book entry keeps llRemote, a writable
        // phone contact keeps llNative, and a read-only contact hides both.
        if( contactObj.isPhoneContact || contactObj.readOnly )
        {
            llRemote.setVisibility ( View.GONE );
        }

        if( !contactObj.isPhoneContact || contactObj.readOnly )
        {
            llNative.setVisibility ( View.GONE );
		}

        bBack.setOnClickListener ( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                getFragmentManager().popBackStackImmediate();
            }
        } );

        bCall.setOnClickListener ( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {

                        // CallActivity is opened before the call is placed, and the number used is
                        // whatever dialString the last updateUserInfo left.
                        Intent i = new Intent(getActivity(),CallActivity.class);
                        i.setFlags ( Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
                        startActivity( i );

                ZCoreManager.placeCall(dialString, null);
            }
        } );

		// Phone contacts get texting and add-to-contacts; address-book entries get edit and
		// favorite handling instead.
		if( contactObj.isPhoneContact )
		{	
			// The button is wired only when some activity resolves the sms intent; otherwise it is
			// hidden. The try still catches a launch failure at click time and shows a notice.
			if(canSendSms()){
			bSendText.setOnClickListener ( new View.OnClickListener() {
				
				@Override
				public void onClick( View v )
				{
					try{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("sms:"+contactObj.address));
						startActivity(i);
					}
					catch(Exception e){
                        ((CoreActivity)getActivity()).showAlert("Notice", "Device does not have an application capable of sending SMS messages.");
					}
				}
			} );
			}
			else{
				bSendText.setVisibility(View.GONE);
			}

			// A phone contact is not edited here; it is offered to AddContactFragment with its
			// label and address preset as name and number.
			bEdit.setVisibility ( View.GONE );

			bAddToContacts.setOnClickListener ( new View.OnClickListener() {
				
				@Override
				public void onClick( View v )
				{
					Bundle data = new Bundle();
					data.putString( "presetName", contactObj.label );
					data.putString( "presetNumber", contactObj.address );
					AddContactFragment a = new AddContactFragment();
					a.setArguments( data );
                    advanceToFragment(a, "addContact");
				}
			} );
		}
        else
		{
            if(contactObj.readOnly){
                bEdit.setVisibility( View.GONE );
            }
            else{
                bEdit.setOnClickListener ( new View.OnClickListener() {

                    @Override
                    public void onClick( View v ) {
                        Bundle data = new Bundle();
                        // Passes the current contactObj, which may already be the refreshed copy
                        // from onContactList.
                        data.putParcelable( "contactObject", contactObj );
                        EditContactFragment e = new EditContactFragment();
                        e.setArguments( data );
                        advanceToFragment ( e, "editContact" );
                    }
                } );
            }

            bToggleFavorite.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Only the local flag changes here; the screen redraws after onUpdateSuccess
                    // asks for the address book again and onContactList calls updateUserInfo.
                    contactObj.favorite = !contactObj.favorite;
                    ZCoreManager.updateAddressBookEntry( contactObj );
                }
            } );
		}
		
		// Performs the first fill of the views; it must come after the view lookups above because
		// updateUserInfo writes to those fields.
		onFragmentResume();
	
        return rootView;
	}

    /**
     * Builds the same ACTION_VIEW sms intent as the click handler and returns true only if at
     * least one activity matches it; a null PackageManager, a null result or an empty result all
     * give false.
     */
    private boolean canSendSms(){
        Intent i = new Intent( Intent.ACTION_VIEW );
        i.setData( Uri.parse( "sms:" + contactObj.address ) );

        boolean canSend = false;

        PackageManager pm = getActivity().getPackageManager();
        if( pm != null )
        {
            List<ResolveInfo> queryIntentActivities = pm.queryIntentActivities( i, 0 );
            if( queryIntentActivities != null && queryIntentActivities.size() != 0 )
            {
                canSend = true;
            }
        }

        return canSend;
    }

    @Override
	public void onFragmentPause()
	{
        ZCoreManager.removeEventListener(onAddressBookEvent);
        // A new downloader is built on the next onFragmentResume.
        downloader = null;
	}

    private void updateUserInfo()
    {
        tvContactName.setText( contactObj.label );
        // Phone contacts show the raw address, others show it passed through Utility.toNumber,
        // while dialString always keeps the raw address.
        bCall.setText( contactObj.isPhoneContact ? contactObj.address : Utility.toNumber( contactObj.address ) );
        dialString = contactObj.address;

        // llFavorite is visible only for favorites, and the toggle's text names the action the
        // next tap will take.
        if(!contactObj.favorite)
        {
            bToggleFavorite.setText( R.string.contacts_AddToFavorites );
            llFavorite.setVisibility( View.GONE );
        }
        else
        {
            llFavorite.setVisibility( View.VISIBLE );
            bToggleFavorite.setText( R.string.contacts_RemoveFavorite );

        }
        // update avatar info.
        if(contactObj.avatarUrl != null && !contactObj.avatarUrl.equals("null"))
        {
            // A fetch starts only when avatarUrl is non-null and not the literal text "null"; the
            // image arrives later through the downloader callback, and in the else case the
            // placeholder is set.
            AvatarUtility.getAvatar(getActivity(), contactObj.avatarUrl,downloader);
        }
        else
        {
            ivContactPhoto.setImageResource(R.drawable.ic_noavatar_contact);
            ivContactPhoto.postInvalidate();
        }
        // tvSRS is shown only when addressTypeId equals 3.
        tvSRS.setVisibility(contactObj.addressTypeId == 3 ? View.VISIBLE : View.GONE);
    }
	
	@Override
	public void onFragmentResume()
	{
		// update contact info here
        ZCoreManager.addEventListener(getActivity(), toString(), onAddressBookEvent);
        // The reply comes back to onAddressBookEvent.onContactList, which refreshes the contact.
        ZCoreManager.requestAddressBook( true, Configuration.getIncludeLocal() );

        // Must exist before updateUserInfo below, which passes it to getAvatar.
        downloader = new AvatarUtility.AvatarDownloader()
		{        	
        	@Override
        	public void onAvatarDownloaded( final String localFileName )
        	{
        		try
				{
					// Posting to the view runs the bitmap update on the UI thread whatever thread
					// the callback came from; a failure to post is only logged.
					ivContactPhoto.post( new Runnable() {		
						@Override
						public void run()
						{
                            ivContactPhoto.setImageBitmap( AvatarUtility.loadScaledBitmap( localFileName ) );
                            ivContactPhoto.postInvalidate();
						}
					} );
				
				}
				catch ( Exception e )
				{
					Log.w("setImageBitmap Failed","View not available.");
				}
				
        	}
        };
		
		updateUserInfo();
	}

    OnAddressBookEvent onAddressBookEvent = new OnAddressBookEvent() {
        @Override
        public void onContactList( Contact[] addresses, boolean melleraCacheUsed, boolean phoneCacheUsed )
        {
            if(contactObj != null)
            {
                // Matches on id and stops at the first hit; if no entry matches, the screen keeps
                // the old contact.
                for (Contact c : addresses)
                {
                    if (c.id == contactObj.id)
                    {
                        contactObj = c;
                        updateUserInfo();
                        return;
                    }
                }
            }
        }

        @Override
        public void onUpdateSuccess() {
            // wait for success so we can update the address book.
            ZCoreManager.requestAddressBook( false, Configuration.getIncludeLocal() );
        }
    };
}
