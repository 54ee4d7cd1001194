/*
 * Receives progress and the result of a location-data collection task. Each status string replaces
 * the message of the progress dialog shared by all report tasks. The collected location section is
 * written into the same report object that the device-info and log listeners also fill.
 */
package com.valrorio.meridian.maps;

import android.app.ProgressDialog;

import com.valrorio.meridian.internal.report.CollectLocationDataTask;
import com.valrorio.meridian.internal.report.Report;

public class LocationDataReportListener
  implements CollectLocationDataTask.Listener
{
  public final ReportSubmitter controller;

  public final ProgressDialog progressDialog;

  public final Report report;

  public LocationDataReportListener(ReportSubmitter controller,
                                    ProgressDialog progressDialog,
                                    Report report)
  {
    this.controller = controller;
    this.progressDialog = progressDialog;
    this.report = report;
  }

  @Override
  public void onProgress(String status)
  {
    this.progressDialog.setMessage(status);
  }

  @Override
  public void onResult(Report.Meridian meridian)
  {
    // Only the location section is set here; nothing is sent until the log task finishes.
    this.report.setMeridian(meridian);
  }
}
