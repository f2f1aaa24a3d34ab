/*
 * Shows three lists in one ListView, chosen by a radio group: recent call history, favorite
 * contacts and all contacts, with a floating section header drawn over the list. onFragmentResume
 * registers updateContacts with ZCoreManager and requests the address book. When the contact list
 * arrives, that callback filters the favorites, creates or refreshes the three adapters and calls
 * setActiveAdapter. setActiveAdapter installs the adapter for the checked tab, or shows the
 * spinner while that adapter is still null. The chosen tab index is kept in Configuration, and the
 * Recent tab's delete mode drives the Edit and Close labels through updateDeleteState.
 */
package com.mellera.z4mobile.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.adapter.CallHistoryAdapter;
import com.mellera.z4mobile.adapter.ContactListAdapter;
import com.mellera.z4mobile.adapter.framework.ContactItem;
import com.mellera.z4mobile.adapter.framework.HeaderItem;
import com.mellera.z4mobile.adapter.framework.HistoryItem;
import com.mellera.z4mobile.utility.Configuration;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Call;
import com.cyveza.libzfive.objects.Contact;
import com.cyveza.libzfive.service.events.OnAddressBookEvent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class ContactsFragment extends BaseFragment
{
	/**
	 * Key under which updateContacts is added in onFragmentResume and removed in onFragmentPause,
	 * so both calls must use this same string.
	 */
	public static String cfHandle = "CONTACTS_FRAGMENT";
	private RadioGroup rgMode;
	private ListView contactListView;
	/**
	 * All three adapters stay null until the first onContactList callback; until then
	 * setActiveAdapter shows the spinner for whichever tab is checked.
	 */
	private ContactListAdapter clAllAdapter, clFavoritesAdapter;
	private CallHistoryAdapter clCallHistoryAdapter;
	private Button bEdit, bClose;
	private ImageButton ibAdd;
	private ProgressBar pbSpinner;
	/**
	 * Floating header over the list; the scroll listener shifts its top margin and
	 * setActiveAdapter resets it to 0.
	 */
	private View headerView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_contacts, container, false);
		if (view == null)
			return null;
		 
		pbSpinner = (ProgressBar)view.findViewById(R.id.pbSpinner);
		contactListView = (ListView)view.findViewById(R.id.lvContacts);
		rgMode = (RadioGroup)view.findViewById(R.id.rgMode);
		ibAdd = (ImageButton)view.findViewById(R.id.ibAdd);
		bEdit = (Button)view.findViewById(R.id.bEdit);
		bClose = (Button)view.findViewById(R.id.bBack);
		headerView = view.findViewById(R.id.iHeader);
		
		rgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Stores the checked button's index among rgMode's children rather than its view
				// id, so the saved value can be passed to getChildAt when the view is rebuilt.
				Configuration.setSelectedTab(rgMode.indexOfChild(rgMode.findViewById(checkedId)));
				setActiveAdapter();
			}
			
		});
		// Restores the saved tab; getChildAt returns null for an index out of range, so nothing is
		// checked then. The listener is set first, so a change of checked button here runs
		// setActiveAdapter, which shows the spinner because no adapter exists yet.
		RadioButton rbTemp = (RadioButton)rgMode.getChildAt(Configuration.getSelectedTab());
		if (rbTemp != null)
			rbTemp.setChecked(true);
		Drawable d = headerView.getBackground();
		if (d != null)
			d.setAlpha(128); //Artificially set the background alpha.
		

		bEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Edit is only visible on the Recent tab once the history adapter exists, where it
				// is the one shown.
				clCallHistoryAdapter.toggleDelete(contactListView);
				updateDeleteState();
			}
		});
		
		
		bClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In delete mode on the Recent tab, Close acts as Clear and asks before wiping all
				// history; otherwise it leaves through the host activity's goBack(View).
				boolean deleteActive = false;
				if (clCallHistoryAdapter != null)
					deleteActive = clCallHistoryAdapter.getDeleteState();
				if (deleteActive && contactListView.getAdapter() == clCallHistoryAdapter)
				{
					doDeleteAll();
				}
				else
				{
					try
					{
						// getMethod finds only public methods, so a host activity without a public
						// goBack(View) ends in the caught NoSuchMethodException and the click does
						// nothing beyond the printed trace.
						getActivity().getClass().getMethod("goBack", View.class).invoke(getActivity(), (View)null);
					} catch (IllegalAccessException e)
					{
						e.printStackTrace();
					} catch (InvocationTargetException e)
					{
						e.printStackTrace();
					} catch (NoSuchMethodException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		
		
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos,
				long rowID)
			{
				// The item type depends on the adapter in use: HeaderItem or ContactItem for the
				// two contact tabs, HistoryItem for Recent.
				Object itemClicked = adapter.getAdapter().getItem(pos);
				if (itemClicked instanceof HeaderItem)
				{
					//do nothing.
				}
				else if (itemClicked instanceof ContactItem)
				{
					Bundle b = new Bundle();
					b.putParcelable("contactObject", ((ContactItem)itemClicked).contact);
					ViewContactFragment vcNew = new ViewContactFragment();
					vcNew.setArguments(b);
					advanceToFragment(vcNew, "showContact");
				}
				if (itemClicked instanceof HistoryItem)
				{
					//Call object!
					onPause();
					// A number found in the cached address entries opens that contact; an unknown
					// number opens AddContactFragment with the number preset.
					Contact c = ZCoreManager.getCachedAddressEntryByNumber(((HistoryItem)itemClicked).getContactNumber(), true);
					if (c != null)
					{
						Bundle b = new Bundle();
						b.putParcelable("contactObject", c);
						ViewContactFragment vcNew = new ViewContactFragment();
						vcNew.setArguments(b);
						advanceToFragment(vcNew, "viewContact");
					}
					else
					{
						Bundle b = new Bundle();
						b.putString("presetNumber",((HistoryItem)itemClicked).getContactNumber());
						AddContactFragment acf = new AddContactFragment();
						acf.setArguments(b);
						advanceToFragment(acf, "addContact");
					}
				}
			}
			
		});
		
	
		contactListView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

                // Runs only once the list has at least two child views, because the push-up logic
                // below reads getChildAt(1).
                if(contactListView.getChildAt(1)!=null)
                {
                    //Find the nearest header at or above the first visible item.
                    int i = firstVisibleItem;
                    String headerName = "Unknown";
                    // Walks back from the first visible position to the nearest header; if there
                    // is none above, the floating label reads "Unknown".
                    while (i>=0)
                    {
                        if (contactListView.getItemAtPosition(i) instanceof HeaderItem)
                        {
                            HeaderItem hi = (HeaderItem)contactListView.getItemAtPosition(i);
                            if (hi != null)
                                headerName = hi.headerName;
                            break;
                        }
                        i--;
                    }
                    TextView tvName = (TextView)headerView.findViewById(R.id.tvName);
                    tvName.setText(headerName);
                    //Loop through each child in the set of visible ones.
                    for (i=0;i<visibleItemCount;i++)
                    {
                        View curView = view.getChildAt(i); //This can be either a regular item or a header.
                        if (curView != null) //Extra safety.
                        {
                            // Hides only the first child, and only when the first visible item is
                            // a header, since the floating header shows the same label there;
                            // every other child is set back to visible so a row hidden on an
                            // earlier scroll does not stay hidden.
                            boolean header = (contactListView.getItemAtPosition(firstVisibleItem) instanceof HeaderItem);
                            boolean trigger = (i==0 && header); //It is a header at 0, covered by the floating header.

                            if (!trigger)
                                curView.setVisibility(View.VISIBLE);
                            else
                                curView.setVisibility(View.INVISIBLE);
                        }

                    }

                    // When the next item is a header whose top has moved above the floating
                    // header's bottom, the floating header is pushed up by the overlap: with
                    // height 40 and child top 25, topMargin becomes -40 + 25 = -15. Otherwise the
                    // margin returns to 0.
                    boolean nextItem = contactListView.getItemAtPosition(firstVisibleItem+1) instanceof HeaderItem;
                    //Check the height of the header view
                    if (nextItem && (view.getChildAt(1).getTop() < headerView.getHeight()))
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
                        int newTop = 0-headerView.getHeight() + view.getChildAt(1).getTop();
                        layoutParams.topMargin = newTop;
                        headerView.setLayoutParams(layoutParams);
                    }
                    else
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
                        layoutParams.topMargin = 0;
                        headerView.setLayoutParams(layoutParams);
                    }
                }
            }
        });


		// Registers the listener and requests the address book as soon as the view is built.
		onFragmentResume();
		return view;
	}
	
	/**
	 * Delete mode counts only while the history adapter is the one shown; then Edit reads Done,
	 * Close reads Clear, and rgMode's enabled flag is cleared until delete mode ends.
	 */
	private void updateDeleteState()
	{
		boolean enabled = false;
		if (clCallHistoryAdapter != null)
			enabled = (clCallHistoryAdapter.getDeleteState() && (contactListView.getAdapter() == clCallHistoryAdapter));
		bEdit.setText((enabled) ? "Done" : "Edit");
		bClose.setText((enabled) ? "Clear" : "Close");
		rgMode.setEnabled(!enabled);
	}
	
	private void doDeleteAll()
	{
		// History is deleted and the adapter refilled from ZCoreManager.getCallHistory only when
		// Clear is pressed; Cancel closes the dialog with no change.
		new AlertDialog.Builder(getActivity()).setMessage("All history will be deleted. Continue?").setPositiveButton("Clear", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ZCoreManager.deleteCallHistory(true);
				clCallHistoryAdapter.updateData(ZCoreManager.getCallHistory());
				clCallHistoryAdapter.notifyDataSetChanged();
			}
		}).setNegativeButton("Cancel", null).show();
	}
	
	/**
	 * Each delivery rebuilds the favorites and refreshes all three adapters, so repeated callbacks
	 * update the lists in place instead of creating new adapters.
	 */
	OnAddressBookEvent updateContacts = new OnAddressBookEvent()
	{

		@Override
		public void onContactList(Contact[] contacts, boolean melleraCacheUsed, boolean phoneCacheUsed)
		{
			ArrayList<Contact> favContacts = new ArrayList<Contact>();
			for (Contact c : contacts)
			{
				// Favorites keep the order of the incoming array; an empty input gives an empty
				// favorites array, not null.
				if (c.favorite)
					favContacts.add(c);
			}
			Contact[] favoritesArray = favContacts.toArray(new Contact[favContacts.size()]);
			
			if (clAllAdapter != null)
			{
				clAllAdapter.updateData(contacts);
				clAllAdapter.notifyDataSetChanged();
			}
			else
			{
				// If the constructor throws, the adapter stays null, so this tab keeps showing the
				// spinner.
				try
				{
					clAllAdapter = new ContactListAdapter(getActivity(), contacts);
				}
				catch (Exception e)
				{

				}
			}
			
			if (clFavoritesAdapter != null)
			{
				clFavoritesAdapter.updateData(favoritesArray);
				clFavoritesAdapter.notifyDataSetChanged();
			}
			else
			{
				try
				{
					clFavoritesAdapter = new ContactListAdapter(getActivity(), favoritesArray);
				}
				catch (Exception e)
				{

				}
			}
			
			// Call history does not come with the event; it is read from ZCoreManager each time
			// the contact list arrives.
			Call[] history = ZCoreManager.getCallHistory();
			
			if (clCallHistoryAdapter != null)
			{
				clCallHistoryAdapter.updateData(history);
				clCallHistoryAdapter.notifyDataSetChanged();
			}
			else
			{
				try
				{
					clCallHistoryAdapter = new CallHistoryAdapter(getActivity(), history);
				}
				catch (Exception e)
				{

				}
			}
			// Re-applies the checked tab so a newly created adapter replaces the spinner.
			setActiveAdapter();
		}
		
	};
	
	@Override
	public void onFragmentResume()
	{
		ZCoreManager.addEventListener(getActivity(), cfHandle, updateContacts);
		ZCoreManager.requestAddressBook(false, Configuration.getIncludeLocal());
	}
	
	@Override public void onFragmentAttached()
	{
		// Before the first callback there is no history adapter and nothing to refresh; the next
		// onContactList builds it.
		if (clCallHistoryAdapter != null)
		{
			Call[] history = ZCoreManager.getCallHistory();
			clCallHistoryAdapter.updateData(history);
		}
	}

	@Override
	public void onFragmentPause()
	{
		// Removes the listener by the same handle and event class used in onFragmentResume.
		ZCoreManager.removeEventListener(cfHandle, OnAddressBookEvent.class);
	}
	
	private void setActiveAdapter()
	{
		if (rgMode != null)
		{
			// Each case picks the adapter, shows the floating header only when that adapter exists
			// and is non-empty, and shows Edit only on Recent and the add button only on the
			// contact tabs.
			switch (rgMode.getCheckedRadioButtonId())
			{
				case R.id.rRecent:
					if (clCallHistoryAdapter != null)
					{
						// Switching to Recent always starts with delete mode off.
						clCallHistoryAdapter.setDeleteState(false);
						contactListView.setAdapter(clCallHistoryAdapter);
						hideSpinner();
					}
					else
						showSpinner();
					headerView.setVisibility(((clCallHistoryAdapter != null) && clCallHistoryAdapter.getCount() != 0) ? View.VISIBLE : View.GONE);
					ibAdd.setVisibility(View.GONE);
					bEdit.setVisibility((clCallHistoryAdapter != null) ? View.VISIBLE : View.GONE);
				break;
				case R.id.rFavorites:
					if (clFavoritesAdapter != null)
					{
						contactListView.setAdapter(clFavoritesAdapter);
						hideSpinner();
					}
					else
						showSpinner();
					headerView.setVisibility(((clFavoritesAdapter != null) && clFavoritesAdapter.getCount() != 0) ? View.VISIBLE : View.GONE);
					ibAdd.setVisibility(View.VISIBLE);
					bEdit.setVisibility(View.GONE);
				break;
				case R.id.rContacts:
					if (clAllAdapter != null)
					{
						contactListView.setAdapter(clAllAdapter);
						hideSpinner();
					}
					else
						showSpinner();
					headerView.setVisibility(((clAllAdapter != null) && clAllAdapter.getCount() != 0) ? View.VISIBLE : View.GONE);
					ibAdd.setVisibility(View.VISIBLE);
					bEdit.setVisibility(View.GONE);
				break;
				// With no button checked the id is -1; this only logs and leaves the current
				// adapter in place.
				default:
					Log.w("ERROR", "Nothing checked! ID is " + rgMode.getCheckedRadioButtonId());
				break;
			}
			// Labels are recomputed after the switch because delete mode depends on which adapter
			// is shown.
			updateDeleteState();
			contactListView.scrollBy(0,0); //Nudge the list so the scroll listener runs again.
			// Clears any push-up offset left from the previous tab's scroll position.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
			if (layoutParams != null)
				layoutParams.topMargin = 0;
			headerView.setLayoutParams(layoutParams);
			
		}
	}
	
    private void showSpinner()
    {
        pbSpinner.setVisibility(ProgressBar.VISIBLE);
    }

    private void hideSpinner()
    {
        pbSpinner.setVisibility(ProgressBar.GONE);
    }
	
}
