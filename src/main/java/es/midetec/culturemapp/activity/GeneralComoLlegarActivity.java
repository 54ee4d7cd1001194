/*
 * Shows an indoor route to a destination placemark, or to a placemark type, starting from the
 * user's location, from the current placemark or from an entrance placemark. The paramtipo extra
 * switches between "GAME", "VISITA", "ZONA" and general behaviour. onCreate reads the intent
 * extras and shows a PreMapFragment waiting indicator. onResume calls requestLocation, which
 * either uses the location GuideHelper already holds or waits for a LocationRequest; both its
 * onResult and onError end in loadRoute. loadRoute builds a MapFragment with source and
 * destination, makes this activity its listener and posts the fragment swap through
 * showMapFragment, while the shared paused flag stops callbacks from acting after onPause.
 */
package es.midetec.culturemapp.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.PlacemarkMarker;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;

import app.config.AppSettings;
import app.config.RefreshIndicator;
import e.a.a.c.crash.CrashReporter;
import app.guide.util.BubbleMarker;
import app.guide.util.CircleImageMarker;
import app.guide.util.CirclePhotoMarker;
import app.guide.util.MapConfig;
import app.guide.util.ToastUtils;
import app.data.MuseumCache;
import app.diary.ui.PreMapFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Sala;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;
import es.midetec.riabilbao.activity.GameEmbeddedActivity;
import es.midetec.riabilbao.core.domain.GamePlacemarks;

import java.util.List;

public class GeneralComoLlegarActivity extends FragmentActivity implements MapView.MapEventListener, MapView.DirectionsEventListener, LocationRequest.LocationRequestListener, MapView.MarkerEventListener {

    /* punto de entrada desde el que parte la ruta si no hay ubicacion */
    public String idPlacemarkEntrada;
    /**
     * Map id paired with idPlacemarkEntrada; loadRoute also uses it as the map of the
     * current-placemark source in VISITA mode.
     */
    public String mapaEntrada;

    /**
     * Placemark id of the route target, from the paramto extra; markerForPlacemark and
     * onMarkerSelect compare placemark ids against it to pick the destination.
     */
    public String destinationId;
    public String destinationMapId;
    /**
     * When non-empty, loadRoute routes to this placemark type instead of to destinationId, and
     * onResume sends it as the analytics value.
     */
    public String placemarkType;
    public MapFragment mapFragment; //fragment which holds the map
    public RefreshIndicator routeFragment; //fragment indicating user to wait during rendering
    public TextView mapLabel;
    /**
     * Created anew by each showMapFragment call; onPause removes showMapRunnable from it and
     * onResume posts it again if the map fragment was never added.
     */
    public Handler handler;
    public Runnable showMapRunnable;
    /**
     * Set by onPause and read by every callback; in onResume a false value means the first resume
     * after onCreate.
     */
    public boolean paused;
    /**
     * Counts directions errors so that only the first one triggers a retry.
     */
    public int directionsErrorCount;
    public LocationRequest locationRequest = null;
    public EditorKey appKey = null;
    /**
     * Starts at -1 and follows onRouteStepIndexChange, so onResume can restore the route at the
     * step the user had reached.
     */
    public int routeStepIndex = -1;
    public String windowTitle;
    public String paramType;

    public GeneralComoLlegarActivity() {
        super();
        App.getLogger().logObject(GeneralComoLlegarActivity.class, "GeneralComoLlegarActivity creado");
    }

    @Override
    public Marker markerForPlacemark(Placemark placemark) {
        PlacemarkMarker marker;
        Obra objetivo = null;
        /* diferenciar desde el paramType*/
        if (paramType.equals("GAME") &&
                placemark.getKey().getId().equals(destinationId)) {
            marker = new PlacemarkMarker.Builder(this,placemark).build();
            if (placemark.getImageURL()!=null) {
                return BubbleMarker.create(this,marker, placemark.getImageURL(),true);
            }
        }
        else if (paramType.equals("VISITA") &&
                placemark.getKey().getId().equals(destinationId)) {
            marker = new PlacemarkMarker.Builder(this,placemark).build();
            objetivo = App.getComponent(GuideHelper.class).findPlantByPlacemarkId(destinationId);
                if (objetivo != null) {
                    return BubbleMarker.create(this,marker, objetivo.foto_1,false);
                }
        }
        else if (paramType.equals("ZONA") && placemark.getKey().getId().equals(destinationId)) {
            marker = new PlacemarkMarker.Builder(this,placemark).build();
            Sala sala = App.getComponent(GuideHelper.class).findRoomByPlacemarkId(destinationId);
            if (sala!=null) {
                return CircleImageMarker.create(this,marker,sala.foto_1);
            }
        }
        else if (placemark.getKey().getId().equals(destinationId)) {  /* general*/
            marker = new PlacemarkMarker.Builder(this,placemark).build();
            objetivo = App.getComponent(GuideHelper.class).findPlantByPlacemarkId(destinationId);
            if (objetivo!=null) {
                return CirclePhotoMarker.create(this,marker,objetivo.foto_1);
            }
        }
        return null;
    }

