package com.valrorio.meridian.maps;

import android.graphics.Matrix;

/**
 * Takes the current scale of the matrix and passes the matching zoom level on to the map controls.
 */
public class MatrixZoomRunnable
  implements Runnable
{
  public final MapView mapView;

  public final Matrix matrix;

  public MatrixZoomRunnable(MapView mapView, Matrix matrix)
  {
    this.mapView = mapView;
    this.matrix = matrix;
  }

  @Override
  public void run()
  {
    // The matrix is read when this runs. Only MSCALE_X is used, as the scale.
    float[] matrixValues = new float[9];
    matrix.getValues(matrixValues);
    // The zoom level cannot be derived before map info is loaded, so the update is skipped until
    // then.
    if (MapView.mapInfoOf(this.mapView) != null) {
      MapView.mapControlsOf(this.mapView).setCurrentZoomLevel(MapView.mapInfoOf(this.mapView).zoomLevelFromScale(matrixValues[Matrix.MSCALE_X]));
    }
  }
}
