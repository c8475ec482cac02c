/*
 * Uploads locally stored log rows to the server in the background and deletes them once the upload
 * gets a reply. reportLogs runs on the worker thread: it flags every row whose IsPending is false
 * as pending, serializes those rows into one LogRequest and POSTs it to a per-user URL.
 * onLogsReported runs on the UI thread with the HTTP result. Only a non-null result deletes all
 * pending rows and notifies the listener.
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.Log;
import com.mimerel.blockchain.mobile.android.uefa.dao.LogDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.json.LogRequest;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class LogReportTask extends AsyncTask<Void, Void, String> {

  private Context context;
  private String username;
  private ReportLogListener listener;

  public LogReportTask(Context context, String username, ReportLogListener listener) {
    this.context = context;
    this.username = username;
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Void... params) {
    return reportLogs(params);
  }

  @Override
  protected void onPostExecute(String response) {
    onLogsReported(response);
  }

  protected String reportLogs(Void... params) {
    // The DAO comes from the application object, so the Context passed in must belong to a
    // UefaBlockchainApplication.
    LogDao logDao = ((UefaBlockchainApplication) context.getApplicationContext()).getLogDao();
    final List<Log> sources =
        logDao.queryBuilder().where(LogDao.Properties.IsPending.eq(false)).list();
    // Flagging rows pending before sending sets this batch apart from rows written later, which
    // stay IsPending false and are picked up by the next run.
    for (Log s : sources) {
      s.setIsPending(true);
      logDao.update(s);
    }
    LogRequest logRequest = new LogRequest();
    logRequest.setSources(sources);
    String json = logRequest.toJson();
    try {
      // The username goes into the URL path, so it is URL-encoded first; for example "a b" becomes
      // "a+b".
      return HttpClient.sendRequest(
          ServerConfig.getCurrentApiUrl() + "public/user/" + URLEncoder.encode(username, "UTF-8") + "/log",
          context, json, "POST");
    } catch (UnsupportedEncodingException e) {
      AppLogger.logError(getClass(), e, "Unsupported Encoding Exception");
      return null;
    }
  }

  protected void onLogsReported(String response) {
    super.onPostExecute(response);
    // A null result skips both the deletion and the listener, and the rows flagged above keep
    // their pending flag.
    if (response != null) {
      final LogDao logDao =
          ((UefaBlockchainApplication) context.getApplicationContext()).getLogDao();
      // Remove the reported logs
      logDao.deleteInTx(
          logDao.queryBuilder().where(LogDao.Properties.IsPending.eq(true)).list());
      listener.onReportLogAsyncTaskResult(response);
    }
  }

  public interface ReportLogListener {
    void onReportLogAsyncTaskResult(String response);
  }
}
