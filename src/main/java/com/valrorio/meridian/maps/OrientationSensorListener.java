/*
 * Turns rotation-vector sensor events into a map-relative heading and a pitch for the map view's
 * location marker, and forwards both to the map view's listener when orientation is enabled. An
 * event is used only when heading updates are not paused, a location marker and map info exist,
 * and the map's north offset is a number. The heading adds the device azimuth, the map's north
 * offset and the declination Geom returns for the user location and map, then normalizes the sum
 * with Geom. Sensor types other than the rotation vector are ignored.
 */
package com.valrorio.meridian.maps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Geom;
import com.valrorio.meridian.location.MeridianOrientation;

/**
 * An implementation for SensorEventListener with some set-up in its constructor,
 * so it can be used to get orientation data.
 */
public class OrientationSensorListener
  implements SensorEventListener
{
  public final MapView mapView;
  public float[] rotationMatrix = null;
  public float[] remappedMatrix = null;
  public float[] orientationAngles = null;
  public float heading = 0;

  public OrientationSensorListener(MapView mapView)
  {
    this.mapView = mapView;

    this.rotationMatrix = new float[16];
    this.remappedMatrix = new float[16];
    this.orientationAngles = new float[3];
    this.heading = 0;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if(event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
      return;
    }

    if (!MapView.headingPausedOf(this.mapView).get()
      && MapView.locationMarkerOf(this.mapView) != null
      && MapView.mapInfoOf(this.mapView) != null
      && !Double.isNaN(MapView.mapInfoOf(this.mapView).getNorthOffset()))
    {
      // remappedMatrix is filled first as the input for remapping; when the display is not rotated
      // it goes unused and rotationMatrix is built straight from the event.
      SensorManager.getRotationMatrixFromVector(this.remappedMatrix, event.values);

      // Any display rotation other than ROTATION_0 remaps device X to X and device Y to Z before
      // getOrientation reads the result.
      if (Dev.getDisplayRotation(this.mapView) != Surface.ROTATION_0) {
        SensorManager.remapCoordinateSystem(this.remappedMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
      } else {
        SensorManager.getRotationMatrixFromVector(this.rotationMatrix, event.values);
      }
      // orientationAngles[0] is the azimuth in radians and is the only angle used for the heading.
      SensorManager.getOrientation(this.rotationMatrix, this.orientationAngles);

      final double declination = Math.toRadians(Geom.getDeclination(this.mapView.getUserLocation(), MapView.mapInfoOf(this.mapView)));
      heading = (float) Geom.normalizeRadians(this.orientationAngles[0] + MapView.mapInfoOf(this.mapView).getNorthOffset() + declination);

      // The fifth event value is taken as the pitch.
      float pitch = event.values[4];

      // A pitch of exactly 0 or -1 reported with high accuracy falls back to PI/4, about 0.785.
      if ((pitch == 0 || pitch == -1) && event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
        pitch = 0.78539816339744830961566084581988f; // PI/4
      }

      // With orientation enabled the pitch is clamped, e.g. 2.0 becomes about 1.5608 and -0.3
      // becomes 0; otherwise the marker gets a pitch of 0.
      if (MapView.orientationEnabledOf(this.mapView)) {
        // clamp to [0, PI/2 - 0.01]
        pitch = (float)Math.max(0.0, Math.min(1.5607963267948965, pitch));
      } else {
        pitch = 0;
      }

      MapView.locationMarkerOf(this.mapView).setHeading(heading, pitch);

      // The listener gets the same heading and clamped pitch that the marker received.
      if (MapView.orientationEnabledOf(this.mapView) && MapView.mapViewListenerOf(this.mapView) != null) {
        MapView.mapViewListenerOf(this.mapView).onOrientationUpdated(MeridianOrientation.build(this.heading, pitch));
      }

    }
  }
}
