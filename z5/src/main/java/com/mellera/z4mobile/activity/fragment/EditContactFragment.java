/*
 * Edits one address-book contact. The form is filled from the contact given to setArguments, and
 * each edit is compared against that contact to show or hide Save. Save sends the label, address,
 * type and any avatar change through ZCoreManager. A new avatar comes from a picker or camera
 * result, is written as a PNG in the cache directory, and is held in localAvatarForUpload until
 * saved. Address-book events, registered while the fragment is resumed, reload the form from the
 * received list only when nothing is unsaved. waitingForAvatarUpdate decides whether the refresh
 * after a save follows onUpdateSuccess or onAvatarUpdated.
 */
package com.mellera.z4mobile.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CoreActivity;
import com.mellera.z4mobile.utility.AvatarUtility;
import com.mellera.z4mobile.utility.Configuration;
import com.squareup.picasso.Picasso;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Contact;
import com.cyveza.libzfive.service.events.OnAddressBookEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditContactFragment extends BaseFragment {
	private EditText etName;
	private EditText etNumber;
	private Button bSave, bBack, bDelete;
	private CheckBox cbIsSpanish;
	private ImageView ivContactPhoto;
	/**
	 * Contact being edited; it must be set by setArguments before onCreateView, because
	 * updateDetails reads it at once, and it is replaced by the matching entry of each accepted
	 * contact list.
	 */
	private Contact contactObject;
	/**
	 * Cache path of a picked image that has not been saved yet; any non-null value counts as an
	 * unsaved change and selects the upload path on Save.
	 */
	private String localAvatarForUpload = null;
	/**
	 * Set when the user removes the avatar; until Save it hides the stored avatar and selects the
	 * removal path.
	 */
	private boolean deleteAvatar = false;
	/**
	 * Result of the last updateSaveState comparison; while it is true, incoming contact lists are
	 * ignored so they cannot overwrite the user's edits.
	 */
	private boolean activeChanges = false;
	/**
	 * True from a save that changes the avatar until onAvatarUpdated, so onUpdateSuccess does not
	 * request the address book in the meantime.
	 */
	private boolean waitingForAvatarUpdate = false;
	
	/**
	 * Request codes that tell onActivityResult which chooser returned: the GET_CONTENT one below
	 * KitKat, or the document one from KitKat on.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int SELECT_PICTURE_DOCAPI = 2;
	
	private TextWatcher textChangeWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {/* Do nothing */}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {/* Do nothing */}
		@Override
		public void afterTextChanged(Editable s) {
			// Recomputes Save visibility after every edit of name or number.
			updateSaveState();
		}
	};

	private OnAddressBookEvent onAddressBookEvent = new OnAddressBookEvent() {
		@Override
		public void onContactList(Contact[] contactList, boolean melleraCacheUsed, boolean phoneCacheUsed) {
			//Update contact item if changes haven't been made
			if (activeChanges) {
				return;
			}
			
			//Find the contact we want
			for (Contact c : contactList) {
				// Matches by id only; if the contact is missing from the list, the form keeps its
				// current values.
				if (c.id == contactObject.id) {
					// Later comparisons in updateSaveState then run against the values from the
					// list.
					contactObject = c;
					updateDetails();
					updateSaveState();
					return;
				}
			}
		}

		@Override
		public void onUpdateSuccess() {
			//If we aren't waiting for our avatar to update, handle updates here. Otherwise, we will get a seconds ping when the avatar updates.
			if (!waitingForAvatarUpdate) {
				//Update contacts and reset this page
				ZCoreManager.requestAddressBook(true, Configuration.getIncludeLocal(), false);
			}
		}

		@Override
		public void onAvatarUpdated() {
			// Cleared first, so a later save with no avatar change refreshes from onUpdateSuccess
			// again.
			waitingForAvatarUpdate = false;
			// The new list reaches onContactList, which reloads the form because Save cleared
			// activeChanges.
			ZCoreManager.requestAddressBook(true, Configuration.getIncludeLocal(), false);
		}
	};

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// The bundle must hold the contact under the key "contactObject"; without it contactObject
		// stays null and the form code dereferences it.
		contactObject = (Contact)args.get("contactObject");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_edit_contact, container, false);
		
		etName = (EditText)view.findViewById(R.id.etName);
		etNumber = (EditText)view.findViewById(R.id.etNumber);
		bSave = (Button)view.findViewById(R.id.bSave);
		bDelete = (Button)view.findViewById(R.id.bDelete);
		cbIsSpanish = (CheckBox)view.findViewById(R.id.cbIsSpanish);
		ivContactPhoto = (ImageView)view.findViewById(R.id.ivContactPhoto);
		bBack = (Button)view.findViewById(R.id.bBack);
		
		// Called on the UI thread, so runOnUiThread runs it at once; the fields are therefore
		// filled before the text watchers below are attached.
		updateDetails();
		bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Hide the soft keyboard
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(bSave.getWindowToken(), 0);
				//Update contact from keyboard
				contactObject.label = etName.getText().toString();
				contactObject.address = etNumber.getText().toString();
				// A checked box stores type 3 and an unchecked one stores 1; updateDetails and
				// updateSaveState test for 3 the same way.
				contactObject.addressTypeId =  cbIsSpanish.isChecked() ? 3 : 1;

                // There are three save paths: removal, upload of the cached file, or a plain
                // update. The first two set waitingForAvatarUpdate so the refresh waits for
                // onAvatarUpdated.
                if (deleteAvatar) {
                    waitingForAvatarUpdate = true;
                    ZCoreManager.updateAddressBookEntry(contactObject, true);
                } else if (localAvatarForUpload != null) {
                    waitingForAvatarUpdate = true;
                    ZCoreManager.updateAddressBookEntry(contactObject, localAvatarForUpload);
                } else {
                    waitingForAvatarUpdate = false;
                    ZCoreManager.updateAddressBookEntry(contactObject);
                    // Only the plain path flushes the cached avatar for the contact's URL.
                    AvatarUtility.flushCache(contactObject.avatarUrl, getActivity());
                }
				// Pending state is reset, so the next contact list is accepted and a photo click
				// is judged by avatarUrl again.
				activeChanges = false;
				deleteAvatar = false;
				localAvatarForUpload = null;
				bSave.setVisibility(View.GONE);
			}
		});
		// Stays hidden until updateSaveState finds a difference.
		bSave.setVisibility(View.GONE);
		bDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZCoreManager.deleteAddressBookEntry(contactObject.id);
				ZCoreManager.requestAddressBook(false, Configuration.getIncludeLocal());
				// Two back-stack entries are popped: this screen and the one below it. The manager is
				// kept, as this fragment has none once it is popped.
				FragmentManager fm = getFragmentManager();
				fm.popBackStackImmediate();
				fm.popBackStackImmediate();
			}
		});
		cbIsSpanish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggling the type counts as an edit, just as text changes do.
				updateSaveState();
			}
		});
		ivContactPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// With no avatar (a null avatarUrl, the literal string "null", or a pending
				// removal) and no picked file, the picker opens directly; otherwise a menu is
				// offered.
				if ((contactObject.avatarUrl == null || contactObject.avatarUrl.equals("null") || deleteAvatar) && localAvatarForUpload == null) {
                    startPhotoSelection();
				} else {
                    AlertDialog.Builder sourceSelection = new AlertDialog.Builder(v.getContext());
                    sourceSelection.setItems(v.getContext().getResources().getTextArray(R.array.contacts_EditContacts_MenuItems), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Item 0 picks a new image. Item 1 shows the placeholder and marks the
                            // avatar for removal, which only takes effect on Save.
                            if (which == 0) {
                                startPhotoSelection();
                            } else if (which == 1) {
                                ivContactPhoto.setImageResource(R.drawable.ic_add_photo);
                                deleteAvatar = true;
                                updateSaveState();
                            }
                        }
                    });
                    sourceSelection.show();
				}
			}
		});
        etName.addTextChangedListener(textChangeWatcher);
        etNumber.addTextChangedListener(textChangeWatcher);
        bBack = (Button)view.findViewById(R.id.bBack);
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Hide the soft keyboard
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(bSave.getWindowToken(), 0);
				//go back
				getFragmentManager().popBackStackImmediate();
			}
		});
		// Starts with no changes, then registers for address-book events the same way a resume
		// does.
		activeChanges = false;
		onFragmentResume();
		return view;
	}

    /**
     * Builds a chooser for JPEG images with camera capture added as an extra choice; the request
     * code records which API picked, so onActivityResult reads the result the right way.
     */
    private void startPhotoSelection() {
        String pickTitle = "Select Source";
        // Below KitKat the GET_CONTENT URI is turned into a file path through MediaStore; from
        // KitKat on, the OPEN_DOCUMENT URI is read through Picasso instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/jpeg");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Intent chooserIntent = Intent.createChooser(intent, pickTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoIntent});

            startActivityForResult(chooserIntent, SELECT_PICTURE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpeg");

            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Intent chooserIntent = Intent.createChooser(intent, pickTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoIntent});

            startActivityForResult(chooserIntent, SELECT_PICTURE_DOCAPI);
        }
    }

    /**
     * Loads the image, scaled to 512 by 512, writes it as PNG to tmp.png in the cache directory
     * and returns that path. If the directory is unavailable or the file can't be opened, it shows
     * an alert and returns "". Picasso's get() blocks, so this is run on the background thread.
     */
    private String createBitmap(Uri data) throws IOException {
        // The image view's context is the activity; getActivity() is null once the user has left.
        Bitmap b = Picasso.with(ivContactPhoto.getContext()).load(data).resize(512, 512).get();

        File cacheDir = ivContactPhoto.getContext().getCacheDir();
        String imageFilePath = "";

        if (cacheDir != null && cacheDir.exists()) {
            // Both overloads write the same file name, so each pick replaces the previous file;
            // deleteOnExit also marks it for removal when the VM exits.
            File tempFile = new File(cacheDir + "/tmp.png");
            cacheDir.mkdirs();

            if (tempFile.exists()) {
                tempFile.delete();
            }

            tempFile.deleteOnExit();

            try {
                FileOutputStream out = new FileOutputStream(tempFile);
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (FileNotFoundException e) {
                ((CoreActivity) ivContactPhoto.getContext()).showAlert("Warning", "Could not write to the cache directory.");
                return imageFilePath;
            }
            imageFilePath = tempFile.getPath();
        } else {
            ((CoreActivity) ivContactPhoto.getContext()).showAlert("Warning", "Could not access the cache directory.");
        }
        return imageFilePath;
    }

    /**
     * Same steps as the Uri overload, but for a camera result whose Bitmap is in the "data" extra.
     * It runs on the UI thread, and its catch covers any IOException, including one from close().
     */
    private String createBitmap(Intent data) {
        Bitmap b = (Bitmap) data.getExtras().get("data");

        File cacheDir = getActivity().getCacheDir();
        String imageFilePath = "";

        if (cacheDir != null && cacheDir.exists()) {
            File tempFile = new File(cacheDir + "/tmp.png");
            cacheDir.mkdirs();

            if (tempFile.exists()) {
                tempFile.delete();
            }

            tempFile.deleteOnExit();

            try {
                FileOutputStream out = new FileOutputStream(tempFile);
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                ((CoreActivity) getActivity()).showAlert("Warning", "Could not write to the cache directory.");
                return imageFilePath;
            }
            imageFilePath = tempFile.getPath();
        } else {
            ((CoreActivity)getActivity()).showAlert("Warning", "Could not access the cache directory.");
        }
        return imageFilePath;
    }

    @SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//Selected an image
		if (resultCode == Activity.RESULT_OK && data != null) {
			String imageFilePath = "";

            if (requestCode == SELECT_PICTURE) {
                // Under the pre-KitKat chooser, a result without a URI is taken as a camera
                // thumbnail in the extras and is written to the cache file.
                if (data == null || data.getData() == null) {
                    imageFilePath = createBitmap(data);
                } else {
                    Uri _uri = data.getData();

                    if (_uri == null) {
                        return;
                    }

                    //User had pick an image.
                    Cursor cursor = getActivity().getContentResolver().query(_uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);

                    //Link to the image
                    if (cursor == null) {
                        return;
                    }
                    cursor.moveToFirst();

                    // Only the MediaStore DATA column was requested, so column 0 of the first row
                    // holds the image's file path.
                    imageFilePath = cursor.getString(0);

                    cursor.close();
                }
            } else if (requestCode == SELECT_PICTURE_DOCAPI) {
                // Under the document chooser, a "data" extra again means a camera bitmap, which is
                // handled on this thread.
                if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
                    imageFilePath = createBitmap(data);
		        } else if (data != null && data.getData() != null) {
                    // The URI's path is no readable file, so no avatar is pending until the
                    // thread below has cached the PNG; it then sets localAvatarForUpload on the
                    // UI thread and reloads the image.
                    imageFilePath = null;

                    // Keeps only the read and write grant bits of the result, which is what
                    // takePersistableUriPermission accepts, so access to the document persists.
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    getActivity().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);

                    final Intent finalData = data;
                    // Picasso's blocking load stays off the UI thread; its result comes back
                    // through ivContactPhoto.post, so fields and views change only on the UI
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String imageFilePath = null;
                            try {
                                imageFilePath = createBitmap(finalData.getData());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            final String finalImageFilePath = imageFilePath;
                            ivContactPhoto.post(new Runnable() {
                                @Override
                                public void run() {
                                    localAvatarForUpload = finalImageFilePath;
                                    updateSaveState();
                                    // R.drawable.btn is shown when the cached file cannot be
                                    // loaded.
                                    Picasso.with(ivContactPhoto.getContext()).load("file://" + finalImageFilePath).error(R.drawable.btn).into(ivContactPhoto);
                                }
                            });
                        }
                    }).start();
		        }
		    }

			//Buffer the image to memory as a bitmap for pushing later on
			//Load bitmap into memory
			ivContactPhoto.setImageBitmap(AvatarUtility.loadScaledBitmap(imageFilePath));
			// Any non-null path, including "", marks an avatar as pending and makes
			// updateSaveState show Save.
			localAvatarForUpload = imageFilePath;
			updateSaveState();
		}
	}

	@Override
	public void onFragmentResume() {
		// Registered under the fragment's toString(); onFragmentPause removes the same listener
		// object.
		ZCoreManager.addEventListener(getActivity(), toString(), onAddressBookEvent);
	}

	@Override
	public void onFragmentAttached() {/* Do nothing */}

	@Override
	public void onFragmentPause() {
		ZCoreManager.removeEventListener(onAddressBookEvent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private static void createContactView(Activity context, Contact contactObject) {
		Intent i = new Intent(context , EditContactFragment.class);
		i.putExtra("contact", contactObject);
		context.startActivity(i);
	}

	/**
	 * Copies the contact into the form on the UI thread. The stored avatar is loaded only when no
	 * removal or picked image is pending, so a list refresh does not hide the user's choice.
	 */
	private void updateDetails() {
		//Display passed in values
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				etName.setText(contactObject.label);
				etNumber.setText(contactObject.address);
				cbIsSpanish.setChecked(contactObject.addressTypeId == 3);
				if (!deleteAvatar && localAvatarForUpload == null) {
					AvatarUtility.getAvatar(getActivity(), contactObject.avatarUrl, new AvatarUtility.AvatarDownloader() {
						@Override
						public void onAvatarDownloaded(final String localDir) {
							// Only a file that exists at the reported path is shown, scaled by
							// AvatarUtility; otherwise the current image stays.
							final boolean exists = new File(localDir).exists();
							if (exists) {
								ivContactPhoto.post(new Runnable() {
									@Override
									public void run() {
										if (exists) {
											ivContactPhoto.setImageBitmap(AvatarUtility.loadScaledBitmap(localDir));
										} else {
											ivContactPhoto.setImageResource(R.drawable.ic_add_photo);
										}
										ivContactPhoto.postInvalidate();
									}
								});
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Compares the form with contactObject on the UI thread; changed text, a changed type, a
	 * pending removal or a picked image each make Save visible. Example: label and number
	 * unchanged, addressTypeId 1 and the box checked gives true != false, so activeChanges is true
	 * and Save shows.
	 */
	private void updateSaveState() {
		bSave.post(new Runnable() {
			@Override
			public void run() {
				activeChanges = !contactObject.label.equals(etName.getText().toString()) || !contactObject.address.equals(etNumber.getText().toString()) || cbIsSpanish.isChecked() != (contactObject.addressTypeId == 3) || deleteAvatar || localAvatarForUpload != null;
				bSave.setVisibility(activeChanges ? View.VISIBLE : View.GONE);
			}
		});
	}
}
