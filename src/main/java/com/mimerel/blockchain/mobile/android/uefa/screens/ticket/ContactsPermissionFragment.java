/*
 * Base class for the ticket screens. Once the activity exists, it binds the hosting activity, the
 * application and the session. It loads a contact's photo, falling back to a drawable resource,
 * and runs the READ_CONTACTS permission flow. requestContactsPermission shows an explanation
 * dialog whose button asks the system for the permission with request code 2.
 * onRequestPermissionsResult handles code 2. On a grant it sends two local refresh broadcasts and
 * then calls the subclass's onContactsGranted. On a denial with no rationale to show, it offers
 * the app's settings page instead. Subclasses depend on onActivityCreated having filled
 * application, host and userSession before they use them.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ConfirmDialog;
import com.mimerel.blockchain.mobile.android.uefa.helpers.InfoDialog;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.RegisterActivity;

import java.io.IOException;
import java.io.InputStream;

public abstract class ContactsPermissionFragment extends Fragment {

    protected BroadcastReceiver contactsReceiver;
    protected SessionPreferences userSession;
    protected UefaBlockchainApplication application;
    /**
     * Assigned by each subclass in its onCreateView; this class never sets it, only reads it
     * through subclasses.
     */
    protected View rootView;
    protected TicketHost host;

    /**
     * Non-null only while the go-to-settings dialog is up; its dismiss listener clears it, so
     * repeated denials never stack a second dialog.
     */
    private ConfirmDialog permissionDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both casts throw ClassCastException unless the application object is a
        // UefaBlockchainApplication and getActivity() yields a TicketHost.
        application = (UefaBlockchainApplication)getActivity().getApplication();
        host = (TicketHost) getActivity();
        userSession = new SessionPreferences(getActivity());
    }

    /**
     * The bitmap decoded from defaultPhotoResource is returned when permission is missing, when
     * contactId is "-1", when no photo stream exists, or when reading fails. Otherwise
     * contactId must be a decimal contact id; for example, "42" gives the contacts content
     * URI ending in /42.
     */
    protected Bitmap getContactPhoto(String contactId, int defaultPhotoResource) {
        // The fallback is decoded first, so every branch below can return it unchanged without
        // decoding again.
        Bitmap photo = BitmapFactory.decodeResource(getActivity().getResources(), defaultPhotoResource);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
        } else if (contactId != null && contactId.equals("-1")){
            // No matching contact found
        } else {
            try {
                // Long.valueOf throws NumberFormatException for a null or non-numeric id, and only
                // IOException is caught below, so that exception reaches the caller.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        Long.valueOf(contactId));
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri);
                if(inputStream != null){
                    // decodeStream returns null for data it cannot decode; the default is kept then.
                    Bitmap contactPhoto = BitmapFactory.decodeStream(inputStream);
                    if (contactPhoto != null) {
                        photo = contactPhoto;
                    }
                }
                // Closing comes after decoding, so a failing close still leaves the decoded
                // contact photo in place to be returned.
                if(inputStream != null){
                    inputStream.close();
                }
            } catch (IOException e) {
                // Whatever photo is held at this point, the default or the decoded contact photo,
                // is still returned below.
                AppLogger.logError(getClass(), e, "Error while get photo from contact");
            }
        }
        return photo;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code used for the contacts permission
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    AppLogger.logVerbose(getClass(), "permission granted");
                    // LocalBroadcastManager delivers these only inside this app's process, to
                    // receivers registered for the exact action names; both go out before the
                    // subclass hook runs.
                    Intent refreshTransferredTabIntent = new Intent("refreshTransferredTabAction");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshTransferredTabIntent);
                    Intent refreshPendingTabIntent = new Intent("refreshPendingTabAction");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshPendingTabIntent);

                    onContactsGranted();
                } else { // permission denied
                    // shouldShowRequestPermissionRationale is false once the user has chosen not
                    // to be asked again, or when the request is blocked, so the settings page is
                    // the only way left; the null check keeps a second denial from opening another
                    // dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_CONTACTS)
                            && permissionDialog == null) {
                        permissionDialog = new ConfirmDialog(getActivity(), true);
                        permissionDialog.show(getString(R.string.app_name),
                                getString(R.string.no_contact_permission),
                                getString(R.string.settings),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the system details screen for this app, addressed
                                        // by a package: URI built from its own package name.
                                        Intent intent = new Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.fromParts("package", getActivity().getPackageName(),
                                                        null));
                                        startActivity(intent);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Clearing the field lets a later denial show the dialog
                                        // again.
                                        permissionDialog = null;
                                    }
                                });
                    }
                }
                break;
            }
            default:
                AppLogger.logVerbose(getClass(), "Got unexpected permission result: " + requestCode);
                // Any code other than 2 falls through to the default Fragment handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * The system prompt appears only after the user taps the dialog's button, never directly; the
     * request uses code 2, the code onRequestPermissionsResult handles.
     */
    protected void requestContactsPermission() {
        AppLogger.logVerbose(RegisterActivity.class, "Read contacts permission is not granted. Requesting permission");
        InfoDialog dialog = new InfoDialog(getActivity());
        dialog.show(getString(R.string.contacts_access_title),
                getString(R.string.contacts_access_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.READ_CONTACTS)) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{android.Manifest.permission.READ_CONTACTS},
                                    2);
                        } else {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    2);
                        }
                    }
                });
    }

    /**
     * Whatever getActivity() yields must implement this, because onActivityCreated casts it.
     */
    public interface TicketHost {
        void setTabBadge(int count, int tabIndex);
    }

    /**
     * Runs after a grant for request code 2, once both refresh broadcasts have been sent;
     * subclasses with nothing to refresh leave it empty.
     */
    public abstract void onContactsGranted();
}
