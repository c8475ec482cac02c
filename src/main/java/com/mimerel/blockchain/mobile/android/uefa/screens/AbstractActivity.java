/*
 * Base activity that sets the application and SessionPreferences fields in onCreate and gives
 * subclasses shared helpers. Its text validation shows errors on a TextInputLayout and normalises
 * phone numbers with libphonenumber. Its location permission flow uses request code 1 in both
 * requestLocationPermission and onRequestPermissionsResult. The isValidToSubmit flag is shared
 * across validations: a failure clears it, and focus moves only to the field that fails while it
 * is still true. It also offers bitmap rotation and an exit confirmation, and clears the
 * application's tutorial flag on restart.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Patterns;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ConfirmDialog;
import com.mimerel.blockchain.mobile.android.uefa.helpers.InfoDialog;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ResourceUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.PhoneNumbers;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("Registered")
public abstract class AbstractActivity extends AppCompatActivity {

    /**
     * Prefix added automatically to phone numbers
     */
    public static final String PREFIX_PHONE = "+";

    /**
     * Application instance
     */
    protected UefaBlockchainApplication app;

    /**
     * A bolean indicator: if the form is ready to submit
     */
    protected boolean isValidToSubmit;

    /**
     *  Broadcast reciever for regstering in background
     */
    protected BroadcastReceiver registerGCMBroadcastReceiver;

    /**
     * Session preferences created in onCreate for subclasses; null before onCreate has run.
     */
    protected SessionPreferences keystore;

    /**
     * Created once per activity, so the go-to-settings dialog is built and shown at most once;
     * later denials without a rationale show nothing.
     */
    private AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ((UefaBlockchainApplication) getApplication());
        keystore = new SessionPreferences(this);
    }

    /**
     * Add text change listeners to its relevant textView
     *
     * @param textField textView to apply text change for
     * @param reqField  textView widget id which may be set error
     * @param pattern   pattern to validate
     * @param errMsg    error msg
     */
    protected void addTextFieldListeners(final TextView textField, final int reqField, final String pattern, final String errMsg) {
        // Validation reruns through ValidationWatcher.doValidation as the text changes, with the
        // same layout id, pattern and message each time.
        textField.addTextChangedListener(new AppUtils.ValidationWatcher() {
            @Override
            public void doValidation() {
                AbstractActivity.this.validateText(textField, reqField, pattern, errMsg);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result goes to the first fragment only, before this activity handles it.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && !fragments.isEmpty()) {
            fragments.get(0).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // 1 is the location permission request code
        if (requestCode != 1) {
            AppLogger.logVerbose(getClass(), "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Treated as granted only when both requested permissions, fine and coarse location, come
        // back granted.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            AppLogger.logVerbose(getClass(), "permission granted");
            return;
        }
        // When the system says a rationale should be shown, a snackbar offers to ask again;
        // otherwise a non-cancelable dialog sends the user to the settings screen.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Snackbar.make((RelativeLayout) findViewById(R.id.splash_main_view), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(AbstractActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    1);
                        }
                    })
                    .show();

        } else {
            if (builder == null) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" Uri with this app's package name selects this app's details
                        // page in Settings.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        // The activity finishes after opening Settings, so returning from Settings
                        // does not resume it.
                        finish();
                    }
                };

                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name))
                        .setMessage(R.string.no_permission)
                        .setCancelable(false)
                        .setPositiveButton(R.string.settings, onClickListener)
                        .show();
            }
        }
    }

    /**
     * Handle focus change event
     *
     * @param reqField
     */
    protected void requestFocusOnTextView(View reqField) {
        reqField.requestFocus();
    }

    /**
     * Decides to show or hide error tips
     *
     * @param val       validation result
     * @param reqField  relevant required field
     * @param disReqMsg show error if val != true otherwise hide error
     */
    protected void resolveValidationResult(boolean val, TextView reqField, TextInputLayout reqTextInput, String disReqMsg) {
        // The error text is drawn in the europa_nuova_regular font over its whole length; the font
        // is loaded from assets on every call.
        SpannableString spannableString = new SpannableString(disReqMsg);
        ResourceUtils.TypefaceSpan typefaceSpan = new ResourceUtils.TypefaceSpan(Typeface.createFromAsset(this.getAssets(),
                "font/europa_nuova_regular.otf"));
        spannableString.setSpan(typefaceSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // On success the error is cleared and the error area disabled, which also removes the
        // space it took.
        if (val) {
            reqTextInput.setError(null);
            reqTextInput.setErrorEnabled(false);
        } else {
            reqTextInput.setError(spannableString);
            // Only the first failure after isValidToSubmit was last true takes focus; the flag is
            // then false, so later failing fields keep theirs.
            if (isValidToSubmit) {
                requestFocusOnTextView(reqField);
            }
            isValidToSubmit = false;
        }
    }

    /**
     * Validates input text against specified pattern
     *
     * @param reqField  field to be validated
     * @param disReqMsg msg to be shown if invalid
     * @return validation result
     */
    protected boolean validateText(final TextView reqField, int mainReqField, final String pattern, String disReqMsg) {
        boolean val;
        boolean isValid = false;
        String target;
        TextInputLayout reqTextInput = (TextInputLayout) findViewById(mainReqField);
        // The empty check runs first and shows the empty-field message; when a pattern check
        // follows, its result replaces this error state.
        val = !reqField.getText().toString().equals("");
        resolveValidationResult(val, reqField, reqTextInput, getString(R.string.empty_field_error_msg));
        // An empty pattern means only non-emptiness is checked, and the result is that check
        // alone.
        if (val && !pattern.equals("")) {
            Pattern p;
            // When the pattern is the exact text of Patterns.PHONE, libphonenumber decides
            // validity instead of a regex.
            if (pattern.equals(Patterns.PHONE.toString())) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // Spaces and hyphens are removed. Text already starting with "+" is not written
                // back; otherwise every "+" is dropped and one is put in front, e.g. "06 12-34"
                // becomes "+061234". That result is written into the field with the cursor at the
                // end.
                if (reqField.getText().toString().startsWith(PREFIX_PHONE))
                    target = reqField.getText().toString().replaceAll("[ -]", "");
                else {
                    target = PREFIX_PHONE + reqField.getText().toString().replaceAll("[ -]", "")
                            .replace(PREFIX_PHONE, "");
                    reqField.setText(target);
                    ((TextInputEditText) reqField).setSelection(reqField.length());
                }

                try {
                    // Parsed with the region from PhoneNumbers.getRegionCode; a parse failure is
                    // only logged and leaves isValid false.
                    boolean validNumber = phoneUtil.isValidNumber(phoneUtil.parse(target, PhoneNumbers.getRegionCode(this)));
                    // A valid number whose last character or second character is "+" (e.g.
                    // "++33…") is rewritten in E.164 form via PhoneNumbers.formatE164.
                    if (validNumber && (target.charAt(target.length() - 1) == PREFIX_PHONE.charAt(0) || target.charAt(1) == PREFIX_PHONE.charAt(0))) {
                        reqField.setText(PhoneNumbers.formatE164(this, target));
                        ((TextInputEditText) reqField).setSelection(reqField.length());
                    }
                    isValid = validNumber;
                } catch (NumberParseException pe) {
                    AppLogger.logWarning(getClass(), pe, "NumberParseException was thrown: " + pe.toString());
                }

            } else {
                // Other patterns are compiled on every call and must match the whole text, since
                // matches() is used rather than find().
                p = Pattern.compile(pattern);
                Matcher m = p.matcher(reqField.getText().toString());
                isValid = m.matches();
            }
            resolveValidationResult(isValid, reqField, reqTextInput, disReqMsg);
        } else {
            isValid = val;
        }
        return isValid;
    }

    /**
     * Validate a textfield when it needs to be non-empty
     *
     * @param reqField
     */
    protected boolean validateText(final TextView reqField, int mainReqField) {
        // With an empty pattern only the empty check runs, so the error shown is always the
        // empty-field message.
        return validateText(reqField, mainReqField, "", "");
    }


    /**
     * Request Location Permission
     */
    protected void requestLocationPermission() {
        // Logged under RegisterActivity's class as the tag, whichever subclass calls it.
        AppLogger.logVerbose(RegisterActivity.class,
                "Location permission is not granted. Requesting permission");

        // An info dialog explains the need first; its button then either shows the rationale
        // snackbar or requests both permissions directly, with request code 1.
        InfoDialog infoDialog = new InfoDialog(this);
        infoDialog.show(getString(R.string.location_access_title), getString(R.string.location_access_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(AbstractActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(AbstractActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            // The current layout must contain splash_main_view as a RelativeLayout
                            // for this snackbar to be made.
                            Snackbar.make((RelativeLayout) findViewById(R.id.splash_main_view), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(android.R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ActivityCompat.requestPermissions(AbstractActivity.this,
                                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                                            Manifest.permission.ACCESS_COARSE_LOCATION},
                                                    1);
                                        }
                                    })
                                    .show();
                        } else {
                            // Location permission has not been granted yet, request it.
                            ActivityCompat.requestPermissions(AbstractActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    1);
                        }
                    }
                });
    }

    /**
     * Returns a new bitmap of the whole source rotated about its origin, with filtering, and the
     * size adjusted to fit; e.g. 100×50 turned 90 degrees gives 50×100.
     */
    protected Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * The positive button finishes the activity, the negative one only dismisses, and the dismiss
     * listener does nothing.
     */
    protected void exitApp() {
        ConfirmDialog confirmExitDialog = new ConfirmDialog(this, true);
        confirmExitDialog.show(getString(R.string.warning_exit_title), getString(R.string.warning_exit_msg),
                getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each restart resets the application's tutorial-shown flag to false.
        if(app.isTutorialShown()) {
            app.setTutorialShown(false);
        }
    }
}
