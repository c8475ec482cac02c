/*
 * Drives the login screen: it shows the stored phone number and a greeting, validates input, and
 * runs login, password reset and device update through background tasks whose listener callbacks
 * land back in this activity. Pressing sign-in only checks the network and Play Services. The
 * actual login starts from a local broadcast receiver, registered in onStart and removed in
 * onStop, which calls doLogin on either RegistrationSuccess or RegistrationError. onLoginResult
 * stores profile, GPS and event data in the keystore. It then either opens the home screen (status
 * OK) or starts an UpdateDeviceTask (status INVALID_WALLET), whose result opens home or rolls the
 * session back. A hidden environment spinner, revealed by three quick taps on the welcome text,
 * switches the server URLs and client credentials held in ServerConfig.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.InfoDialog;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.AppUpdate;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.PhoneNumbers;
import com.mimerel.blockchain.mobile.android.uefa.json.CheckStatusResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.UpdateDeviceResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;
import com.mimerel.blockchain.mobile.android.uefa.task.LoginTask;
import com.mimerel.blockchain.mobile.android.uefa.task.ResetPasswordTask;
import com.mimerel.blockchain.mobile.android.uefa.task.UpdateDeviceTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the three task listener interfaces so LoginTask, ResetPasswordTask and
 * UpdateDeviceTask report back by calling onLoginResult, onResetPasswordResult and
 * onUpdateDeviceResult on this instance.
 */
public class LoginActivity extends AbstractActivity implements LoginTask.LoginListener, ResetPasswordTask.ResetPasswordListener, UpdateDeviceTask.UpdateDeviceCallback {
    /**
     * Fallback unlock time that onLoginResult writes to the keystore when the response carries no
     * test GPS data; it is kept as a string because the keystore setters take strings.
     */
    public static final String UNLOCK_TIME = "1491305400000";
    /**
     * Fallback GPS radius in meters, turned into a string with String.valueOf before storing, and
     * used together with the two coordinates below.
     */
    public static final int DISTANCE_BETWEEN_NYON_AND_CURRENT_LOCATION_IN_METERS = 2000;
    /**
     * Fallback latitude and longitude, stored when the login response has no test GPS data.
     */
    public static final double NYON_LAT = 46.4023617;
    public static final double NYON_LONG = 6.211608699999999;
    /**
     * Environment keys: each string is both a spinner label and the value saved with
     * keystore.setEnvironment. Each paired SPINNER_INDEX_FOR_ constant must equal that label's
     * position in the list built in initEnvironmentSpinner, where index 0 is the prompt.
     */
    public static final String INT1 = "INT1";
    public static final String IMAGE_EXT = ".png";
    public static final int SPINNER_INDEX_FOR_INT1 = 1;
    public static final String INT2 = "INT2";
    public static final int SPINNER_INDEX_FOR_INT2 = 2;
    public static final String VAL15 = "VAL15";
    public static final int SPINNER_INDEX_FOR_VAL15 = 3;
    public static final String PP15 = "PP15";
    public static final int SPINNER_INDEX_FOR_PP15 = 4;
    public static final String P15 = "P15";
    public static final int SPINNER_INDEX_FOR_P15 = 5;
    public static final String PP14 = "PP14";
    public static final int SPINNER_INDEX_FOR_PP14 = 6;
    public static final String P14 = "P14";
    public static final int SPINNER_INDEX_FOR_P14 = 7;
    public static final String VAL1 = "VAL1";
    public static final int SPINNER_INDEX_FOR_VAL1 = 8;
    /**
     * Character class of spaces and hyphens stripped from the typed phone number in doLogin, so
     * '+41 79-123' becomes '+4179123'.
     */
    public static final String PHONE_PARSE_REGEX = "[ -]";
    /**
     * Three taps, each within TAP_TO_UNLOCK_ENV_SPINNER_DELAY milliseconds of the previous one,
     * toggle the environment spinner.
     */
    public static final int NUMBER_TO_UNLOCK_ENV_SPINNER = 3;
    public static final int TAP_TO_UNLOCK_ENV_SPINNER_DELAY = 2000;
    /**
     * Tracks whether the password field currently shows plain text; the eye icon flips it.
     */
    private boolean isShowLoginPassword = false;
    /**
     * Result of the last checkPhoneValid call, read by the reset dialog's OK button.
     */
    private boolean isValidToReset;
    /**
     * Count of recent taps on the welcome text; it is zeroed by the delayed reset or when it
     * reaches the toggle count.
     */
    private int tapToEnvSpinnerNumber;
    /**
     * Built with the no-argument constructor on the activity's thread, so the delayed counter
     * reset runs on the UI thread alongside the click handler.
     */
    private Handler tapToUnlockEnvSpinnerHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Every creation of this screen logs the user out: the stored session, the static access
        // token and the pin are cleared, and the app is marked logged out before any view is
        // filled.
        keystore.clearSession();
        UefaBlockchainApplication.accessToken = null;
        UefaBlockchainApplication.pin = null;
        app.setLoggedIn(false);

