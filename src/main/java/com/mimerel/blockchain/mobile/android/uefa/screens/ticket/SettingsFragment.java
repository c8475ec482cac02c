/*
 * Shows the device model, OS release and app version, and offers two actions: sending an error
 * report and logging out. The report dialog builds a Log row from the typed reason plus device,
 * app and static user data, and stores it through the application's LogDao. If the log table then
 * holds any rows, it starts a LogReportTask on the shared executor. Logging out goes through a
 * confirm dialog, then clears session and static user state before starting LoginActivity. Buttons
 * are bound in onActivityCreated, after the base class has set application and userSession, which
 * the handlers use.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.Log;
import com.mimerel.blockchain.mobile.android.uefa.dao.LogDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ConfirmDialog;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.LoginActivity;
import com.mimerel.blockchain.mobile.android.uefa.task.LogReportTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends ContactsPermissionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run after super, which sets the application and userSession the click handlers
        // need; rootView already exists from onCreateView.
        bindButtons();
    }

    private void bindButtons() {
        Button logOutButton = (Button)rootView.findViewById(R.id.logout_button);
        Button sendLogButton = (Button)rootView.findViewById(R.id.send_log_button);

        TextView modelTextView = (TextView)rootView.findViewById(R.id.model);
        TextView versionOSTextView = (TextView)rootView.findViewById(R.id.os_version);
        TextView versionTextView = (TextView)rootView.findViewById(R.id.app_version);

        modelTextView.setText(AppUtils.getDeviceName());
        versionOSTextView.setText(String.valueOf(Build.VERSION.RELEASE));
        String packageName = getActivity().getPackageName();
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks for no extra package data; if the lookup fails, the version view keeps
            // whatever text the layout gives it.
            packageInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            versionTextView.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logWarning(this.getClass(), e, "Can not find package name");
        }


        sendLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A fresh dialog is built on every tap, so no typed text carries over between
                // reports.
                final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
                dialog.setTitle(R.string.error_report);
                dialog.setCanceledOnTouchOutside(false);
                // Neither back nor a touch outside closes it, leaving the OK and cancel buttons as
                // the only ways out.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_send_error_report);
                if (dialog.getWindow() != null) {
                    // Opens the keyboard together with the dialog so the reason can be typed at
                    // once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                dialog.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextInputEditText reasonEditText = (TextInputEditText)dialog.findViewById(R.id.reason);
                        String reason = reasonEditText.getText().toString();
                        // An empty reason does nothing: the dialog stays open and no row is
                        // stored. A reason made only of spaces is not empty and is accepted.
                        if (!reason.isEmpty()) {
                            LogDao logDao = application.getLogDao();
                            // Local time with a numeric zone offset such as +0100 after the
                            // seconds, with no separator before it.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                            Log logItem = new Log();
                            // pin and phoneNumber are static application fields; logout sets pin
                            // to null, so a report sent after logout carries a null user id.
                            logItem.setUserId(UefaBlockchainApplication.pin);
                            logItem.setPhoneNumber(UefaBlockchainApplication.phoneNumber);
                            // A manual report concerns no ticket or beacon, so both are stored as
                            // empty strings.
                            logItem.setTicketId("");
                            logItem.setBeaconName("");
                            logItem.setPlatform("ANDROID");
                            logItem.setOsVersion(Build.VERSION.RELEASE);
                            logItem.setPhoneModel(AppUtils.getDeviceName());
                            PackageInfo packageInfo = null;
                            String packageName = getActivity().getPackageName();
                            try {
                                packageInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
                                logItem.setAppVersion(packageInfo.versionName);
                            } catch (PackageManager.NameNotFoundException e) {
                                // Here this is the anonymous click listener, so the log tag is
                                // that inner class rather than SettingsFragment; the same holds
                                // for the other this.getClass() calls inside these handlers.
                                AppLogger.logWarning(this.getClass(), e, "Can not find package name");
                            }
                            logItem.setAppName(getString(R.string.app_name));
                            logItem.setTime(simpleDateFormat.format(new Date()));
                            logItem.setMessage(reason);
                            // A report typed by the user is always recorded with the FAIL outcome.
                            logItem.setActivationStatus(AppUtils.Outcome.FAIL.toString());
                            logItem.setDuration(null);
                            logItem.setIsPending(false);
                            logDao.insert(logItem);
                            // Close error report dialog.
                            dialog.dismiss();
                            // The check covers every stored row in the table, not just the one
                            // inserted above.
                            if (!application.getLogDao().loadAll().isEmpty()) {
                                new LogReportTask(getActivity(), UefaBlockchainApplication.phoneNumber, new LogReportTask.ReportLogListener() {
                                    @Override
                                    public void onReportLogAsyncTaskResult(String result) {
                                        // The callback only logs; nothing in this fragment reacts
                                        // to the send result.
                                        AppLogger.logVerbose(this.getClass(), "Log sent");
                                    }
                                }).executeOnExecutor(AppUtils.executor, new Void[0]);
                            }
                            AppLogger.logVerbose(this.getClass(), "Log store");
                        }
                    }
                });

                dialog.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the yes button calls logout; the second listener merely dismisses and the
                // dismiss listener does nothing.
                new ConfirmDialog(getContext(), true).show(getString(R.string.logout_title),
                        getString(R.string.logout_msg), getString(android.R.string.yes), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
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
        });


    }
    /**
     * Clears the session and the static pin, token and logo before LoginActivity starts, so that
     * screen finds no logged-in user. Finishing getActivity() afterwards keeps back from returning to the
     * settings screen.
     */
    private void logout(){
        userSession.setLoggedOut(true);
        userSession.clearSession();
        // Reset logo bitmap.
        UefaBlockchainApplication.logoBitmap = null;
        UefaBlockchainApplication.accessToken = null;
        UefaBlockchainApplication.pin = null;
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }


    @Override
    public void onContactsGranted() {

    }
}
