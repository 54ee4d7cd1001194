/*
 * Turns a hit-test result into a click callback: id -2 reports the view's location marker, an id
 * found in the view's marker collection reports that marker and, when accessibility is on,
 * announces its name, and any other id is reported as a plain map click. It reaches the view
 * through the HitTestTask that produced it.
 */
package com.valrorio.meridian.maprender;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.valrorio.meridian.maps.Marker;

public class MarkerClickTask implements Runnable {
    public final HitTestTask hitTestTask;
    public final long markerId;

    public MarkerClickTask(HitTestTask hitTestTask, long markerId) {
        this.hitTestTask = hitTestTask;
        this.markerId = markerId;
    }

    @Override
    public void run() {
        // -2 is the hit id of the location marker
        if (markerId == -2) {
            GLTextureMapView.getListener(hitTestTask.view).onMarkerClick(GLTextureMapView.getLocationMarker(hitTestTask.view));
        } else {
            // An id with no entry yields null here, which routes the click to onMapClick below.
            Marker selectedMarker = GLTextureMapView.getMarkers(hitTestTask.view).get(markerId);
            if (selectedMarker != null) {
                GLTextureMapView.getListener(hitTestTask.view).onMarkerClick(selectedMarker);
                // The announcement needs a context to reach the accessibility service; without one
                // the click is still reported, only without the announcement.
                if (GLTextureMapView.getViewContext(hitTestTask.view) != null) {
                    AccessibilityManager accessibilityManager = (AccessibilityManager) GLTextureMapView.getViewContext(hitTestTask.view).getSystemService(Context.ACCESSIBILITY_SERVICE);
                    if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                        AccessibilityEvent event = AccessibilityEvent.obtain();
                        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        event.setClassName(MarkerClickTask.class.getName());
                        event.setPackageName(GLTextureMapView.getViewContext(hitTestTask.view).getPackageName());
                        // The announced text is the marker name, so the readout matches what was
                        // clicked.
                        event.getText().add(selectedMarker.getName());
                        accessibilityManager.sendAccessibilityEvent(event);
                    }
                }
            } else {
                GLTextureMapView.getListener(hitTestTask.view).onMapClick();
            }
        }
    }
}
