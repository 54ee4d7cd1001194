/*
 * Receives progress and the result of a device-info collection task. Each status string replaces
 * the message of the progress dialog it shares with the other report tasks. The collected device
 * section is stored into the shared report, which the other collection listeners fill further
 * before the log listener sends it.
 */
package com.valrorio.meridian.maps;

import android.app.ProgressDialog;

import com.valrorio.meridian.internal.report.CollectDeviceInfoTask;
import com.valrorio.meridian.internal.report.Report;

public class DeviceInfoReportListener
  implements CollectDeviceInfoTask.Listener
{
  public final ReportSubmitter controller;

  public final ProgressDialog progressDialog;

  public final Report report;

  public DeviceInfoReportListener(ReportSubmitter controller, ProgressDialog progressDialog,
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
  public void onResult(Report.Device device)
  {
    this.report.setDevice(device);
  }
}