        // Fills the fields, then wires the buttons, then builds the spinner; each step looks up
        // its own views, so each needs only setContentView to have run.
        initOrReloadComponentLayout();
        initOnClickListener();
        initEnvironmentSpinner();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is rebuilt and registered on each start and unregistered in onStop, so
        // sign-in broadcasts are handled only while the screen is started.
        initRegisterGCMReceiver();
    }

    private void initOrReloadComponentLayout() {
        TextView welcomeTV = (TextView) findViewById(R.id.welcome_person_text_view);
        TextView notRightPersonTV = (TextView) findViewById(R.id.not_right_person_text_view);
        TextInputEditText loginPhoneInputEditText = (TextInputEditText) findViewById(R.id.login_phone_number);
        TextInputEditText loginPasswordInputEditText = (TextInputEditText) findViewById(R.id.login_password);

        // Prefills the phone field with the stored username (the phone number saved after a
        // login), or a lone '+' when none is stored, and puts the cursor at the end so typing
        // continues the number.
        loginPhoneInputEditText.setText(keystore.getUsername());
        if (keystore.getUsername() == null) {
            loginPhoneInputEditText.setText("+");
        }
        loginPhoneInputEditText.setSelection(loginPhoneInputEditText.getText().length());
        // The phone field gets live validation against the Patterns.PHONE regex with a format
        // error message; the password field is registered with an empty pattern and an empty
        // message.
        addTextFieldListeners(loginPhoneInputEditText, R.id.login_phone_number_container, Patterns.PHONE.toString(), getResources().getString(R.string.phone_wrong_format_error_msg));
        addTextFieldListeners(loginPasswordInputEditText, R.id.login_password_container, "", "");

        // getUserName is a separate accessor from getUsername; when it holds a value the greeting
        // names the person, otherwise the first-login texts are shown.
        if (null != keystore.getUserName()) {
            welcomeTV.setText(getString(R.string.welcome_person_text, keystore.getUserName()));
            notRightPersonTV.setText(getString(R.string.not_right_person_text, keystore.getUserName()));
        } else {
            welcomeTV.setText(getString(R.string.welcome_no_person_text));
            notRightPersonTV.setText(getString(R.string.never_login_text));
        }
    }

    private void initEnvironmentSpinner() {
        final TextView welcomeTV = (TextView) findViewById(R.id.welcome_person_text_view);
        final Spinner envSpinner = (Spinner) findViewById(R.id.env_spinner);

        // Quick repeated taps on the welcome text toggle the environment spinner
        welcomeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap restarts a 2000 ms countdown that zeroes the counter, so only taps
                // spaced less than that apart add up. Taps at 0, 1.5 and 3.0 s reach 3 and toggle;
                // after a 2.5 s gap the reset has run and the next tap counts as 1.
                tapToEnvSpinnerNumber++;
                if (tapToUnlockEnvSpinnerHandler != null) {
                    // removeCallbacksAndMessages(null) drops every pending runnable on this
                    // handler, which here is only the previous reset.
                    tapToUnlockEnvSpinnerHandler.removeCallbacksAndMessages(null);
                    tapToUnlockEnvSpinnerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tapToEnvSpinnerNumber = 0;
                        }
                    }, TAP_TO_UNLOCK_ENV_SPINNER_DELAY);
                    // Reaching the count zeroes it at once, so a fourth quick tap starts a new run
                    // instead of continuing the old one.
                    if (tapToEnvSpinnerNumber == NUMBER_TO_UNLOCK_ENV_SPINNER) {
                        tapToEnvSpinnerNumber = 0;
                        if (envSpinner.getVisibility() == View.GONE) {
                            envSpinner.setVisibility(View.VISIBLE);
                        } else {
                            envSpinner.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // Label order defines the spinner positions: the prompt sits at 0 and the eight keys at 1
        // through 8, matching the SPINNER_INDEX_FOR_ constants.
        List<String> list = new ArrayList<String>();
        list.add("Please select environment");
        list.add(INT1);
        list.add(INT2);
        list.add(VAL15);
        list.add(PP15);
        list.add(P15);
        list.add(PP14);
        list.add(P14);
        list.add(VAL1);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_list_style, list);
        envSpinner.setAdapter(dataAdapter);
        // Restores the saved environment's position; this happens before the selection listener is
        // attached below.
        if (keystore.getEnvironment() != null) {
            envSpinner.setSelection(this.getPositionFromEnvKey(keystore.getEnvironment()));
        }
        envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switches on the label of the selected row rather than its position. The prompt
                // row matches no case, so choosing it leaves the current server settings and the
                // saved environment unchanged.
                switch (((AppCompatTextView) view).getText().toString()) {
                    case INT1:
                        ServerConfig.setCurrentApiUrl(ServerConfig.intApiUrl);
                        ServerConfig.setCurrentTokenUrl(ServerConfig.intTokenUrl);
                        ServerConfig.setCurrentClientId(ServerConfig.intClientId);
                        ServerConfig.setCurrentClientSecret(ServerConfig.intClientSecret);
                        keystore.setEnvironment(INT1);
                        break;
                    // The INT2 label maps to the local* server settings.
                    case INT2:
                        ServerConfig.setCurrentApiUrl(ServerConfig.localApiUrl);
                        ServerConfig.setCurrentTokenUrl(ServerConfig.localTokenUrl);
                        ServerConfig.setCurrentClientId(ServerConfig.localClientId);
                        ServerConfig.setCurrentClientSecret(ServerConfig.localClientSecret);
                        keystore.setEnvironment(INT2);
                        break;
                    case VAL15:
                        ServerConfig.setCurrentApiUrl(ServerConfig.val15ApiUrl);
                        ServerConfig.setCurrentTokenUrl(ServerConfig.val15TokenUrl);
                        ServerConfig.setCurrentClientId(ServerConfig.val15ClientId);
                        ServerConfig.setCurrentClientSecret(ServerConfig.val15ClientSecret);
                        keystore.setEnvironment(VAL15);
                        break;
                    case PP15:
                        ServerConfig.setCurrentApiUrl(ServerConfig.pp15ApiUrl);
                        ServerConfig.setCurrentTokenUrl(ServerConfig.pp15TokenUrl);
                        ServerConfig.setCurrentClientId(ServerConfig.pp15ClientId);
                        ServerConfig.setCurrentClientSecret(ServerConfig.pp15ClientSecret);
                        keystore.setEnvironment(PP15);
                        break;
                    case PP14:
                        ServerConfig.setCurrentApiUrl(ServerConfig.pp14ApiUrl);
                        ServerConfig.setCurrentTokenUrl(ServerConfig.pp14TokenUrl);
                        ServerConfig.setCurrentClientId(ServerConfig.pp14ClientId);
                        ServerConfig.setCurrentClientSecret(ServerConfig.pp14ClientSecret);
                        keystore.setEnvironment(PP14);
                        break;
                    case P14:
                        ServerConfig.setCurrentApiUrl(ServerConfig.p14ApiUrl);
                        ServerConfig.setCurrentTokenUrl(ServerConfig.p14TokenUrl);
                        ServerConfig.setCurrentClientId(ServerConfig.p14ClientId);
                        ServerConfig.setCurrentClientSecret(ServerConfig.p14ClientSecret);
                        keystore.setEnvironment(P14);
                        break;
                    case P15:
                        ServerConfig.setCurrentApiUrl(ServerConfig.p15ApiUrl);
                        ServerConfig.setCurrentTokenUrl(ServerConfig.p15TokenUrl);
                        ServerConfig.setCurrentClientId(ServerConfig.p15ClientId);
                        ServerConfig.setCurrentClientSecret(ServerConfig.p15ClientSecret);
                        keystore.setEnvironment(P15);
                        break;
                    case VAL1:
                        ServerConfig.setCurrentApiUrl(ServerConfig.val1ApiUrl);
                        ServerConfig.setCurrentTokenUrl(ServerConfig.val1TokenUrl);
                        ServerConfig.setCurrentClientId(ServerConfig.val1ClientId);
                        ServerConfig.setCurrentClientSecret(ServerConfig.val1ClientSecret);
                        keystore.setEnvironment(VAL1);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Maps a saved environment key back to its spinner position, and an unknown key falls back to
     * INT1's position 1. The caller passes only non-null keys, since switching on a null string
     * throws.
     */
    private int getPositionFromEnvKey(String key) {
        int pos = SPINNER_INDEX_FOR_INT1;
        switch (key) {
            case INT1:
                pos = SPINNER_INDEX_FOR_INT1;
                break;
            case INT2:
                pos = SPINNER_INDEX_FOR_INT2;
                break;
            case VAL15:
                pos = SPINNER_INDEX_FOR_VAL15;
                break;
            case PP15:
                pos = SPINNER_INDEX_FOR_PP15;
                break;
            case P15:
                pos = SPINNER_INDEX_FOR_P15;
                break;
            case PP14:
                pos = SPINNER_INDEX_FOR_PP14;
                break;
            case P14:
                pos = SPINNER_INDEX_FOR_P14;
                break;
            case VAL1:
                pos = SPINNER_INDEX_FOR_VAL1;
                break;
        }
        return pos;
    }

    private void initOnClickListener() {
        final Button loginBtn = (Button) findViewById(R.id.sign_in_button);
        final Button toRegisterBtn = (Button) findViewById(R.id.to_register_button);
        final Button resetPasswordBtn = (Button) findViewById(R.id.reset_password_button);
        final TextInputEditText loginPassword = (TextInputEditText) findViewById(R.id.login_password);
        final ImageView viewLoginPassIV = (ImageView) findViewById(R.id.view_login_pass_button);
        final LoginActivity thisCtx = this;

        // One listener serves all four controls and dispatches on the view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.sign_in_button:
                        // All three action buttons are disabled first, so a second tap can't start
                        // another request; when there is no connection the network check branch
                        // re-enables them and stops.
                        AppUtils.disableButton(LoginActivity.this, loginBtn);
                        AppUtils.disableButton(LoginActivity.this, toRegisterBtn);
                        AppUtils.disableButton(LoginActivity.this, resetPasswordBtn);

                        if (!AppUtils.checkNetwork(LoginActivity.this, getString(R.string.internet_error_title), getString(R.string.internet_error), true)) {
                            AppUtils.enableButton(LoginActivity.this, loginBtn);
                            AppUtils.enableButton(LoginActivity.this, toRegisterBtn);
                            AppUtils.enableButton(LoginActivity.this, resetPasswordBtn);
                            return;
                        }
                        // Sign-in does not call doLogin here. Login is started by the receiver
                        // from initRegisterGCMReceiver once a RegistrationSuccess or
                        // RegistrationError broadcast arrives, and that receiver re-enables the
                        // buttons before doLogin disables them again.
                        AppUpdate.checkPlayServices(getApplicationContext());
                        break;
                    case R.id.to_register_button:
                        // Opens registration and finishes this activity, so this screen is removed
                        // rather than left underneath.
                        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                        LoginActivity.this.startActivity(intent);
                        LoginActivity.this.finish();
                        break;
                    case R.id.view_login_pass_button:
                        // Toggles between plain text and the password variation; after each
                        // input-type change the cursor is moved to the end and the custom font is
                        // set again, so both modes look the same.
                        if (!isShowLoginPassword) {
                            loginPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                            loginPassword.setSelection(loginPassword.getText().length());
                            loginPassword.setTypeface(Typeface.createFromAsset(getAssets(), "font/europa_nuova_regular.otf"));
                            isShowLoginPassword = true;
                            viewLoginPassIV.setBackgroundResource(R.drawable.ic_eye);
                        } else {
                            loginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            loginPassword.setSelection(loginPassword.getText().length());
                            loginPassword.setTypeface(Typeface.createFromAsset(getAssets(), "font/europa_nuova_regular.otf"));
                            isShowLoginPassword = false;
                            viewLoginPassIV.setBackgroundResource(R.drawable.ic_eye_disabled);
                        }
                        break;
                    case R.id.reset_password_button:
                        // Reset flow: a dialog with its own phone field, prefilled with the stored
                        // username and validated on every edit.
                        final Dialog dialog = new Dialog(thisCtx, R.style.CustomDialog);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_reset_pass);

                        // Asks for the soft keyboard to be visible when the dialog opens.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        final TextInputEditText resetPassET = (TextInputEditText) dialog.findViewById(R.id.reset_pass_edit_text);
                        final TextInputLayout resetPassContainer = (TextInputLayout) dialog.findViewById(R.id.reset_pass_container);
                        TextView okBtn = (TextView) dialog.findViewById(R.id.ok_button);
                        TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel_button);

                        if (keystore.getUsername() != null) {
                            resetPassET.setText(keystore.getUsername());
                        }
                        resetPassET.setSelection(resetPassET.getText().length());

                        resetPassET.addTextChangedListener(new AppUtils.ValidationWatcher() {
                            @Override
                            public void doValidation() {
                                checkPhoneValid(resetPassET, resetPassContainer);
                            }
                        });

                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // OK validates again before acting. When the number is valid, the
                                // activity's buttons are disabled until onResetPasswordResult and
                                // the task runs with the field's text, then the dialog closes.
                                checkPhoneValid(resetPassET, resetPassContainer);
                                if (isValidToReset) {
                                    final Button loginBtn = (Button) findViewById(R.id.sign_in_button);
                                    final Button toRegisterBtn = (Button) findViewById(R.id.to_register_button);
                                    final Button resetPasswordBtn = (Button) findViewById(R.id.reset_password_button);
                                    AppUtils.disableButton(LoginActivity.this, loginBtn);
                                    AppUtils.disableButton(LoginActivity.this, toRegisterBtn);
                                    AppUtils.disableButton(LoginActivity.this, resetPasswordBtn);
                                    new ResetPasswordTask(LoginActivity.this, resetPassET.getText().toString(), LoginActivity.this).execute();
                                    dialog.dismiss();
                                }
                            }
                        });
                        cancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        // Set true just before show; checkPhoneValid overwrites it on each edit
                        // and on OK, so this value never decides on its own.
                        isValidToReset = true;
                        dialog.show();
                        break;
                }
            }
        };

        loginBtn.setOnClickListener(clickListener);
        toRegisterBtn.setOnClickListener(clickListener);
        viewLoginPassIV.setOnClickListener(clickListener);
        resetPasswordBtn.setOnClickListener(clickListener);
    }

    /**
     * Makes the field start with a single leading '+' and validates it with libphonenumber. The
     * verdict goes into isValidToReset and to resolveValidationResult, which shows or clears the
     * error on the container.
     */
    private void checkPhoneValid(TextInputEditText resetPassET, TextInputLayout resetPassContainer) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String phoneNumberStr;

        // Without a leading '+', a plus sign is put in front of the string to parse, and the field
        // is rewritten with every '+' removed and one put in front: typing '41+79' parses '+41+79'
        // and shows '+4179'.
        if (resetPassET.getText().toString().startsWith("+")) {
            phoneNumberStr = resetPassET.getText().toString();
        } else {
            phoneNumberStr = "+" + resetPassET.getText().toString();
            resetPassET.setText("+" + resetPassET.getText().toString().replace("+", ""));
            resetPassET.setSelection(resetPassET.length());
        }

        try {
            // The SIM country code is the default region for numbers without a country prefix; a
            // parse failure counts as invalid and is logged as a warning.
            isValidToReset = phoneUtil.isValidNumber(phoneUtil.parse(phoneNumberStr, PhoneNumbers.getSimCountryCode(this)));
            // Only valid numbers whose string ends in '+', or has '+' as its second character such
            // as '++41…', are rewritten in E.164 form in the field.
            if (isValidToReset && (phoneNumberStr.charAt(phoneNumberStr.length() - 1) == "+".charAt(0) || phoneNumberStr.charAt(1) == "+".charAt(0))) {
                String formattedPhone = PhoneNumbers.formatE164(this, phoneNumberStr);
                resetPassET.setText(formattedPhone);
                resetPassET.setSelection(resetPassET.length());
            }
        } catch (NumberParseException error) {
            isValidToReset = false;
            AppLogger.logWarning(getClass(), error, "NumberParseException was thrown: " + error.toString());
        }
        resolveValidationResult(isValidToReset, resetPassET, resetPassContainer, getResources().getString(R.string.phone_wrong_format_error_msg));
    }

    @Override
    public void onResetPasswordResult(String result) {
        // The buttons come back first in every case. A null result means the reset failed and
        // shows a dialog; any non-null result shows the success toast.
        Button loginBtn = (Button) findViewById(R.id.sign_in_button);
        Button toRegisterBtn = (Button) findViewById(R.id.to_register_button);
        Button resetPasswordBtn = (Button) findViewById(R.id.reset_password_button);
        AppUtils.enableButton(LoginActivity.this, loginBtn);
        AppUtils.enableButton(LoginActivity.this, toRegisterBtn);
        AppUtils.enableButton(LoginActivity.this, resetPasswordBtn);

        if (result == null) {
            InfoDialog infoDialog = new InfoDialog(this);
            infoDialog.show(getString(R.string.reset_pass_fail_title), getString(R.string.reset_pass_fail_msg), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            Toast.makeText(this, R.string.reset_pass_success_msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the login screen exits the app through the inherited exitApp instead of
        // returning to an earlier screen.
        exitApp();
    }

    @Override
    public void onLoginResult(CheckStatusResponse response) {
        InfoDialog infoDialog = new InfoDialog(this);
        Button loginBtn = (Button) findViewById(R.id.sign_in_button);
        Button toRegisterBtn = (Button) findViewById(R.id.to_register_button);
        Button resetPasswordBtn = (Button) findViewById(R.id.reset_password_button);
        // Disables the buttons on entry. They are re-enabled on failure and on the OK path, while
        // the INVALID_WALLET path leaves them disabled until onUpdateDeviceResult.
        AppUtils.disableButton(LoginActivity.this, loginBtn);
        AppUtils.disableButton(LoginActivity.this, toRegisterBtn);
        AppUtils.disableButton(LoginActivity.this, resetPasswordBtn);

        // A null response, or any status other than OK and INVALID_WALLET, fails the login; '&&'
        // binds tighter than '||', so the check reads null OR (not OK AND not INVALID_WALLET).
        if (response == null || !"OK".equals(response.getStatus()) && !"INVALID_WALLET".equals(response.getStatus())) {
            infoDialog.show(getString(R.string.login_fail_title), getString(R.string.login_fail), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AppUtils.enableButton(LoginActivity.this, loginBtn);
            AppUtils.enableButton(LoginActivity.this, toRegisterBtn);
            AppUtils.enableButton(LoginActivity.this, resetPasswordBtn);
            return;
        }

        // Both accepted statuses save the profile first; the username becomes the normalised phone
        // number that doLogin put in the static field.
        keystore.setFirstName(response.getFirstName());
        keystore.setLastName(response.getLastName());
        keystore.setUsername(UefaBlockchainApplication.phoneNumber);
        UefaBlockchainApplication.idToken = keystore.getIdToken();
        UefaBlockchainApplication.userId = response.getUserId();

        /** then store unlock time, GPS area and event */
        if((response.getTestdata() != null) && (response.getTestdata().getGpsdata() != null)) {
            // Test data is used only when both testdata and its gpsdata are present; otherwise the
            // fallback constants are stored as strings.
            keystore.setUnlockTime(response.getTestdata().getUnlocktime());
            keystore.setGpsRadius(response.getTestdata().getGpsdata().getRadius());
            keystore.setLatitude(response.getTestdata().getGpsdata().getLatitude());
            keystore.setLongitude(response.getTestdata().getGpsdata().getLongitude());
        } else {
            keystore.setUnlockTime(UNLOCK_TIME);
            keystore.setGpsRadius(String.valueOf(DISTANCE_BETWEEN_NYON_AND_CURRENT_LOCATION_IN_METERS));
            keystore.setLatitude(String.valueOf(NYON_LAT));
            keystore.setLongitude(String.valueOf(NYON_LONG));
        }

        // Event fields are written only when an event is present; otherwise the values stored
        // before remain.
        if((response.getEvent() != null)) {
            keystore.setNotificationTime(response.getEvent().getNotificationtime());
            keystore.setTeam1(response.getEvent().getTeam1());
            keystore.setTeam2(response.getEvent().getTeam2());
            keystore.setPendingTransferPeriod(response.getEvent().getPendingTransferPeriod());
        }

        // The pin is set from the user id before renameAvatarImage, which names the avatar file
        // after it; the home screen then replaces this one.
        if (response.getStatus().equals("OK")) {
            keystore.setUserId(response.getUserId());
            UefaBlockchainApplication.pin = response.getUserId();
            renameAvatarImage();
            AppUtils.enableButton(LoginActivity.this, loginBtn);
            AppUtils.enableButton(LoginActivity.this, toRegisterBtn);
            AppUtils.enableButton(LoginActivity.this, resetPasswordBtn);
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            finish();
        }

        // INVALID_WALLET registers the device again, and navigation waits for
        // onUpdateDeviceResult; the two status checks exclude each other, so at most one of these
        // branches runs.
        if (response.getStatus().equals("INVALID_WALLET")) {
            keystore.setUserId(response.getUserId());
            UefaBlockchainApplication.pin = response.getUserId();
            new UpdateDeviceTask(LoginActivity.this, this)
                    .execute();
        }
    }

    @Override
    public void onUpdateDeviceResult(UpdateDeviceResponse response) {
        final Button loginBtn = (Button) findViewById(R.id.sign_in_button);
        final Button toRegisterBtn = (Button) findViewById(R.id.to_register_button);
        final Button resetPasswordBtn = (Button) findViewById(R.id.reset_password_button);

        // A null response means the update failed. The buttons come back, and the session, access
        // token and pin set during login are cleared, so the user must log in again.
        if (response == null) {
            InfoDialog infoDialog = new InfoDialog(this);
            infoDialog.show(getString(R.string.update_device_fail_title), getString(R.string.update_device_fail), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AppUtils.enableButton(LoginActivity.this, loginBtn);
            AppUtils.enableButton(LoginActivity.this, toRegisterBtn);
            AppUtils.enableButton(LoginActivity.this, resetPasswordBtn);
            keystore.clearSession();
            UefaBlockchainApplication.accessToken = null;
            UefaBlockchainApplication.pin = null;
            return;
        }

        // The returned uuid serves both as the stored identifier and as the in-memory access
        // token; a stored registration code is kept when the response has none.
        keystore.setIdentifier(response.getUuid());
        if (response.getHidRegistrationCode() != null) {
            keystore.setHidRegistrationCode(response.getHidRegistrationCode());
        }
        UefaBlockchainApplication.accessToken = response.getUuid();
        renameAvatarImage();
        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
        finish();
    }

    private void doLogin() {
        // isValidToSubmit is reset to true and read after both validateText calls; login goes
        // ahead only if it is still true.
        isValidToSubmit = true;

        TextInputEditText loginPhoneInputEditText = (TextInputEditText) findViewById(R.id.login_phone_number);
        TextInputEditText loginPasswordInputEditText = (TextInputEditText) findViewById(R.id.login_password);
        /** do validation text fields **/
        validateText(loginPhoneInputEditText, R.id.login_phone_number_container, Patterns.PHONE.toString(), getResources().getString(R.string.phone_wrong_format_error_msg));
        validateText(loginPasswordInputEditText, R.id.login_password_container);

        if (isValidToSubmit) {
            Button loginBtn = (Button) findViewById(R.id.sign_in_button);
            Button toRegisterBtn = (Button) findViewById(R.id.to_register_button);
            Button resetPasswordBtn = (Button) findViewById(R.id.reset_password_button);
            AppUtils.disableButton(LoginActivity.this, loginBtn);
            AppUtils.disableButton(LoginActivity.this, toRegisterBtn);
            AppUtils.disableButton(LoginActivity.this, resetPasswordBtn);

            if (!AppUtils.checkNetwork(LoginActivity.this, getString(R.string.internet_error_title), getString(R.string.internet_error), true)) {
                AppUtils.enableButton(LoginActivity.this, loginBtn);
                AppUtils.enableButton(LoginActivity.this, toRegisterBtn);
                AppUtils.enableButton(LoginActivity.this, resetPasswordBtn);
                return;
            }
            // The normalised number is kept in a static field, which onLoginResult later saves as
            // the username.
            String phoneNumber = loginPhoneInputEditText.getText().toString().replaceAll(PHONE_PARSE_REGEX, "");
            UefaBlockchainApplication.phoneNumber = phoneNumber;
            /** flag whether this phone is in the stored ";"-separated phone list */
            keystore.setPhoneInList(false);
            // Each ';'-separated entry is compared by exact string match, so a stored '+41 79…'
            // with spaces would not match the normalised '+4179…'; with no stored list the flag
            // stays false.
            if (keystore.getPhoneList() != null) {
                String[] listPhone = keystore.getPhoneList().split(";");
                for (int i = 0;  i < listPhone.length; i++) {
                    if (phoneNumber.equals(listPhone[i])) {
                        keystore.setPhoneInList(true);
                    }
                }
            }
            // The task gets the application context and the stored push token, and its result
            // arrives in onLoginResult.
            new LoginTask(getApplicationContext(), phoneNumber, loginPasswordInputEditText.getText().toString(), keystore.getPushToken(), this)
                    .execute();
        }
    }

    private void renameAvatarImage() {
        // Renames avatar.png in the image folder on external storage to '<pin>.png', only when the
        // folder and the source exist and the target does not. The renameTo result is ignored, and
        // any exception is logged rather than thrown.
        try {
            File imageFolder = new File(Environment.getExternalStorageDirectory(), "UEFAImage");

            if (imageFolder.exists()) {
                File oldFile = new File(imageFolder, "avatar" + IMAGE_EXT);
                if (oldFile.exists()) {
                    File newFile = new File(imageFolder, UefaBlockchainApplication.pin + IMAGE_EXT);
                    if (!newFile.exists()) {
                        oldFile.renameTo(newFile);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError(getClass(), e, "Can not re-name avatar image picture");
        }
    }

    private void initRegisterGCMReceiver() {
        // A fresh receiver is assigned to the inherited field on each start, so onStop unregisters
        // that same instance.
        registerGCMBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Button loginBtn = (Button) findViewById(R.id.sign_in_button);
                Button toRegisterBtn = (Button) findViewById(R.id.to_register_button);
                Button resetPasswordBtn = (Button) findViewById(R.id.reset_password_button);
                AppUtils.enableButton(LoginActivity.this, loginBtn);
                AppUtils.enableButton(LoginActivity.this, toRegisterBtn);
                AppUtils.enableButton(LoginActivity.this, resetPasswordBtn);

                // Both registration outcomes re-enable the buttons and then start doLogin, so
                // login goes ahead even when registration failed.
                if ("RegistrationSuccess".equals(intent.getAction())) {
                    AppLogger.logVerbose(getClass(), "GCM registration success");
                    doLogin();
                } else if ("RegistrationError".equals(intent.getAction())) {
                    AppLogger.logInfo(getClass(), "GCM registration error");
                    doLogin();
                }
            }
        };

        // Registered once per action with LocalBroadcastManager, so only broadcasts sent within
        // this app reach it.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(registerGCMBroadcastReceiver, new IntentFilter("RegistrationSuccess"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(registerGCMBroadcastReceiver, new IntentFilter("RegistrationError"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering removes the receiver for both filters at once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registerGCMBroadcastReceiver);
    }
}
