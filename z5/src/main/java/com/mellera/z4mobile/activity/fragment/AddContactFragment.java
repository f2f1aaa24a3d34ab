/*
 * Lets the user enter a name and a number, tick the Spanish box and attach an optional photo, then
 * adds these as an address book entry through ZCoreManager, requests the address book again and
 * pops itself off the back stack. A preset name and number come from setArguments, which must run
 * before onCreateView fills the fields. One text watcher, shared by both fields, shows the save
 * button only while both hold text. Tapping the photo opens a chooser, and onActivityResult turns
 * the result into a file path kept in localAvatarForUpload, which save passes on with the contact.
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
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CoreActivity;
import com.mellera.z4mobile.utility.AvatarUtility;
import com.mellera.z4mobile.utility.Configuration;
import com.mellera.z4mobile.utility.Utility;
import com.squareup.picasso.Picasso;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Contact;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddContactFragment extends BaseFragment
{
    private ImageView ivContactPhoto;
    private EditText etName;
    private EditText etNumber;
    private Button bSave;

    private CheckBox cbIsSpanish;

    private TextWatcher textChangeWatcher;

    /**
     * Path of the image to send with the new contact. It is null when no photo is chosen or the
     * photo was removed, and that null decides whether tapping the photo opens the picker at once
     * or the change/remove menu.
     */
    private String localAvatarForUpload = null;

    private File localPhotoCaptureFile;

    /**
     * Request codes for the chooser. onActivityResult reads a SELECT_PICTURE result (content
     * picker, pre-KitKat) differently from a SELECT_PICTURE_DOCAPI result (document picker).
     */
    private static final int SELECT_PICTURE = 1;
    private static final int SELECT_PICTURE_DOCAPI = 2;

    private String sPresetName;
    private String sPresetNumber;

    public AddContactFragment()
    {
        // The watcher is built in the constructor, before any view exists. This works because
        // afterTextChanged cannot fire until onCreateView has assigned etName, etNumber and bSave
        // and attached the watcher.
        textChangeWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                Spannable sTemp1 = etName.getText();
                Spannable sTemp2 = etNumber.getText();

                // Both fields are read whichever one changed, because one watcher serves both. For
                // example, name "Ana" with an empty number gives GONE, and typing "5" into the
                // number makes the button VISIBLE.
                if (sTemp1 == null || sTemp1.toString() == null || sTemp2 == null || sTemp2.toString() == null)
                    bSave.setVisibility(View.GONE);
                else
                    bSave.setVisibility((!sTemp1.toString().isEmpty() && !sTemp2.toString().isEmpty()) ? View.VISIBLE : View.GONE);
            }
        };
    }

    @Override
    public void setArguments(Bundle arguments)
    {
        super.setArguments(arguments);
        // A missing key falls back to an empty field. The bundle itself is dereferenced, so a null
        // bundle throws a NullPointerException here.
        sPresetName = arguments.getString("presetName", "");
        sPresetNumber = arguments.getString("presetNumber", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.activity_add_contact, container, false);

        if (v == null)
            return null;

        etName = (EditText) v.findViewById(R.id.etName);
        etNumber = (EditText) v.findViewById(R.id.etNumber);
        bSave = (Button) v.findViewById(R.id.bSave);
        cbIsSpanish = (CheckBox) v.findViewById(R.id.cbIsSpanish);
        Button bBack = (Button) v.findViewById(R.id.bBack);
        ivContactPhoto = (ImageView)v.findViewById(R.id.ivContactPhoto);

        // If the layout lacks any of these views, the fragment is left with no view at all.
        if (!Utility.isNotNullObjects(etName, etNumber, bSave, cbIsSpanish, bBack, ivContactPhoto))
            return null;

        // Presets are set before the watcher is attached, so these calls do not trigger it, and
        // the initial button state is worked out further down.
        etName.setText(sPresetName);
        etNumber.setText(sPresetNumber);

        bSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // hide the keyboard
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(bSave.getWindowToken(), 0);

                Contact cTemp = new Contact();

                Spannable sTemp = etName.getText();
                if (sTemp != null && sTemp.toString() != null)
                    cTemp.label = sTemp.toString();

                sTemp = etNumber.getText();
                if (sTemp != null && sTemp.toString() != null)
                    cTemp.address = sTemp.toString();

                // address type 3 for Spanish, 1 otherwise
                cTemp.addressTypeId = (cbIsSpanish.isChecked()) ? 3 : 1;
                // The avatar path is null when no photo was chosen or it was removed, so the
                // contact is added without one.
                ZCoreManager.addAddressBookEntry(cTemp, localAvatarForUpload);
                ZCoreManager.requestAddressBook(true, Configuration.getIncludeLocal());

                // Pops at once, so the entry screen is gone as soon as the add and refresh
                // requests have been made.
                getFragmentManager().popBackStackImmediate();
            }
        });

        ivContactPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (view == null)
                    return;

                if (localAvatarForUpload == null) {
                    startPhotoSelection();
                } else {
                    Context context = view.getContext();
                    if (context == null)
                        return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The dialog relies on the order of the resource array: index 0 picks a new
                    // photo, and index 1 restores the placeholder and drops the pending avatar.
                    builder.setItems(context.getResources().getTextArray(R.array.contacts_EditContacts_MenuItems), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                        startPhotoSelection();
                                    break;
                                case 1:
                                    ivContactPhoto.setImageResource(R.drawable.ic_add_photo);
                                    localAvatarForUpload = null;
                                    break;
                            }
                        }
                    }
                    );
                    builder.show();
                }
            }
        });

        bBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // hide the keyboard
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(bSave.getWindowToken(), 0);

                // Leaves without saving; anything typed or picked is dropped with the fragment.
                getFragmentManager().popBackStackImmediate();
            }
        });

        Spannable sTemp1 = etName.getText();
        Spannable sTemp2 = etNumber.getText();

        // This check can only hide the button. When both presets hold text, the button keeps the
        // visibility it already had, and later edits are handled by the watcher.
        if (sTemp1 == null || sTemp1.toString() == null || sTemp2 == null || sTemp2.toString() == null)
            bSave.setVisibility(View.GONE);
        else if (sTemp1.toString().isEmpty() || sTemp2.toString().isEmpty())
            bSave.setVisibility(View.GONE);

        etName.addTextChangedListener(textChangeWatcher);
        etNumber.addTextChangedListener(textChangeWatcher);

        onFragmentResume();

        return v;
    }

    @Override
    public void onFragmentPause()
    {
    }

    @Override
    public void onFragmentResume()
    {
    }

    @Override
    public void onFragmentAttached()
    {
    }

    private void startPhotoSelection() {

        String sDialogTitle = "Select Source";

        // Below KitKat the chooser wraps an ACTION_GET_CONTENT request; from KitKat on it wraps
        // ACTION_OPEN_DOCUMENT. Either way, camera capture is offered as an extra initial choice,
        // and the request code tells onActivityResult which kind of result to expect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent sIntent = new Intent();
            sIntent.setType("image/jpeg");
            sIntent.setAction(Intent.ACTION_GET_CONTENT);

            Intent cIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            Intent intent = Intent.createChooser(sIntent, sDialogTitle);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ cIntent });
            startActivityForResult(intent, SELECT_PICTURE);
        } else {

            Intent sIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            sIntent.addCategory(Intent.CATEGORY_OPENABLE);
            sIntent.setType("image/jpeg");

            Intent cIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            Intent intent = Intent.createChooser(sIntent, sDialogTitle);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ cIntent });
            startActivityForResult(intent, SELECT_PICTURE_DOCAPI);
        }
    }

    /**
     * Returns the path of a cached PNG copy of the picked document, or "" if the cache directory
     * is missing or cannot be written. Other IOExceptions from loading or closing the stream reach
     * the caller, which is the worker thread.
     */
    private String createBitmap(Uri sRes) throws IOException {

        // Picasso's get() loads synchronously, so this overload runs only on the worker thread
        // started in onActivityResult. The image is resized to 512x512 before it is cached. The
        // image view's context is the activity; getActivity() is null once the user has left.
        Bitmap bImageToUpload = Picasso.with(ivContactPhoto.getContext())
                .load(sRes)
                .resize(512, 512)
                .get();

        String sBitmapUri = "";
        File sCacheDir = ivContactPhoto.getContext().getCacheDir();
        if (sCacheDir == null || !sCacheDir.exists()) {
            ((CoreActivity) ivContactPhoto.getContext()).showAlert("Warning", "Could not access the cache directory.");
            return sBitmapUri;
        }

        // Both overloads write this same fixed name, so each new pick replaces the previous cached
        // image, and only one cached avatar exists at a time.
        File sTemp = new File(sCacheDir + "/tmp.png");
        sCacheDir.mkdirs();
        if (sTemp.exists())
            sTemp.delete();
        // Marks the copy for deletion when the process exits normally, so the cache does not keep
        // stale avatars.
        sTemp.deleteOnExit();

        FileOutputStream sFOS;
        try {
            sFOS = new FileOutputStream(sTemp);
            bImageToUpload.compress(Bitmap.CompressFormat.PNG, 100, sFOS);
            sFOS.close();
        } catch (FileNotFoundException e) {
            ((CoreActivity) ivContactPhoto.getContext()).showAlert("Warning", "Could not write to the cache directory.");
            return sBitmapUri;
        }

        sBitmapUri = sTemp.getPath();

        return sBitmapUri;
    }

    /**
     * Caches the small bitmap a camera app returns in the "data" extra. It runs on the UI thread,
     * which is why getActivity() is used directly. It catches every IOException, the stream close
     * included, and returns "" on failure.
     */
    private String createBitmap(Intent data) {

        Bitmap bImageToUpload = (Bitmap)data.getExtras().get("data");

        String sBitmapUri = "";
        File sCacheDir = getActivity().getCacheDir();
        if (sCacheDir == null || !sCacheDir.exists()) {
            ((CoreActivity) getActivity()).showAlert("Warning", "Could not access the cache directory.");
            return sBitmapUri;
        }

        File sTemp = new File(sCacheDir + "/tmp.png");
        sCacheDir.mkdirs();
        if (sTemp.exists())
            sTemp.delete();
        sTemp.deleteOnExit();

        FileOutputStream sFOS;
        try {
            sFOS = new FileOutputStream(sTemp);
            bImageToUpload.compress(Bitmap.CompressFormat.PNG, 100, sFOS);
            sFOS.close();
        } catch (IOException e) {
            ((CoreActivity) getActivity()).showAlert("Warning", "Could not write to the cache directory.");
            return sBitmapUri;
        }

        sBitmapUri = sTemp.getPath();

        return sBitmapUri;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves the current avatar and preview unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {

            String sTemp = "";
            if (requestCode == SELECT_PICTURE)
            {
                // A result with no URI is taken as a camera capture that carries its bitmap as an
                // extra.
                if (data == null || data.getData() == null)
                {
                    sTemp = createBitmap(data);
                }
                else {
                    Uri sRes = data.getData();

                    if (sRes == null)
                        return;

                    // Looks up the media file path of the picked image. The avatar then points at
                    // that file in place, with no cached copy.
                    String[] sFilePath = { android.provider.MediaStore.Images.Media.DATA };

                    Cursor c = getActivity().getContentResolver().query(sRes, sFilePath, null, null, null);
                    if (c == null)
                        return;

                    // Only the first row of the query is read, and its single requested column is
                    // the path.
                    c.moveToFirst();

                    sTemp = c.getString(0);
                    c.close();
                }
            } else if (requestCode == SELECT_PICTURE_DOCAPI) {
                // A camera capture through the document chooser still arrives as a bitmap extra,
                // so it is checked before the document URI.
                if (data != null && data.getExtras() != null && data.getExtras().get("data") != null)
                {
                    sTemp = createBitmap(data);
                }
                else if (data != null && data.getData() != null)
                {
                    // The URI's path is no readable file, so no avatar is pending until the
                    // worker below has cached a copy.
                    sTemp = null;

                    // Keeps only the read and write grant bits from the result. For example, an
                    // intent granting read only yields read only, and that is the permission made
                    // persistable for the URI.
                    final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getActivity().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);

                    // copy the picked document into the cache off the UI thread, then show it
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String sTempLocal = null;

                            try {
                                // Uses the Uri overload, whose synchronous Picasso load must stay
                                // off the UI thread.
                                sTempLocal = createBitmap(data.getData());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            final String finalSTemp = sTempLocal;
                            // Picasso, view updates and the pending avatar belong to the UI thread,
                            // so the cached file is set and shown through a post to the image view.
                            ivContactPhoto.post(new Runnable() {
                                @Override
                                public void run() {
                                    // It is null if loading or writing the picked document threw.
                                    localAvatarForUpload = finalSTemp;
                                    Picasso.with(ivContactPhoto.getContext())
                                            .load("file://" + finalSTemp)
                                            .error(R.drawable.btn)
                                            .into(ivContactPhoto);
                                }
                            });
                        }
                    }).start();
                }
            }

            // For a document URI there is nothing to decode yet. The worker thread later sets
            // both the preview and localAvatarForUpload from the cached copy.
            Bitmap bitmap = AvatarUtility.loadScaledBitmap(sTemp);
            // For the media path and camera cases, sTemp is a real path, or "" if caching failed,
            // and it is decoded for the preview here.
            ivContactPhoto.setImageBitmap(bitmap);

            // This runs before the worker's posted runnable can, since that runnable waits its
            // turn on the UI thread. So a null set here for a document URI is always replaced
            // afterwards by the worker's path.
            localAvatarForUpload = sTemp;
        }
    }
}
