/*
 * Shows the venue map behind a loading fragment. onResume takes the map infos from MuseumCache or,
 * when none are cached, waits for GuideHelper to call onMapInfosRequestEnded. onMapsLoaded then
 * requests a location if GuideHelper has none; onResult, onError or an already known location all
 * lead to createMapFragment, which posts the swap into zonas_frame. isPaused is shared by every
 * step: async callbacks return early while it is set, and onPause detaches listeners, cancels the
 * location request and drops a pending swap, all of which onResume restores. Marker taps open a
 * plant, room or directions screen by placemark type.
 */
package es.midetec.culturemapp.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.maps.MapFragment;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.PlacemarkMarker;

import app.data.MuseumCache;
import app.config.RefreshIndicator;
import e.a.a.c.crash.CrashReporter;
import app.guide.util.MapConfig;
import app.guide.util.ToastUtils;
import app.diary.ui.PreMapFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Sala;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

import java.util.List;

public class PlanoActivity extends FragmentActivity
        implements MapView.MapEventListener, GuideHelper.LoadingListener, LocationRequest.LocationRequestListener, MapView.MarkerEventListener {
    /**
     * Null until createMapFragment builds it, and kept across pause and resume so the same map is
     * reattached rather than rebuilt.
     */
    public MapFragment mapFragment;
    /**
     * Built in onCreate from the configured appId and passed to every location request.
     */
    public EditorKey editorKey;
    /**
     * At most one request runs at a time: onMapsLoaded cancels a running one before starting
     * another, and onPause cancels it too.
     */
    public LocationRequest locationRequest;
    /**
     * False until the first onPause, so onResume uses it to tell the first resume from later ones;
     * callbacks also check it to ignore results that arrive while paused.
     */
    public boolean isPaused;
    /**
     * Null means the cache had no infos yet; onMapsLoaded treats an empty list as a load error,
     * the same as null.
     */
    public List<MapInfo> mapInfos;
    /**
     * Created by showMapFragment on the UI thread and null until then, which is why onPause checks
     * it.
     */
    public Handler handler;
    /**
     * The pending swap to the map fragment; onPause removes it, and onResume posts it again if the
     * fragment was never added.
     */
    public Runnable showMapRunnable;
    /**
     * The PreMapFragment placed in onCreate; its refreshing state is the loading indicator, turned
     * on while infos load and off in onMapsLoaded or showMapFragment.
     */
    public RefreshIndicator loadingFragment;
    /**
     * Looked up once on the first resume, and hidden when the map replaces the loading fragment.
     */
    public TextView premapLabel;

    /**
     * The constructor only logs; all setup waits for onCreate and onResume.
     */
    public PlanoActivity() {
        App.getLogger().logObject(PlanoActivity.class, "PlanoActivity creado");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading fragment is committed here so onResume can already call setRefreshing on it;
        // the map later replaces it in the same container.
        setContentView(R.layout.activity_plano);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        PreMapFragment preMapFragment = new PreMapFragment();
        loadingFragment = preMapFragment;
        trans.replace(R.id.zonas_frame, preMapFragment);
        trans.commit();
        editorKey = new EditorKey(App.getComponent(GuideHelper.class).getConfig().appId);
        // getDefaultAdapter gives null on devices without Bluetooth, so the warning only appears
        // when an adapter exists. startActivity does not block, so this screen goes on loading
        // beneath the warning.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //si el dispositivo tiene bluetooth y lo tiene desactivado
        if ((bluetoothAdapter != null) && (!bluetoothAdapter.isEnabled())) {
            Intent intent = new Intent(this, AvisoBluetoothActivity.class);
            startActivity(intent);
        }

        //Registramos la clase para análisis por eventos de uso
        AnalyticsEventInfo analyticsInfo = App.getComponent(AnalyticsEventInfo.class);
        analyticsInfo.registerClass(PlanoActivity.class);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors the onPaused(false) call in onPause.
        App.getComponent(App.class).onResumed(false);

        if (this.premapLabel == null) {
            this.premapLabel = (TextView)this.findViewById(R.id.museoplano_premapa_fragment_label);
        }

        // The click listener is set again on every resume; finish closes this screen.
        ImageButton guideButton = (ImageButton) findViewById(R.id.museoplano_button_guide);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // First resume: always reread the map infos from the cache. A null result means they are
        // not cached yet, so wait for GuideHelper to call onMapInfosRequestEnded.
        if(!isPaused) {
            // The indicator stays on until onMapsLoaded reports an error or showMapFragment starts
            // the swap.
            loadingFragment.setRefreshing(true);

            mapInfos = App.getComponent(MuseumCache.class).getMapInfos(
                    App.getComponent(GuideHelper.class).getConfig().appId);
            if(mapInfos == null) {
                registerGuideListener();
            } else {
                onMapsLoaded();
            }
        } else {
            isPaused = false;
            // An existing map is reused: the listeners that onPause set to null are reattached, and
            // a swap that onPause dropped before it ran is posted again.
            if(mapFragment != null) {
                mapFragment.setMapEventListener(this);
                mapFragment.setMarkerEventListener(this);
                if(!mapFragment.isAdded()) handler.post(showMapRunnable);
            } else if(mapInfos == null) {
                loadingFragment.setRefreshing(true);
                registerGuideListener();
            } else {
                onMapsLoaded();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set first so any callback that runs from here on returns early.
        isPaused = true;
        App.getComponent(App.class).onPaused(false);
        // Clears the published map name and level; onMapLoadFinish sets them again when a map
        // finishes loading.
        App.getComponent(GuideHelper.class).setMapNameAndLevel(null, 0f);
        App.getComponent(GuideHelper.class).removeListener(this);
        // If the map was not built yet, onResume starts a fresh request through onMapsLoaded.
        if(locationRequest != null && locationRequest.isRunning()) {
            locationRequest.cancel();
        }
        if(mapFragment != null) {
            mapFragment.setMapEventListener(null);
            mapFragment.setDirectionsEventListener(null);
            mapFragment.setMarkerEventListener(null);
        }
        if(handler != null) {
            // Drops a swap that was posted but has not run yet, so no fragment transaction is
            // attempted after the pause; onResume reposts it when the fragment is not added.
            handler.removeCallbacks(showMapRunnable);
        }
    }

    /**
     * The listener is removed first, so one registration gets one result. When paused, mapInfos is
     * left unchanged, and the next onResume finds it null and registers again.
     */
    @Override
    public void onMapInfosRequestEnded(boolean failed) {
        App.getComponent(GuideHelper.class).removeListener(this);
        if(isPaused) {
            return;
        }

        if (failed) {
            App .getLogger().logObject(PlanoActivity.class, "Error cargando información de mapas del museo");
        } else {
            App .getLogger().logObject(PlanoActivity.class, "Obtenida información de mapas del museo, mapas.");
        }
        // Both branches reread the cache. The failed flag only picks the log message, and
        // onMapsLoaded decides by whether the list is empty.
        mapInfos = App.getComponent(MuseumCache.class).getMapInfos(App.getComponent(GuideHelper.class).getConfig().appId);
        // runOnUiThread makes onMapsLoaded and its view changes run on the UI thread, whichever
        // thread delivers this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMapsLoaded();
            }
        });
    }

    /**
     * Null or empty infos end loading with an error toast and no map. Otherwise, with no location
     * in GuideHelper, a location request is started, and both its result and its error end in
     * createMapFragment; with a location, the map is built right away. Example: three infos, no
     * location, then a location error gives a map opened on the first info's key.
     */
    public void onMapsLoaded() {
        if(mapInfos == null || mapInfos.size() == 0) {
            loadingFragment.setRefreshing(false);
            ToastUtils.showToast(this, getString(R.string.error_obteniendo_mapas));
        } else {
            App.getLogger().logObject(PlanoActivity.class, "Carga de mapas realizada");
            if (App.getComponent(GuideHelper.class).getLocation() == null) {
                if (locationRequest != null && locationRequest.isRunning()) {
                    locationRequest.cancel();
                }
                // Results come back to this activity through onResult and onError.
                locationRequest = LocationRequest.requestCurrentLocation(this, editorKey, this);
            } else {
                createMapFragment();
            }
        }
    }

    /**
     * Paired with removeListener in onMapInfosRequestEnded and onPause.
     */
    public final void registerGuideListener() {
        App.getComponent(GuideHelper.class).addListener(this);
    }

    /**
     * Opens the map of the current location when there is one, else the first map info. mapInfos
     * is non-empty on this path, because every call comes from onMapsLoaded after its empty check
     * or from the location request it started.
     */
    public final void createMapFragment() {
        EditorKey mapKey;
        if (App.getComponent(GuideHelper.class).getLocation() != null) {
            mapKey = App.getComponent(GuideHelper.class).getLocation().getMapKey();
        } else {
            mapKey = mapInfos.get(0).getKey();
        }
        mapFragment = new MapFragment.Builder()
                .setMapKey(mapKey)
                .setMapOptions(MapConfig.createDefaultOptions())
                .build();
        // Listeners are set before the swap so the first load events reach this activity.
        mapFragment.setMapEventListener(this);
        //listener de marcadores
        mapFragment.setMarkerEventListener(this);
        showMapFragment();
    }

    /**
     * Without a location the map still opens, because createMapFragment falls back to the first
     * map info.
     */
    @Override
    public void onError(LocationRequest.ErrorType errorType) {
        if(isPaused) {
            return;
        }
        App.getLogger().logObject(PlanoActivity.class, "Error obteniendo ubicación tras petición, tipo: " + errorType.name());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createMapFragment();
            }
        });
    }

    /**
     * The location is stored first because createMapFragment reads its map key from GuideHelper.
     */
    @Override
    public void onResult(MeridianLocation location) {
        if(isPaused) {
            return;
        }
        App.getLogger().logObject(PlanoActivity.class, "Recibida actualización de ubicación tras petición");
        App.getComponent(GuideHelper.class).updateLocation(location);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createMapFragment();
            }
        });
    }

    /**
     * Turns the indicator off and posts the swap. Handler() binds to the calling thread's looper,
     * which is the UI thread here because both callers of createMapFragment run there.
     */
    public final void showMapFragment() {
        loadingFragment.setRefreshing(false);

        handler = new Handler();
        showMapRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked again when the runnable runs, since a pause may come between posting and
                // running.
                if(mapFragment != null && !isPaused) {

                    premapLabel.setVisibility(View.GONE);

                    FragmentManager fm = getSupportFragmentManager();

                    FragmentTransaction trans = fm.beginTransaction();
                    trans.replace(R.id.zonas_frame, mapFragment, "mapFragmentPlano");
                    trans.commit();
                    // Runs the replace at once, so isAdded is true afterwards; onResume relies on
                    // isAdded to decide whether to repost.
                    fm.executePendingTransactions();
                }
            }
        };
        handler.post(showMapRunnable);
    }

    @Override
    public void onLocationUpdated(MeridianLocation location) {
        // Stores each update in GuideHelper, the same place onResult writes to.
        App.getComponent(GuideHelper.class).updateLocation(location);
    }

    @Override
    public void onOrientationUpdated(MeridianOrientation orientation) {
    }

    @Override
    public void onMapLoadStart() {

    }

    /**
     * Publishes the loaded map's name and level to GuideHelper, only when the fragment, its view
     * and its map info all exist.
     */
    @Override
    public void onMapLoadFinish() {
        if(isPaused) {
            return;
        }
        if(mapFragment != null && mapFragment.getMapView() != null && mapFragment.getMapView().getMapInfo() != null) {
            App.getComponent(GuideHelper.class).setMapNameAndLevel(mapFragment.getMapView().getMapInfo().getName(), mapFragment.getMapView().getMapInfo().getLevel());
        }
    }

    /**
     * Clears the published map, reports the exception to the crash reporter and shows an error
     * toast; no reload is started here.
     */
    @Override
    public void onMapLoadFail(Throwable exception) {
        if(isPaused) {
            return;
        }
        App .getLogger().logObject(PlanoActivity.class, "Error cargando mapa");
        App.getComponent(GuideHelper.class).setMapNameAndLevel(null, 0f);
        CrashReporter.report(exception);
        ToastUtils.showToast(this, getString(R.string.error_cargando_mapas));
    }

    @Override
    public void onMapRenderFinish() {
    }

    @Override
    public void onMapTransformChange(Matrix matrix) {
    }

    @Override
    public boolean onLongPress() {
        return false;
    }

    @Override
    public boolean onCalloutClick(Marker marker) {
        return false;
    }

    @Override
    public boolean onLocationButtonClick() {
        return false;
    }

    @Override
    public Marker markerForPlacemark(Placemark placemark) {
        return null;
    }

    /**
     * The placemark comes straight from a PlacemarkMarker or, for other markers, from the map
     * view. Types "garden" and "generic" open a plant detail, "stadium" a room detail, and any
     * other type the directions screen. The method returns true for every marker, even when no
     * placemark is found.
     */
    @Override
    public boolean onMarkerSelect(Marker marker) {
        Intent intent = null;
        Placemark placemark;

        if (marker instanceof PlacemarkMarker) {
            placemark = ((PlacemarkMarker)marker).getPlacemark();
        } else {
            placemark = this.mapFragment.getMapView().getAssociatedPlacemark(marker);
        }

        if (placemark != null) {
            String type = placemark.getType();

            // The plant is stored in GuideHelper under TipoPlanta.AZ before the detail opens, and
            // the same AZ value goes in the "tipoPlanta" extra.
            if(type.equals("garden") || type.equals("generic")) {
                //es una planta
                boolean showLabel = true;

                Obra obra = App.getComponent(GuideHelper.class).findPlantByPlacemarkId(placemark.getKey().getId());
                if(obra != null) {
                    App.getComponent(GuideHelper.class).setPlant(obra, GuideHelper.TipoPlanta.AZ, showLabel);
                    intent = new Intent(this, PlantasDetailActivity.class);
                    intent.putExtra("tipoPlanta", GuideHelper.TipoPlanta.AZ);
                }

            } else if (type.equals("stadium")) {
                //es una sala
                Sala sala = App.getComponent(GuideHelper.class).findRoomByPlacemarkId(placemark.getKey().getId());
                // The room is stored in GuideHelper before its detail screen opens.
                if(sala != null) {
                    App.getComponent(GuideHelper.class).setRoom(sala, true);
                    intent = new Intent(this, ZonasDeInteresDetailActivity.class);
                }
            } else {
                //cualquier otro tipo, mostramos direccion de llegada
                String placeHeader = placemark.getName();
                //aquí navegación
                intent = new Intent(this, GeneralComoLlegarActivity.class);

                // The target is passed as the placemark id plus the id of its key's parent.
                intent.putExtra("paramto", placemark.getKey().getId());
                intent.putExtra("paramtomap", placemark.getKey().getParent().getId());

                // A null or empty placemark name falls back to the como_llegar_upper string as the
                // window title.
                if (placeHeader == null || placeHeader.isEmpty()) {
                    placeHeader = getString(R.string.como_llegar_upper);
                }

                intent.putExtra("wndtitle", placeHeader);
            }

            // intent stays null only when the plant or room lookup found nothing, and then a toast
            // is shown instead.
            if(intent != null) {
                this.startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            } else {
                String message = getString(R.string.terminado_cargar_salas);
                ToastUtils.showToast(this, message);
            }
        }

        return true;
    }

    @Override
    public boolean onMarkerDeselect(Marker marker) {
        return false;
    }

    @Override
    public Marker markerForSelectedMarker(Marker marker) {
        return null;
    }

    /**
     * Each map's placemarks are cached once: only when the cache has none for that map id and the
     * view returned a non-empty list. Later loads of the same map leave the cache as it is.
     */
    @Override
    public void onPlacemarksLoadFinish() {
        if(isPaused) {
            return;
        }
        MapInfo mapInfo = this.mapFragment.getMapView().getMapInfo();
        if (mapInfo == null) {
            App.getLogger().logObject(PlanoActivity.class, "Detectado cambio de mapa: null");
        } else {
            App.getLogger().logObject(PlanoActivity.class, "Detectado cambio de mapa: " + mapInfo.getName());

            //si no hemos guardado los placemarks del mapa los guardamos
            Object markerMuseo = App.getComponent(MuseumCache.class).getPlacemarks(mapInfo.getKey().getId());
            if (markerMuseo == null) {
                List<Placemark> markers = this.mapFragment.getMapView().getPlacemarks();
                if (markers != null && markers.size() > 0) {
                    App.getComponent(MuseumCache.class).savePlacemarks(mapInfo.getKey().getId(), markers);
                }
            }
        }
    }

}
