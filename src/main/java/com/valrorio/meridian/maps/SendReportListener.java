/*
 * Callbacks of a SendReportTask that run a progress dialog. Each progress status replaces the
 * dialog's message. Completion and error both dismiss the dialog and show a toast, short on
 * success and long on failure, and an error is logged before the dialog closes.
 */
package com.valrorio.meridian.maps;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.report.SendReportTask;

/**
 * Ends the report's progress dialog and tells whether the report was sent.
 */
public class SendReportListener
  implements SendReportTask.Listener
{
  public final ReportSubmitter controller;

  public final ProgressDialog progressDialog;

  public SendReportListener(ReportSubmitter controller, ProgressDialog progressDialog)
  {
    this.controller = controller;
    this.progressDialog = progressDialog;
  }

  @Override
  public void onProgress(String status)
  {
    this.progressDialog.setMessage(status);
  }

  @Override
  public void onSent()
  {
    this.progressDialog.dismiss();
    // The toast uses the dialog's context, since the listener holds no other context.
    Toast.makeText(this.progressDialog.getContext(), R.string.mr_debug_mode_report_sent, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onError(Throwable error)
  {
    MapView.logger().e("Error sending the report", error);
    this.progressDialog.dismiss();
    Toast.makeText(this.progressDialog.getContext(), R.string.mr_debug_mode_report_failed, Toast.LENGTH_LONG).show();
  }
}
