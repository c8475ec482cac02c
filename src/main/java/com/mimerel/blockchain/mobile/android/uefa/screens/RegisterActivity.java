/*
 * Runs the sign-up screen: it collects personal details, validates them, creates the account
 * through a background task, then logs the new user in and opens the next screen. The register
 * button only starts push-messaging registration; a local broadcast receiver, active between
 * onStart and onStop, then calls saveRegistrationInfo on both success and error.
 * saveRegistrationInfo stores the form as a draft row, runs RegisterTask and shows a progress
 * dialog, and onRegisterResult hands off to startLogin. The login callback, and for the
 * INVALID_WALLET status a further device update task, then write user data to the keystore and the
 * application's static fields.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.task.LoginTask;
import com.mimerel.blockchain.mobile.android.uefa.task.LogReportTask;
import com.mimerel.blockchain.mobile.android.uefa.task.RegisterTask;
import com.mimerel.blockchain.mobile.android.uefa.task.UpdateDeviceTask;
import com.mimerel.blockchain.mobile.android.uefa.dao.Log;
import com.mimerel.blockchain.mobile.android.uefa.dao.LogDao;
import com.mimerel.blockchain.mobile.android.uefa.dao.RegisterInfo;
import com.mimerel.blockchain.mobile.android.uefa.dao.RegisterInfoDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.InfoDialog;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ResourceUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.AppUpdate;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.PhoneNumbers;
import com.mimerel.blockchain.mobile.android.uefa.json.CheckStatusResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.RegisterResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.UpdateDeviceResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RegisterActivity extends AbstractActivity
		implements CalendarDatePickerDialogFragment.OnDateSetListener, RegisterTask.RegisterListener {

	/**
	 * Filled in with String.format before use: with 6 it becomes "[0-9]{6}", six digits such as
	 * "123456", and it serves as the live pincode check.
	 */
	private static final String CHECK_NUMBER_WITH_SPECIFIC_LENGTH_PATTERN = "[0-9]{%d}";

	/**
	 * With 6 it becomes "^.{6,}$", any six or more characters, and it is the pincode check applied
	 * at submit time.
	 */
	private static final String CHECK_LENGTH_PATTERN = "^.{%d,}$";

	/**
	 * The lookaheads require at least one digit, one lower-case and one upper-case letter, and the
	 * run must be 8 to 20 characters long; for example "Passw0rd" passes and "password" does not.
	 */
	private static final String CHECK_PASS_COMPLEXITY_PATTERN = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,20})";

	/**
	 * Tracks whether the pincode is shown in clear text; the eye button flips it and picks the
	 * input type from its current value.
	 */
	private boolean isShowPincode = false;

	private boolean isShowPassword = false;

	private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";

	private static final String DATE_FORMAT_DEFAULT_BACKEND = "yyyy-MM-dd";
	private static final String DATE_FORMAT_DEFAULT = "dd.MM.yyyy";

	/**
	 * The first saved draft row, if any, used to prefill the form when the screen is created.
	 */
	private RegisterInfo curRegisterInfo;
	/**
	 * Held in the backend format yyyy-MM-dd, not the display format, because it is saved and sent
	 * as is; it stays null until a date is loaded or picked.
	 */
	private String birthDateString = null;
	/**
	 * Set to "Mr" or "Ms" by the radio group; stays null if the user never picks one, and is
	 * passed to RegisterTask that way.
	 */
	private String titleString = null;

	private ProgressDialog pDialog;

	/**
	 * Starts at the current date and keeps the last picked date, so reopening the picker
	 * preselects it.
	 */
	private Calendar myCalendar = Calendar.getInstance();

	/**
	 * Listeners are wired before the layout is filled in, so the prefill code runs against views
	 * that are already set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initOnClickListener();
		initOrReloadComponentLayout();
	}

	/**
	 * The broadcast receiver lives only while the activity is started; a registration broadcast
	 * sent while the screen is stopped is not received here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		initRegisterGCMReceiver();
	}

	@Override
	protected void onStop() {
		// Matches the registration in onStart; initRegisterGCMReceiver builds a new receiver on
		// every start, so each start/stop pair handles its own instance.
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(registerGCMBroadcastReceiver);
	}

	/**
	 * Sets up field validation, the date picker, the nationality list and the terms text, then
	 * fills the fields from a saved draft if one exists.
	 */
	private void initOrReloadComponentLayout() {
		final TextInputEditText firstName = (TextInputEditText) findViewById(R.id.first_name);
		final TextInputEditText lastName = (TextInputEditText) findViewById(R.id.last_name);
		final TextInputEditText email = (TextInputEditText) findViewById(R.id.email);
		final RelativeLayout datePickerContainer = (RelativeLayout) findViewById(R.id.date_picker);
		final TextView dateOfBirth = (TextView) findViewById(R.id.date_of_birth);
		final Spinner nationality = (Spinner) findViewById(R.id.nationality);
		final TextInputEditText idCardNumber = (TextInputEditText) findViewById(R.id.id_cardnumber);
		final TextInputEditText phone = (TextInputEditText) findViewById(R.id.phone_number);
		final TextInputEditText pincode = (TextInputEditText) findViewById(R.id.pincode);
		final TextInputLayout pincodeLayout = (TextInputLayout) findViewById(R.id.pincode_container);
		final TextInputEditText password = (TextInputEditText) findViewById(R.id.password);
		final TextInputLayout passwordLayout = (TextInputLayout) findViewById(R.id.password_container);
		final TextView termsText = (TextView) findViewById(R.id.welcome_text);
		final TextView termsText2 = (TextView) findViewById(R.id.welcome_text_2);
		final CheckBox termsCheckBox = (CheckBox) findViewById(R.id.agree_checkbox);

		final RadioGroup titleGroup = (RadioGroup) findViewById(R.id.title_group);
		final RadioButton radioMr = (RadioButton) findViewById(R.id.radio_mr);
		final RadioButton radioMs = (RadioButton) findViewById(R.id.radio_ms);
		// Radio choices are turned into the title strings the register request carries.
		titleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.radio_mr:
						titleString = "Mr";
						break;
					case R.id.radio_ms:
						titleString = "Ms";
						break;
				}
				// Once a title is chosen, both buttons get the normal text colour back, clearing
				// any highlight.
				radioMr.setTextColor(ResourceUtils.getColor(RegisterActivity.this, R.color.colorText));
				radioMs.setTextColor(ResourceUtils.getColor(RegisterActivity.this, R.color.colorText));
			}
		});

		// The floating-hint layouts and the checkbox take the first name field's typeface so all
		// labels share one font.
		pincodeLayout.setTypeface(firstName.getTypeface());
		passwordLayout.setTypeface(firstName.getTypeface());
		termsCheckBox.setTypeface(firstName.getTypeface());
		// Puts the cursor after any text already in the phone field.
		phone.setSelection(phone.getText().length());

		// An empty pattern and message are passed for the name fields; the other fields get a
		// regex and the error text to show when it does not match.
		addTextFieldListeners(firstName, R.id.first_name_container, "", "");
		addTextFieldListeners(lastName, R.id.last_name_container, "", "");
		addTextFieldListeners(phone, R.id.phone_number_container, Patterns.PHONE.toString(),
				getString(R.string.phone_wrong_format_error_msg));
		addTextFieldListeners(email, R.id.email_container, Patterns.EMAIL_ADDRESS.toString(),
				getString(R.string.email_wrong_format_error_msg));
		// The live pincode check demands exactly six digits.
		addTextFieldListeners(pincode, R.id.pincode_container, String.format(CHECK_NUMBER_WITH_SPECIFIC_LENGTH_PATTERN, 6),
				getString(R.string.length_error_msg, 6));
		addTextFieldListeners(password, R.id.password_container, CHECK_PASS_COMPLEXITY_PATTERN,
				getString(R.string.password_complex_error_msg));

		datePickerContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the calendar picker on the date held in myCalendar; the result comes back
				// through onDateSet.
				new CalendarDatePickerDialogFragment().setOnDateSetListener(RegisterActivity.this).setThemeCustom(R.style.MyCustomBetterPickersDialogs)
						.setPreselectedDate(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show(getSupportFragmentManager(), FRAG_TAG_DATE_PICKER);
			}
		});

		//Get all countries to populate spinner
		final ArrayList<String> countryList = getCountries();
		// The spinner shows entries such as "France - FR"; the code part is pulled out again in
		// saveRegistrationInfo.
		final ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_list_style, countryList);
		nationality.setAdapter(adapter);

		//If already registered -> pre populate fields with user info
		final List<RegisterInfo> registerInfoList = app.getRegisterInfoDao().loadAll();
		// Only the first stored draft is used. The draft is written before each register request
		// and deleted after success, so it appears here after a failed or unfinished attempt.
		if (!registerInfoList.isEmpty()) {
			curRegisterInfo = registerInfoList.get(0);

			firstName.setText(curRegisterInfo.getFirstName());
			lastName.setText(curRegisterInfo.getLastName());
			email.setText(curRegisterInfo.getEmail());
			phone.setText(curRegisterInfo.getPhoneNumber());
			pincode.setText(curRegisterInfo.getPincode());
			// Password and pincode come back from the stored draft as well, so a retry does not
			// need them typed again.
			password.setText(curRegisterInfo.getPassword());
			//Format date of birth from backend format to app format
			SimpleDateFormat sdfDOB = new SimpleDateFormat(DATE_FORMAT_DEFAULT, Locale.getDefault());
			// The stored date is in backend form; it is parsed with that pattern and shown in
			// dd.MM.yyyy, so a year-month-day value is shown as day.month.year.
			SimpleDateFormat sdfDOBBackend = new SimpleDateFormat(DATE_FORMAT_DEFAULT_BACKEND, Locale.getDefault());
			// birthDateString keeps the backend form, so resubmitting without picking a new date
			// sends the stored value unchanged.
			birthDateString = curRegisterInfo.getDateOfBirth();
			Date date = null;
			try {
				if (curRegisterInfo.getDateOfBirth() != null) {
					date = sdfDOBBackend.parse(curRegisterInfo.getDateOfBirth());
				}
			} catch (ParseException e) {
				// A date that will not parse is only logged; the date label stays empty while
				// birthDateString still holds the raw stored text.
				AppLogger.logError(getClass(), e, "Can not parse birth date");
			}
			if (date != null) {
				dateOfBirth.setText(sdfDOB.format(date));
			}
			idCardNumber.setText(curRegisterInfo.getIdCard());
		}
		termsText.setText(ResourceUtils.fromHtml(getString(R.string.welcome_text)));
		// LinkMovementMethod makes the links in the HTML terms text respond to taps.
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		// The checkbox text turns red whenever it is unchecked and back to normal when checked,
		// matching the highlight set on a failed submit.
		termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Called when the checked state of a compound button has changed.
				if (isChecked) {
					termsCheckBox.setTextColor(ResourceUtils.getColor(RegisterActivity.this, R.color.colorText));
				} else {
					termsCheckBox.setTextColor(ResourceUtils.getColor(RegisterActivity.this,
							android.R.color.holo_red_light));
				}
			}
		});
		termsText2.setText(ResourceUtils.fromHtml(getString(R.string.welcome_text_2)));
		termsText2.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Builds a list of "display name - ISO code" entries from every locale, skipping locales
	 * without a country and dropping duplicates, since many locales share one country.
	 */
	private ArrayList<String> getCountries() {
		//Build ISO country list
		Locale[] locales = Locale.getAvailableLocales();
		ArrayList<String> countries = new ArrayList<>();
		String country = Locale.getDefault().getDisplayCountry();
		String countryISO = Locale.getDefault().getCountry();
		for (Locale locale : locales) {
			country = locale.getDisplayCountry();
			countryISO = locale.getCountry();
			if (country.length() > 0 && !countries.contains(country + " - " + countryISO)) {
				countries.add(country + " - " + countryISO);
			}
		}
		// Sorted ignoring case, then an empty entry is put first so the spinner starts with no
		// nationality chosen.
		Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
		countries.add(0, "");
		return countries;
	}

	/**
	 * Receives the picked date, and takes it as the birth date only when it is not after the
	 * current moment.
	 */
	@Override
	public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {

		final TextView dateOfBirth = (TextView) findViewById(R.id.date_of_birth);
		final View lineSeparator = findViewById(R.id.date_of_birth_line);

		// Clears any error colouring on the date label and its underline before the new date is
		// checked.
		dateOfBirth.setTextColor(ResourceUtils.getColor(RegisterActivity.this, R.color.colorText));
		lineSeparator.setBackgroundColor(ResourceUtils.getColor(RegisterActivity.this, R.color.colorText));

		// myCalendar is updated before the future check, so a rejected date is still the one
		// preselected the next time the picker opens.
		myCalendar.set(Calendar.YEAR, year);
		myCalendar.set(Calendar.MONTH, monthOfYear);
		myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		// myCalendar keeps the time of day from its creation, so picking today passes when that
		// time has already gone by; a later day always fails the check.
		if (new Date().getTime() >= myCalendar.getTime().getTime()) {
			SimpleDateFormat sdfDisplay = new SimpleDateFormat(DATE_FORMAT_DEFAULT, Locale.getDefault());
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_DEFAULT_BACKEND, Locale.getDefault());
			dateOfBirth.setText(sdfDisplay.format(myCalendar.getTime()));
			// The same date is kept in two forms: dd.MM.yyyy on screen, yyyy-MM-dd in
			// birthDateString for storage and the request.
			birthDateString = sdf.format(myCalendar.getTime());
		} else {
			// A future date only shows a warning; birthDateString and the label keep their
			// previous values.
			InfoDialog infoDialog = new InfoDialog(this);
			infoDialog.show(getString(R.string.birthday_in_future_title),
					getString(R.string.birthday_in_future_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * One listener serves four views and chooses the action from the clicked view's id.
	 */
	private void initOnClickListener() {

		final Button toSignInButton = (Button) findViewById(R.id.to_sign_in_button);
		final Button registerButton = (Button) findViewById(R.id.register_button);
		final TextInputEditText pinCode = (TextInputEditText) findViewById(R.id.pincode);
		final ImageView viewCodeImageView = (ImageView) findViewById(R.id.view_pincode_button);
		final TextInputEditText password = (TextInputEditText) findViewById(R.id.password);
		final ImageView viewPassImageView = (ImageView) findViewById(R.id.view_pass_button);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.to_sign_in_button:
						Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
						startActivity(intent);
						// Finishing this screen leaves the login screen alone on top, so back from
						// there does not return here.
						finish();
						break;
					case R.id.view_pincode_button:
						// Clear-text mode uses the plain number type and hidden mode adds the
						// password variation; the cursor and font are set again after each change
						// so both modes look the same and the caret stays at the end.
						if (!isShowPincode) {
							pinCode.setInputType(InputType.TYPE_CLASS_NUMBER);
							pinCode.setSelection(pinCode.getText().length());
							pinCode.setTypeface(
									Typeface.createFromAsset(getAssets(), "font/europa_nuova_regular.otf"));
							isShowPincode = true;
							viewCodeImageView.setBackgroundResource(R.drawable.ic_eye);
						} else {
							pinCode.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
							pinCode.setSelection(pinCode.getText().length());
							pinCode.setTypeface(
									Typeface.createFromAsset(getAssets(), "font/europa_nuova_regular.otf"));
							isShowPincode = false;
							viewCodeImageView.setBackgroundResource(R.drawable.ic_eye_disabled);
						}
						break;
					// Same toggle as for the pincode, using text types for the password field.
					case R.id.view_pass_button:
						if (!isShowPassword) {
							password.setInputType(InputType.TYPE_CLASS_TEXT);
							password.setSelection(password.getText().length());
							password.setTypeface(
									Typeface.createFromAsset(getAssets(), "font/europa_nuova_regular.otf"));

							isShowPassword = true;
							viewPassImageView.setBackgroundResource(R.drawable.ic_eye);
						} else {
							password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
							password.setSelection(password.getText().length());
							password.setTypeface(
									Typeface.createFromAsset(getAssets(), "font/europa_nuova_regular.otf"));

							isShowPassword = false;
							viewPassImageView.setBackgroundResource(R.drawable.ic_eye_disabled);
						}
						break;
					case R.id.register_button:
						// Disabled at once to block repeated taps; it is enabled again here
						// without network, or by the broadcast receiver once push registration
						// reports back.
						AppUtils.disableButton(RegisterActivity.this, registerButton);

						if (!AppUtils.checkNetwork(RegisterActivity.this,
								getString(R.string.internet_error_title),
								getString(R.string.internet_error), true)) {
							AppUtils.enableButton(RegisterActivity.this, registerButton);
						} else {
							// Registration itself is not started here; saveRegistrationInfo runs
							// when the "RegistrationSuccess" or "RegistrationError" broadcast
							// arrives.
							AppUpdate.startGcmRegistration(getApplicationContext());
						}
						break;
				}
			}
		};
		toSignInButton.setOnClickListener(onClickListener);
		registerButton.setOnClickListener(onClickListener);
		viewCodeImageView.setOnClickListener(onClickListener);
		viewPassImageView.setOnClickListener(onClickListener);
	}

	/**
	 * Validates the form, checks the terms box and network, saves the entries as a draft, then
	 * starts RegisterTask behind a progress dialog whose dismissal is left to the result
	 * callbacks.
	 */
	@SuppressLint("DefaultLocale")
	private void saveRegistrationInfo() {

		// Set to true at the start of every attempt so an earlier failed attempt does not block
		// this one; the checks below run before the flag is read.
		this.isValidToSubmit = true;

		final ScrollView scrollView = (ScrollView) findViewById(R.id.register_scroll_view);
		final TextInputEditText firstName = (TextInputEditText) findViewById(R.id.first_name);
		final TextInputEditText lastName = (TextInputEditText) findViewById(R.id.last_name);
		final TextInputEditText email = (TextInputEditText) findViewById(R.id.email);
		final Spinner nationality = (Spinner) findViewById(R.id.nationality);
		final TextInputEditText idCardNumber = (TextInputEditText) findViewById(R.id.id_cardnumber);
		final TextInputEditText phone = (TextInputEditText) findViewById(R.id.phone_number);
		final TextInputEditText pincode = (TextInputEditText) findViewById(R.id.pincode);
		final TextInputEditText password = (TextInputEditText) findViewById(R.id.password);
		final CheckBox termsCheckBox = (CheckBox) findViewById(R.id.agree_checkbox);
		final TextView dateOfBirth = (TextView) findViewById(R.id.date_of_birth);
		final View lineSeparator = findViewById(R.id.date_of_birth_line);
		final TextInputEditText dateOfBirthHidden = (TextInputEditText) findViewById(R.id.date_of_birth_hidden);
		final TextInputEditText titleHidden = (TextInputEditText) findViewById(R.id.title_hidden);
		final RadioButton radioMr = (RadioButton) findViewById(R.id.radio_mr);
		final RadioButton radioMs = (RadioButton) findViewById(R.id.radio_ms);

		validateText(firstName, R.id.first_name_container);
		validateText(lastName, R.id.last_name_container);
		validateText(email, R.id.email_container, Patterns.EMAIL_ADDRESS.toString(),
				getResources().getString(R.string.email_wrong_format_error_msg));
		validateText(phone, R.id.phone_number_container, Patterns.PHONE.toString(),
				getResources().getString(R.string.phone_wrong_format_error_msg));
		// The submit check on the pincode accepts any six or more characters, while the live
		// listener expects exactly six digits.
		validateText(pincode, R.id.pincode_container, String.format(CHECK_LENGTH_PATTERN, 6),
				getString(R.string.length_error_msg, 6));
		validateText(password, R.id.password_container, CHECK_PASS_COMPLEXITY_PATTERN,
				getString(R.string.password_complex_error_msg));

		String phoneWithPlus;
		// A leading plus is added when missing: "41791234567" becomes "+41791234567", while
		// "+41791234567" is kept as is.
		if (!phone.getText().toString().startsWith("+")) {
			phoneWithPlus = "+" + phone.getText().toString();
		} else {
			phoneWithPlus = phone.getText().toString();
		}

		// The terms box is checked only when the field checks passed, so the dialog about the
		// terms is not shown together with field errors.
		if (isValidToSubmit) {
			if (!termsCheckBox.isChecked()) {
				isValidToSubmit = false;
				// Scrolls down by the checkbox's bottom position so the unchecked box comes into
				// view.
				scrollView.smoothScrollBy(0, termsCheckBox.getBottom());
				termsCheckBox.setTextColor(ResourceUtils.getColor(RegisterActivity.this,
						android.R.color.holo_red_light));
				InfoDialog infoDialog = new InfoDialog(this);
				infoDialog.show(getString(R.string.t_c_check_warning_title),
						getString(R.string.t_c_check_warning_msg), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			} else {
				termsCheckBox.setTextColor(ResourceUtils.getColor(RegisterActivity.this, R.color.colorText));
			}
		}

		// The network is checked again here because the broadcast receiver enabled the button
		// before calling this method.
		if (isValidToSubmit) {
			final Button registerButton = (Button) findViewById(R.id.register_button);
			AppUtils.disableButton(RegisterActivity.this, registerButton);

			if (!AppUtils.checkNetwork(this, getString(R.string.internet_error_title),
					getString(R.string.internet_error), true)) {
				AppUtils.enableButton(this, registerButton);
			} else {

				//First remove all register info in db
				RegisterInfoDao registerInfoDao = app.getRegisterInfoDao();
				// Clearing old rows first leaves at most one draft, which is the one
				// initOrReloadComponentLayout reads back.
				final List<RegisterInfo> registerInfoList = registerInfoDao.loadAll();
				if (!registerInfoList.isEmpty()) {
					registerInfoDao.deleteAll();
				}
				//then insert register info
				RegisterInfo registerInfo = new RegisterInfo();
				registerInfo.setFirstName(firstName.getText().toString());
				registerInfo.setLastName(lastName.getText().toString());
				registerInfo.setEmail(email.getText().toString());
				registerInfo.setDateOfBirth(birthDateString);
				String nationalityShort = null;
				// Splitting on "-" and taking the last piece keeps names with hyphens working:
				// "Guinea-Bissau - GW" splits into three parts and the last one trimmed is "GW".
				// The blank first entry gives a null nationality.
				if (!"".equals(nationality.getSelectedItem().toString())) {
					String[] nationalityArr = nationality.getSelectedItem().toString().split("-");
					nationalityShort = nationalityArr[nationalityArr.length - 1].trim();
				}
				registerInfo.setNationality(nationalityShort);
				registerInfo.setIdCard(idCardNumber.getText().toString());
				registerInfo.setPhoneNumber(phoneWithPlus);
				registerInfo.setPincode(pincode.getText().toString());
				registerInfo.setPassword(password.getText().toString());
				// The draft is saved before the request, so the form can be refilled if
				// registration fails; onRegisterResult removes it after success.
				registerInfoDao.insertOrReplace(registerInfo);

				//Register new user via API
				RegisterTask registerTask = new RegisterTask(getApplicationContext(), pincode.getText().toString(), firstName.getText().toString(), lastName.getText().toString(), titleString, email.getText().toString(), birthDateString, nationalityShort, "".equals(idCardNumber.getText().toString()) ? null : idCardNumber.getText().toString(), keystore.getPushToken(), PhoneNumbers.formatE164(this, phoneWithPlus), password.getText().toString(), "", "", this);
				registerTask.execute();
				//Show progressdialog while waiting for registration to complete
				pDialog = new ProgressDialog(this, R.style.CustomDialog);
				pDialog.setMessage(getString(R.string.register_loading));
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

	}

	/**
	 * Callback from RegisterTask: a null result or HTTP 409 conflict shows a dialog and re-enables
	 * the button; any other result is taken as success and starts login.
	 */
	@Override
	public void onRegisterResult(RegisterResponse result) {

		final Button registerButton = (Button) findViewById(R.id.register_button);

		// A null response shows the generic failure dialog; the saved draft stays, so the form can
		// be resubmitted as it is.
		if (result == null) {
			AppUtils.enableButton(this, registerButton);
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			InfoDialog infoDialog = new InfoDialog(this);
			infoDialog.show(getString(R.string.register_fail_title), getString(R.string.register_fail), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else if (HttpURLConnection.HTTP_CONFLICT == result.getCode()) {
			AppUtils.enableButton(this, registerButton);
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			InfoDialog infoDialog = new InfoDialog(this);
			infoDialog.show(getString(R.string.already_have_account_title), getString(R.string.already_have_account_msg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			//Registration was ok, rewrite values in keystore and provision uuid for login.
			keystore.saveCredentials(result.getUsername(), result.getPassword(), result.getUuid(), "");
			keystore.setTransferIndex(String.valueOf(0));
			keystore.setFirstName(result.getFirstName());
			keystore.setLastName(result.getLastName());
			keystore.setHidRegistrationCode(result.getHidRegistrationCode());
			// The static application fields get the new values right away; the login callback
			// later replaces idToken and userId with its own values.
			UefaBlockchainApplication.accessToken = result.getUuid();
			UefaBlockchainApplication.refreshToken = result.getHidRegistrationCode();
			UefaBlockchainApplication.idToken = result.getFirstName();
			// userId is upper-cased here; this throws if the response has no last name.
			UefaBlockchainApplication.userId = result.getLastName().toUpperCase();
			UefaBlockchainApplication.phoneNumber = result.getUsername();

			//Delete saved register info after successful registration
			RegisterInfoDao registerInfoDao = app.getRegisterInfoDao();
			final List<RegisterInfo> registerInfoList = registerInfoDao.loadAll();
			// The draft is removed only when exactly one row is stored; saveRegistrationInfo keeps
			// it to that single row.
			if (registerInfoList.size() == 1) {
				registerInfoDao.deleteAll();
			}

			// The progress dialog stays on screen; it is dismissed in the login callback.
			startLogin();
		}

	}

	/**
	 * Stores one "Registration OK" row in the local log table with device and app details, then
	 * starts a task to report logs on the shared executor.
	 */
	private void sendLogAfterRegister() {
		LogDao logDao = app.getLogDao();

		// Timestamp pattern with date, time and numeric zone offset, in the device's default
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

		Log daoLog = new Log();
		// UefaBlockchainApplication.pin is set from the login result's user id just before each
		// call to this method.
		daoLog.setUserId(UefaBlockchainApplication.pin);
		daoLog.setPhoneNumber(UefaBlockchainApplication.phoneNumber);
		daoLog.setTicketId("");
		daoLog.setBeaconName("");
		daoLog.setPlatform("ANDROID");
		daoLog.setOsVersion(android.os.Build.VERSION.RELEASE);
		daoLog.setPhoneModel(AppUtils.getDeviceName());
		try {
			// If the package info cannot be found, the row is saved without an app version and
			// only a warning is logged.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			daoLog.setAppVersion(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.logWarning(getClass(), e, "Can not find package name");
		}
		daoLog.setAppName(getString(R.string.app_name));
		daoLog.setTime(sdf.format(new Date()));
		daoLog.setMessage("Registration OK");
		daoLog.setActivationStatus(AppUtils.Outcome.SUCCESS.toString());
		daoLog.setDuration(null);
		daoLog.setIsPending(false);
		logDao.insert(daoLog);
		// Reports only when the log table has rows, which includes the one just inserted; the
		// callback only logs that it ran.
		if (!app.getLogDao().loadAll().isEmpty()) {
			LogReportTask reportTask = new LogReportTask(this, UefaBlockchainApplication.phoneNumber, new LogReportTask.ReportLogListener() {
				@Override
				public void onReportLogAsyncTaskResult(String resultMsg) {
					AppLogger.logInfo(getClass(), "Log sent");
				}
			});
			reportTask.executeOnExecutor(AppUtils.executor);
		}
		AppLogger.logInfo(getClass(), "Log store");
	}

	/**
	 * Logs in with the phone number and password still in the form, then finishes setup based on
	 * the status the server returns.
	 */
	private void startLogin() {
		final Button registerButton = (Button) findViewById(R.id.register_button);
		final TextInputEditText phone = (TextInputEditText) findViewById(R.id.phone_number);
		final TextInputEditText password = (TextInputEditText) findViewById(R.id.password);

		LoginTask.LoginListener loginListener = new LoginTask.LoginListener() {
			@Override
			public void onLoginResult(CheckStatusResponse result) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				final InfoDialog infoDialog = new InfoDialog(RegisterActivity.this);
				// && binds tighter than ||, so this fails when the result is null or its status is
				// neither "OK" nor "INVALID_WALLET"; for example status "LOCKED" shows the login
				// failure dialog.
				if (result == null || !"OK".equals(result.getStatus()) && !"INVALID_WALLET".equals(result.getStatus())) {
					AppUtils.enableButton(RegisterActivity.this, registerButton);
					infoDialog.show(getString(R.string.login_fail_title), getString(R.string.login_fail), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				} else {
					keystore.setFirstName(result.getFirstName());
					keystore.setLastName(result.getLastName());
					keystore.setUsername(UefaBlockchainApplication.phoneNumber);
					// idToken is read back from the keystore, not taken from this response.
					UefaBlockchainApplication.idToken = keystore.getIdToken();
					UefaBlockchainApplication.userId = result.getUserId();
					// If the response has no test data or no GPS block, the unlock time, radius
					// and coordinates fall back to constants defined on LoginActivity.
					if (result.getTestdata() == null || result.getTestdata().getGpsdata() == null) {
						keystore.setUnlockTime(LoginActivity.UNLOCK_TIME);
						keystore.setGpsRadius(String.valueOf(LoginActivity.DISTANCE_BETWEEN_NYON_AND_CURRENT_LOCATION_IN_METERS));
						keystore.setLatitude(String.valueOf(LoginActivity.NYON_LAT));
						keystore.setLongitude(String.valueOf(LoginActivity.NYON_LONG));
					} else {
						keystore.setUnlockTime(result.getTestdata().getUnlocktime());
						keystore.setGpsRadius(result.getTestdata().getGpsdata().getRadius());
						keystore.setLatitude(result.getTestdata().getGpsdata().getLatitude());
						keystore.setLongitude(result.getTestdata().getGpsdata().getLongitude());
					}
					// Event fields are written only when an event is present; otherwise earlier
					// keystore values remain.
					if (result.getEvent() != null) {
						keystore.setNotificationTime(result.getEvent().getNotificationtime());
						keystore.setTeam1(result.getEvent().getTeam1());
						keystore.setTeam2(result.getEvent().getTeam2());
						keystore.setPendingTransferPeriod(result.getEvent().getPendingTransferPeriod());
					}

					// Status "OK": save the user id, send the registration log, then open the home
					// screen when the notification count is zero, or the ticket progress screen
					// otherwise.
					if (result.getStatus().equals("OK")) {
						AppUtils.enableButton(RegisterActivity.this, registerButton);
						keystore.setUserId(result.getUserId());
						UefaBlockchainApplication.pin = result.getUserId();
						// Logging.
						sendLogAfterRegister();
						if (keystore.getNotifications() == 0) {
							Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(RegisterActivity.this, ProgressingTicketActivity.class);
							startActivity(intent);
						}
						finish();
					}
					// Status "INVALID_WALLET": the user id is saved first, then UpdateDeviceTask
					// runs and its callback decides the next screen.
					if (result.getStatus().equals("INVALID_WALLET")) {
						keystore.setUserId(result.getUserId());
						UefaBlockchainApplication.pin = result.getUserId();
						UpdateDeviceTask.UpdateDeviceCallback callback = new UpdateDeviceTask.UpdateDeviceCallback() {
							@Override
							public void onUpdateDeviceResult(UpdateDeviceResponse result) {
								AppUtils.enableButton(RegisterActivity.this, registerButton);
								if (pDialog != null && pDialog.isShowing()) {
									pDialog.dismiss();
								}

								if (result == null) {
									final InfoDialog infoDialog = new InfoDialog(RegisterActivity.this);
									infoDialog.show(getString(R.string.update_device_fail_title), getString(R.string.update_device_fail), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									// On a null update result the session is cleared and the
									// static access token and pin are reset, so the partial login
									// is not kept.
									keystore.clearSession();
									UefaBlockchainApplication.accessToken = null;
									UefaBlockchainApplication.pin = null;
								} else {
									keystore.setIdentifier(result.getUuid());
									// The registration code is replaced only when the response has
									// one; otherwise the value stored at registration stays.
									if (result.getHidRegistrationCode() != null) {
										keystore.setHidRegistrationCode(result.getHidRegistrationCode());
									}
									UefaBlockchainApplication.accessToken = result.getUuid();
									// Logging.
									sendLogAfterRegister();
									if (keystore.getNotifications() == 0) {
										Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
										startActivity(intent);
									} else {
										Intent intent = new Intent(RegisterActivity.this, ProgressingTicketActivity.class);
										startActivity(intent);
									}
									finish();
								}
							}
						};
						new UpdateDeviceTask(RegisterActivity.this, callback).execute();
					}
				}
			}
		};
		// Uses the current form text, not the stored draft, which onRegisterResult may already
		// have deleted; the phone is formatted to E.164 here as at registration.
		LoginTask loginTask = new LoginTask(getApplicationContext(), PhoneNumbers.formatE164(this, phone.getText().toString()), password.getText().toString(), keystore.getPushToken(), loginListener);
		loginTask.executeOnExecutor(AppUtils.executor);
	}

	@Override
	public void onBackPressed() {
		// Back goes to exitApp rather than the previous screen.
		exitApp();
	}

	/**
	 * Builds the receiver that continues registration after the push-messaging step and registers
	 * it for both outcome actions.
	 */
	private void initRegisterGCMReceiver() {
		registerGCMBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				final Button registerButton = (Button) findViewById(R.id.register_button);
				// The button is enabled here, before saveRegistrationInfo, which disables it again
				// when it goes ahead with the request.
				AppUtils.enableButton(RegisterActivity.this, registerButton);
				if ("RegistrationSuccess".equals(intent.getAction())) {
					AppLogger.logInfo(getClass(), "GCM registration success");
					saveRegistrationInfo();
				} else if ("RegistrationError".equals(intent.getAction())) {
					AppLogger.logError(getClass(), null, "GCM registration error");
					// An error also continues registration, so sign-up does not depend on
					// push-messaging success; the push token used is whatever the keystore holds.
					saveRegistrationInfo();
				}
			}
		};
		// Registering BroadcastReceiver
		LocalBroadcastManager.getInstance(this).registerReceiver(registerGCMBroadcastReceiver, new IntentFilter("RegistrationSuccess"));
		// Two filters with one action each; the same receiver handles both and tells them apart by
		// the intent action.
		LocalBroadcastManager.getInstance(this).registerReceiver(registerGCMBroadcastReceiver, new IntentFilter("RegistrationError"));
	}

}