    @Override
    public Marker markerForSelectedMarker(Marker marker) {
        return null;
    }

    @Override
    public boolean onCalloutClick(Marker marker) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generalcomollegar);

        // A disabled Bluetooth adapter opens a notice screen on top, but the setup below still
        // runs.
        if (BluetoothAdapter.getDefaultAdapter() != null && ! BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            Intent intent = new Intent(this, AvisoBluetoothActivity.class);
            startActivity(intent);
        }

        // The extras bundle must be present: paramto and paramtomap are read without a null check.
        destinationId = getIntent().getExtras().getString("paramto");
        destinationMapId = getIntent().getExtras().getString("paramtomap");
        if (getIntent().getExtras().containsKey("entranceid")) {
            this.idPlacemarkEntrada =getIntent().getExtras().getString("entranceid");
            // The entrance map is only read when an entrance id was also passed.
            if (getIntent().getExtras().containsKey("entrancemap")) {
                this.mapaEntrada =getIntent().getExtras().getString("entrancemap");
            }
        }

        if (getIntent().getExtras().containsKey("wndtitle")) {
            windowTitle = getIntent().getExtras().getString("wndtitle");
        }
        if (getIntent().getExtras().containsKey("placemarktype")) {
            placemarkType = getIntent().getExtras().getString("placemarktype");
        }
        if (getIntent().getExtras().containsKey("paramtipo")) {
            paramType = getIntent().getExtras().getString("paramtipo");
        }
        else {
            // An empty default keeps the later paramType.equals calls from ever running on null.
            paramType = "";
        }

        /* dejar por defecto dos parametros ...*/
        if (idPlacemarkEntrada==null ||
                idPlacemarkEntrada.isEmpty() ||
                mapaEntrada==null ||
                mapaEntrada.isEmpty()) {
            this.idPlacemarkEntrada= "5639445604728832_5707702298738688";
            this.mapaEntrada = "5639445604728832";
        }

        /* se maneja en 'routeFragment' ...*/
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        routeFragment = new PreMapFragment();
        transaction.replace(R.id.gencomollegar_frame, (PreMapFragment)routeFragment);
        transaction.commit();

        // appKey is what requestLocation passes to LocationRequest.
        appKey = new EditorKey(App.getComponent(GuideHelper.class).getConfig().appId);
        App.getComponent(AnalyticsEventInfo.class).registerClass(GeneralComoLlegarActivity.class);
    }

    @Override
    public boolean onDirectionsClick(Marker marker) {
        return false;
    }

    @Override
    public boolean onDirectionsClosed() {
        return false;
    }

    @Override
    public boolean onDirectionsError(Throwable error) {
        // With the count at 0 the post-increment check passes, a retry toast shows and the route
        // is rebuilt. From the second error on (count 1 or more), the final error toast shows and
        // the waiting indicator stops.
        if (paused) return false;

        App.getLogger().logObject(GeneralComoLlegarActivity.class,"Error cargando direcciones");
        CrashReporter.report(error);

        if (directionsErrorCount++ < 1) {
            ToastUtils.show(this, getString(R.string.error_ruta_reintento));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadRoute();
                }
            });

        } else {
            ToastUtils.show(this, getString(R.string.error_ruta));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    routeFragment.setRefreshing(false);
                }
            });
        }
        return false;
    }

    @Override
    public boolean onDirectionsStart() {
        return false;
    }

    @Override
    public void onDirectionsReroute() {

    }

    @Override
    public boolean onLocationButtonClick() {
        return false;
    }

    @Override
    public void onError(final LocationRequest.ErrorType errorType) {

        // A failed location request still builds a route; loadRoute then falls back to the stored
        // location, the current placemark or the entrance.
        if (paused) return;

        App.getLogger().logObject(GeneralComoLlegarActivity.class,"Error obteniendo ubicaci\u00f3n tras petici\u00f3n, tipo: " + errorType.name());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRoute();
            }
        });
    }

    @Override
    public void onLocationUpdated(MeridianLocation location) {
        // The stored location is what loadRoute and requestLocation read as the route's starting
        // point.
        App.getComponent(GuideHelper.class).updateLocation(location);
    }

    @Override
    public void onMapLoadFail(Throwable error) {
        if (paused) return;

        App.getLogger().logObject(GeneralComoLlegarActivity.class,"Error cargando mapa");
        // Clearing the map name and level here matches what onPause does, so no stale map data
        // stays recorded.
        App.getComponent(GuideHelper.class).setMapNameAndLevel(null, 0);
        CrashReporter.report(error);
        ToastUtils.show(this, getString(R.string.error_cargando_mapas));
    }

    @Override
    public void onMapLoadFinish() {
        if (paused) return;

        // Records the loaded map's name and level only when the fragment, its view and the map
        // info are all available.
        if (mapFragment != null && mapFragment.getMapView() != null &&
                mapFragment.getMapView().getMapInfo() != null) {
            App.getComponent(GuideHelper.class).setMapNameAndLevel(mapFragment.getMapView().getMapInfo().getName(),
                    mapFragment.getMapView().getMapInfo().getLevel());
        }

        String nombreDestinoPlanta;
        if (paramType.equals("VISITA")) { /* si procede se recupera el identificador ...*/
            nombreDestinoPlanta = destinationId;
        }
        else {
            nombreDestinoPlanta = null;
        }

        /* si procede se guarda el placemark de destino como actual ...*/
        if (paramType.equals("VISITA")) {
            if (!nombreDestinoPlanta.equals(App.getComponent(GuideHelper.class).getCurrentPlacemarkId())) {
                App.getComponent(GuideHelper.class).setPlacemarkId(nombreDestinoPlanta);
            }
        }
    }

    @Override
    public void onMapLoadStart() {
        if (paused) return;

        // Paints the parent view with the map background colour while the map loads, if the view
        // exists.
        View parent = findViewById(R.id.gencomollegar_parent);

        if (parent != null) {
            parent.setBackgroundColor(getResources().getColor(R.color.meridian_map_background_color));
        }
    }

    @Override
    public void onMapRenderFinish() {

    }

    @Override
    public boolean onMarkerDeselect(Marker marker) {
        return false;
    }

    @Override
    public boolean onMarkerSelect(Marker marker) {
        Placemark placemark = null;

        // The custom marker classes built in markerForPlacemark carry their placemark directly;
        // any other marker is resolved through the map view.
        if (marker instanceof PlacemarkMarker) {
            placemark = ((PlacemarkMarker) marker).getPlacemark();
        } else if (marker instanceof BubbleMarker) {
            placemark = ((BubbleMarker) marker).getPlacemark();
        } else if (marker instanceof CircleImageMarker) {
            placemark = ((CircleImageMarker) marker).getPlacemark();
        } else if (marker instanceof CirclePhotoMarker) {
            placemark = ((CirclePhotoMarker) marker).getPlacemark();
        } else {
            placemark = mapFragment.getMapView().getAssociatedPlacemark(marker);
        }

        if (placemark != null) {

            // Selecting the destination ends this screen. VISITA returns result code 1, GAME opens
            // the game and other types just finish; selecting any other placemark returns false.
            if (paramType.equals("VISITA")) {
                if (placemark.getKey().getId().equals(destinationId)) {
                    Intent returnIntent = new Intent();
                    setResult(1, returnIntent);
                    finish();
                    return true;
                }
            }
            if (paramType.equals("GAME")) {
                if (placemark.getKey().getId().equals(destinationId)) {
                    GamePlacemarks placemarks= App.getComponent(MuseumCache.class).getGamePlacemarks(App.getComponent(GuideHelper.class).getConfig().appId);
                    // The destination id is matched against the six island placemarks to set game
                    // levels 1 to 6; with no match the level is left as it was, but the game still
                    // opens.
                    if(destinationId.equals(placemarks.island_1)) {
                        App.getComponent(AppSettings.class).setGameLevel(1);
                    }else if (destinationId.equals(placemarks.island_2)) {
                        App.getComponent(AppSettings.class).setGameLevel(2);
                    }else if (destinationId.equals(placemarks.island_3)) {
                        App.getComponent(AppSettings.class).setGameLevel(3);
                    }else if (destinationId.equals(placemarks.island_4)) {
                        App.getComponent(AppSettings.class).setGameLevel(4);
                    }else if (destinationId.equals(placemarks.island_5)) {
                        App.getComponent(AppSettings.class).setGameLevel(5);
                    }else if (destinationId.equals(placemarks.island_6)) {
                        App.getComponent(AppSettings.class).setGameLevel(6);
                    }

                    startActivity(GameEmbeddedActivity.createIntent(this));
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                    finish();
                    return true;

                }
            }
            else if (placemark.getKey().getId().equals(destinationId)) {
                finish();
                return true;
            }

        }
        return false;
    }

    @Override
    public void onOrientationUpdated(MeridianOrientation orientation) {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the activity paused first, so callbacks arriving during the teardown below return
        // early.
        paused = true;
        App.getComponent(App.class).onPaused(false);

        /* se limpia el dato sobre mapa actual y nivel de planta*/
        App.getComponent(GuideHelper.class).setMapNameAndLevel(null,0);

        // Cancels a pending location request so its onResult or onError cannot start a route while
        // paused.
        if (locationRequest != null && locationRequest.isRunning()) {
            locationRequest.cancel();
        }

        if (mapFragment != null) {
            // Detaching the listeners stops map, directions and marker events from reaching this
            // activity until setListeners runs again in onResume.
            mapFragment.setMapEventListener(null);
            mapFragment.setDirectionsEventListener(null);
            mapFragment.setMarkerEventListener(null);
        }

        if (handler != null) {
            // Drops a show-map swap that has not run yet, since fragment transactions should not
            // be committed while paused.
            handler.removeCallbacks(showMapRunnable);
        }
    }

    @Override
    public void onPlacemarksLoadFinish() {

        if (paused) return;

        // cachear placemarks ...
        if (App.getComponent(MuseumCache.class).getPlacemarks(mapFragment.getMapView().getMapKey().getId()) == null) {
            List<Placemark> placemarks = mapFragment.getMapView().getPlacemarks();

            if (placemarks != null && placemarks.size() > 0) {
                App.getComponent(MuseumCache.class).savePlacemarks(mapFragment.getMapView().getMapKey().getId(), placemarks);
            }
        }
    }

    @Override
    public void onResult(MeridianLocation location) {

        // Ignored while paused; otherwise the location is stored before the route is built, so
        // loadRoute can read it as the source.
        if (paused) return;
        /* para que registre la ubicacion inicial ...*/
        App.getLogger().logObject(GeneralComoLlegarActivity.class,"Recibida actualizaci\u00f3n de ubicaci\u00f3n tras petici\u00f3n");
        App.getComponent(GuideHelper.class).updateLocation(location);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadRoute();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        App.getComponent(App.class).onResumed(false);

        // opciones para el caso general o btn de jugar ...
        if (paramType.equals("GAME")) {
            View standard = findViewById(R.id.layout_general_standard);
            View game = findViewById(R.id.layout_general_game);

            standard.setVisibility(View.GONE);
            game.setVisibility(View.VISIBLE);

            ImageButton buttonGuide = findViewById(R.id.game_button_guide);
            buttonGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        else {
            TextView viewTitle = findViewById(R.id.gencomollegar_title);
            ImageView menuButton = findViewById(R.id.imgview_menu);

            if (windowTitle!=null && !windowTitle.isEmpty()) {
                viewTitle.setText(windowTitle);
            }


            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // The label is looked up once and later hidden by showMapRunnable when the map appears.
        if (mapLabel == null) {
            mapLabel = (TextView) findViewById(R.id.museoplano_premapa_fragment_label);
        }

        // On the first resume the indicator starts and a location is requested. On a later resume,
        // an existing map gets its listeners back and its route restored at routeStepIndex; if no
        // map was built before the pause, the whole sequence starts again.
        if (!paused) {
            routeFragment.setRefreshing(true);
            requestLocation();
        } else {
            paused = false;

            if (mapFragment != null) {
                setListeners();
                // A show-map swap that onPause dropped before it ran is posted again.
                if (!mapFragment.isAdded()) handler.post(showMapRunnable);
                if (mapFragment.getMapView() != null) {
                    Route route = mapFragment.getMapView().getRoute();
                    if (route != null) {
                        mapFragment.getMapView().restoreRoute(route, routeStepIndex);

                        mapFragment.getMapView().onResume();
                    }
                }
            } else {
                routeFragment.setRefreshing(true);
                requestLocation();
            }
        }

        // Tracks the destination with the placemark type as value; placemarkType may be null when
        // the extra was absent.
        App.getComponent(AnalyticsEventInfo.class).trackEventWithValue(destinationId,placemarkType);
    }

    @Override
    public boolean onRouteStepIndexChange(int stepIndex) {
        if (this.routeStepIndex == stepIndex) return false;

        this.routeStepIndex = stepIndex;
        return true;
    }

    @Override
    public void onUseAccessiblePathsChange() {

    }

    @Override
    public void onMapTransformChange(Matrix matrix) {}

    @Override
    public boolean onLongPress() {
        return false;
    }

    /**
     * Builds source and destination, then a new MapFragment; a retry from onDirectionsError
     * therefore replaces the previous map fragment with a fresh one.
     */
    public void loadRoute() {

        App.getLogger().logObject(GeneralComoLlegarActivity.class,"Carga de SDK Meridian finalizada con " + "\u00e9xito");

        DirectionsDestination destination = null;
        if (destinationId!=null && !destinationId.isEmpty()) {
            destination = DirectionsDestination.forPlacemarkKey(
                    EditorKey.forPlacemark(destinationId,
                            EditorKey.forMap(destinationMapId,
                                    App.getComponent(GuideHelper.class).getConfig().appId)));
        }
        // A placemark type, when given, replaces any destination placemark set just above; if both
        // are empty the destination stays null.
        if (placemarkType!=null && !placemarkType.isEmpty()) {
            destination = DirectionsDestination.forPlacemarkType(placemarkType);
        }

        // en el juego no se usa la ubicacion actual como origen
        MeridianLocation source;
        // In GAME mode the stored location is ignored, so the route always starts from a
        // placemark.
        if (paramType.equals("GAME")) {
            source = null;
        }
        else {
            source = App.getComponent(GuideHelper.class).getLocation();
        }

        DirectionsSource currentSource = null;
        if (source != null) {
            currentSource = DirectionsSource.forMapPoint(source.getMapKey(), source.getPoint());
        }
        else {  // para el caso de las visitas se permite marcar el punto desde el que se parte
            // VISITA with a current placemark starts there, taking its map from mapaEntrada; every
            // other case starts from the entrance placemark.
            if (paramType.equals("VISITA") &&
                    (App.getComponent(GuideHelper.class).getCurrentPlacemarkId()!=null)) {
                currentSource = DirectionsSource.forPlacemarkKey(
                        EditorKey.forPlacemark(App.getComponent(GuideHelper.class).getCurrentPlacemarkId(),
                                EditorKey.forMap(mapaEntrada,
                                        App.getComponent(GuideHelper.class).getConfig().appId)));
            }
            else { // se parte del punto de entrada
                currentSource = DirectionsSource.forPlacemarkKey(
                        EditorKey.forPlacemark(idPlacemarkEntrada,
                                EditorKey.forMap(mapaEntrada,
                                        App.getComponent(GuideHelper.class).getConfig().appId)));
            }
        }

        if (currentSource == null) {
            ToastUtils.show(this, getString(R.string.error_obteniendo_origen));
            routeFragment.setRefreshing(false);
            return;
        }

        mapFragment = new MapFragment.Builder()
                .setAppKey(EditorKey.forApp(App.getComponent(GuideHelper.class).getConfig().appId))
                .setMapOptions(MapConfig.createDefaultOptions())
                .setSource(currentSource)
                .setDestination(destination)
                .build();
        // Listeners are attached before the fragment is shown, so the first map events already
        // reach this activity.
        setListeners();
        showMapFragment();
    }

    public void requestLocation() {
        // A known location builds the route at once. Otherwise any running request is cancelled
        // first, so only one request can call back into onResult or onError.
        if (App.getComponent(GuideHelper.class).getLocation() == null) {
            if (locationRequest != null && locationRequest.isRunning()) {
                locationRequest.cancel();
            }

            locationRequest = LocationRequest.requestCurrentLocation(this, appKey, this);

        } else {
            loadRoute();
        }
    }

    public final void showMapFragment() {

        // Stops the indicator, then posts the swap through a new handler; the runnable returns
        // early if the activity paused or the fragment is gone.
        routeFragment.setRefreshing(false);

        handler = new Handler(); //graphical presentation handler

        showMapRunnable = new Runnable() {

            @Override
            public void run() {

                if (mapFragment == null || paused) return;

                mapLabel.setVisibility(View.GONE);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.gencomollegar_frame, mapFragment, "mapFragmentLlegar");
                transaction.commit();

                // Runs the replace at once, so mapFragment.isAdded() is already true when onResume
                // checks it.
                getSupportFragmentManager().executePendingTransactions();
            }
        };

        //graphical representation of map
        handler.post(showMapRunnable);
    }

    public final void setListeners() {
        // Requires mapFragment to be non-null; onResume and loadRoute only call it after the
        // fragment exists.
        mapFragment.setDirectionsEventListener(this);
        mapFragment.setMapEventListener(this);
        mapFragment.setMarkerEventListener(this);
    }

}
