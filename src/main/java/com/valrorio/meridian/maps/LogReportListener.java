/*
 * Receives progress and the result of the log collection task, the last of the report tasks queued
 * by ReportSubmitter. It stores the log in the shared report and then starts the send task with
 * that report, so sending begins only once the log is in place.
 */
package com.valrorio.meridian.maps;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.valrorio.meridian.internal.report.CollectLogTask;
import com.valrorio.meridian.internal.report.Report;
import com.valrorio.meridian.internal.report.SendReportTask;

public class LogReportListener
  implements CollectLogTask.Listener
{
  public final ReportSubmitter controller;

  public final ProgressDialog progressDialog;

  public final Report report;

  public final SendReportTask sendTask;

  public LogReportListener(ReportSubmitter controller, ProgressDialog progressDialog,
                           Report report, SendReportTask sendTask)
  {
    this.controller = controller;
    this.progressDialog = progressDialog;
    this.report = report;
    this.sendTask = sendTask;
  }

  @Override
  public void onProgress(String status)
  {
    this.progressDialog.setMessage(status);
  }

  @Override
  public void onResult(String log)
  {
    this.report.setLog(log);
    // The log is stored before execution starts so the report passed to the send task already
    // contains it; SERIAL_EXECUTOR runs it after any work already queued there.
    this.sendTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, this.report);
  }
}
