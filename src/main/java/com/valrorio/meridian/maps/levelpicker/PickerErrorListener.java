/*
 * When the maps request fails, clears the factory's pending request; no picker is built and no
 * callback or listener is called.
 */
package com.valrorio.meridian.maps.levelpicker;

import com.valrorio.meridian.requests.MeridianRequest;

public final class PickerErrorListener implements MeridianRequest.ErrorListener {

  @Override
  public void onError(Throwable exception) {
    LevelPickerControl.Factory.setPendingRequest(null);
  }
}
