/*
 * Serves the map controls' callbacks: a refresh asks the map view to reload, and sending a report
 * builds a Report holding the user's comment. Three collection tasks fill that report while a
 * non-cancelable progress dialog shows their status. All tasks share the same report and dialog
 * through their listeners, and the log listener starts the send task once the log is stored.
 */
package com.valrorio.meridian.maps;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.valrorio.meridian.internal.report.CollectDeviceInfoTask;
import com.valrorio.meridian.internal.report.CollectLocationDataTask;
import com.valrorio.meridian.internal.report.CollectLogTask;
import com.valrorio.meridian.internal.report.Report;
import com.valrorio.meridian.internal.report.SendReportTask;

public class ReportSubmitter
  implements MapControls.MapControlsCallback
{
  public final MapView mapView;

  public ReportSubmitter(MapView mapView)
  {
    this.mapView = mapView;
  }

  @Override
  public void refreshMap()
  {
    MapView.refreshMap(mapView);
  }

  @Override
  public void sendReport(String comment)
  {
    Context context = this.mapView.getContext();

    Report report = new Report();
    report.setComment(comment);

    ProgressDialog dialog = new ProgressDialog(context);
    // The dialog is non-cancelable, so the user cannot close it while the tasks run.
    dialog.setCancelable(false);
    dialog.setIndeterminate(true);
    dialog.setMessage("Loading...");
    dialog.show();

    // the report is assembled by several serially executed tasks which update it
    // once the log is collected, the report is sent
    SendReportTask sendTask = new SendReportTask(new SendReportListener(this, dialog));
    AsyncTask<Void, String, Report.Device> deviceInfoTask = new CollectDeviceInfoTask(context, this.mapView, new DeviceInfoReportListener(this, dialog, report));
    AsyncTask<Void, String, Report.Meridian> locationDataTask = new CollectLocationDataTask(this.mapView, MapView.locationReportKeyOf(this.mapView), MapView.locationReportProviderOf(this.mapView), new LocationDataReportListener(this, dialog, report));
    AsyncTask<Void, String, StringBuilder> logTask = new CollectLogTask(new LogReportListener(this, dialog, report, sendTask));
    // Queued in this order on the serial executor, so device info is collected first, then
    // location data, and finally the log, whose listener starts sending.
    deviceInfoTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    locationDataTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    logTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
  }
}
