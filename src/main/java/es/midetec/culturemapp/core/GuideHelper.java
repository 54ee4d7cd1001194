/*
 * Keeps the guide's session state for one museum app id and turns the user's choices into cached
 * data lookups and analytics events. setConfig, directly or through setAppId, builds the EditorKey
 * and restarts location listening and campaign monitoring. It also requests map infos when the
 * MuseumCache has none for that app id; registered LoadingListeners learn when that request ends.
 * Select and index methods read the cache for the current app id, store the chosen speaker, room,
 * work or visit in a public field, and track the navigation. Visit methods then move currentStep
 * and previousStep through the selected visit's works and track its start, progress and end.
 * Location updates from the Meridian manager are filtered for real movement before being tracked.
 */
package es.midetec.culturemapp.core;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.AllMapsInfoRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import e.a.a.c.crash.CrashReporter;
import app.data.MuseumCache;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.domain.BaseConfig;
import es.midetec.culturemapp.core.domain.DiaryChat;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Sala;
import es.midetec.culturemapp.core.domain.Speaker;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;

import java.util.ArrayList;
import java.util.List;

public final class GuideHelper implements MeridianLocationManager.LocationUpdateListener, MeridianRequest.Listener<List<MapInfo>>, MeridianRequest.ErrorListener, MeridianRequest.PageListener<List<MapInfo>> {

    /**
     * Listeners told when a map-info request ends; filled by addListener and walked by onResponse
     * and onError.
     */
    public final List<LoadingListener> listeners;
    /**
     * Non-null only while a map-info request is pending; set by requestMaps and cleared by either
     * callback, so stopLocationListening can cancel it.
     */
    @Nullable
    public MeridianRequest mapsRequest;

    public EditorKey editorKey;
    public MeridianLocation lastLocation;
    /**
     * Starts as the literal placeholder "Unknown"; while it holds that literal, reportLocation
     * looks the map name up in the cache.
     */
    public String mapName;
    public MeridianLocationManager locationManager;

    public BaseConfig config;

    public Speaker speaker; //fichas de speakers
    public Sala room; //fichas de cultural room
    /**
     * Each TipoPlanta list has its own selected-work field, so choosing a work in one list leaves
     * the others as they were.
     */
    public Obra plant;
    public Obra mostVisitedPlant;
    public Obra standardVisitPlant;
    public Obra customVisitPlant;
    public Obra zonePlant;
    /**
     * currentPlacemarkId and previousPlacemarkId keep one level of history, which setPlacemarkId
     * pushes and finishStep pops.
     */
    public String currentPlacemarkId;
    public String previousPlacemarkId;
    public TipoVisita visitType;
    public Visita standardVisit;
    public Visita customVisit;
    public boolean visiting;
    /**
     * Index into the selected visit's works; -1 means no step is active. previousStep holds only
     * the step before it, giving one level of undo.
     */
    public int currentStep = -1;
    public int previousStep = -1;
    /**
     * These two flags make the start and stop methods idempotent: a second start or stop call does
     * nothing.
     */
    public boolean locationListening;
    public boolean campaignMonitoring;
    public DiaryChat diaryChat;


    @SuppressLint("CheckResult")
    public GuideHelper() {
        App.getLogger().logObject(GuideHelper.class, "Creada guía de config");
        listeners = new ArrayList<>();
        // Begins with the placeholder map name so the first location report tries a cache lookup.
        mapName = "Unknown";
    }

    @UiThread
    public void setConfig(BaseConfig config) {
        // The reset and the map request run only when a different config object is passed; passing
        // the same object again only clears the step and placemark below.
        if (this.config != config) {
            App.getComponent(AnalyticsEventInfo.class).setup();
            // The key must be built before the resets, because the start methods do nothing while
            // editorKey is null.
            editorKey = new EditorKey(config.appId);
            // Resetting stops the old listener, which also cancels any pending map request, so
            // requestMaps has to come after this call or its request would be cancelled.
            resetLocationListening();
            resetCampaignListening();

            // Cargamos los mapInfos.
            if (App.getComponent(MuseumCache.class).getMapInfos(config.appId) == null) {
                // Maps are requested only when the cache holds no map infos for this app id; the
                // result is saved in onResponse.
                requestMaps(editorKey);
            }
        }
        this.config = config;
        this.currentStep = -1;
        this.currentPlacemarkId = null;
        App.getLogger().logObject(GuideHelper.class, "Estableciendo config para iniciar room: " + config.appId);
    }

    public final void resetLocationListening() {
        App.getLogger().logObject(GuideHelper.class, "Reseteando la escucha de cambio de ubicación por cambio de config");
        // Stopping must come before locationManager is nulled, since stop uses the old manager.
        stopLocationListening();
        mapName = "Unknown";
        lastLocation = null;
        // Dropping the manager makes startLocationListening build a new one bound to the current
        // editorKey.
        locationManager = null;
        startLocationListening();
    }

    public final void resetCampaignListening() {
        App.getLogger().logObject(GuideHelper.class, "Reseteando la escucha de campañas por cambio de config");
        stopCampaignMonitoring();
        startCampaignMonitoring();
    }

    @UiThread
    public void startLocationListening() {
        // Does nothing before a config has produced an editorKey or while already listening.
        if (editorKey != null && !locationListening) {
            App.getLogger().logObject(GuideHelper.class, "Activando la escucha de cambio de ubicación");
            locationListening = true;
            // The manager is created lazily and reused across stop/start pairs until
            // resetLocationListening drops it.
            if (locationManager == null) {
                locationManager = new MeridianLocationManager(App.getComponent(Context.class), editorKey, this);
            }
            locationManager.startListeningForLocation();
        }
    }

    @UiThread
    public void startCampaignMonitoring() {
        if (editorKey != null && !campaignMonitoring) {
            App.getLogger().logObject(GuideHelper.class, "Activando la escucha de campañas");
            campaignMonitoring = true;
            CampaignsService.startMonitoring(App.getComponent(Context.class), editorKey);
        }
    }

    @UiThread
    public void endVisit() {
        if (visiting) {
            visiting = false;
            this.currentStep = -1;
            previousStep = -1;
            currentPlacemarkId = null;
            previousPlacemarkId = null;

            // 📊 Tracking: Fin de la visita.
            AnalyticsEventInfo.TipoVisita tipoVisita;
            String idFicha;
            // Any visitType other than ESTANDAR, including UNKNOWN, is tracked as a custom visit.
            if (visitType == TipoVisita.ESTANDAR) {
                tipoVisita = AnalyticsEventInfo.TipoVisita.Guiada;
                idFicha = standardVisit.id;
                App.getLogger().logObject(GuideHelper.class, "Finalizado proceso de visita: " + standardVisit.id);
            } else {
                tipoVisita = AnalyticsEventInfo.TipoVisita.Personalizada;
                idFicha = customVisit.id;
                App.getLogger().logObject(GuideHelper.class, "Finalizado proceso de visita: " + customVisit.id);
            }
            App.getComponent(AnalyticsEventInfo.class).trackVisit(
                    tipoVisita,
                    AnalyticsEventInfo.TipoEventoVisita.Finalizada,
                    idFicha,
                    0);

            App.getLogger().logObject(GuideHelper.class, "Finalizando proceso de visita, visita");
        }
    }

    @UiThread
    public void finishStep() {
        // Steps back one level. Example: with currentStep 2 and previousStep 1, the first call
        // leaves currentStep 1 and previousStep -1; a second call leaves currentStep -1, which
        // ends the visit below.
        this.currentStep = this.previousStep;
        previousStep = -1;
        currentPlacemarkId = previousPlacemarkId;
        previousPlacemarkId = null;

        // 📊 Tracking: Fin de la visita.
        if (currentStep == -1) {
            visiting = false;
            AnalyticsEventInfo.TipoVisita tipoVisita;
            String idFicha;
            if (visitType == TipoVisita.ESTANDAR) {
                tipoVisita = AnalyticsEventInfo.TipoVisita.Guiada;
                idFicha = standardVisit.id;
                App.getLogger().logObject(GuideHelper.class, "Finalizado proceso de visita: " + standardVisit.id);
            } else {
                tipoVisita = AnalyticsEventInfo.TipoVisita.Personalizada;
                idFicha = customVisit.id;
                App.getLogger().logObject(GuideHelper.class, "Finalizado proceso de visita: " + customVisit.id);
            }
            App.getComponent(AnalyticsEventInfo.class).trackVisit(
                    tipoVisita,
                    AnalyticsEventInfo.TipoEventoVisita.Finalizada,
                    idFicha,
                    0);
        }
    }

    @UiThread
    public void nextStep() {
        this.previousStep = this.currentStep;
        this.currentStep = this.previousStep + 1;

        // 📊 Tracking: Siguiente paso de la visita.
        AnalyticsEventInfo.TipoVisita tipoVisita;
        // Each step is reported with the Iniciada event type; only the progress value differs
        // between steps.
        AnalyticsEventInfo.TipoEventoVisita tipoEventoVisita = AnalyticsEventInfo.TipoEventoVisita.Iniciada;
        String idFicha;
        float progresoVisita;
        // The visit selected for visitType must be non-null, and its works list supplies the total
        // step count.
        if (visitType == TipoVisita.ESTANDAR) {
            tipoVisita = AnalyticsEventInfo.TipoVisita.Guiada;
            idFicha = standardVisit.id;
            int nextStep = currentStep + 1;
            int totalSteps = standardVisit.plantas.size();
            // Progress is an int percentage, truncated before it becomes a float. Example: coming
            // from step -1, currentStep becomes 0 and nextStep is 1; with 4 works that gives 100
            // / 4 = 25, and with 3 works 100 / 3 = 33. The works list must not be empty, or the
            // int division throws ArithmeticException.
            progresoVisita = (nextStep * 100) / totalSteps;
        } else {
            tipoVisita = AnalyticsEventInfo.TipoVisita.Personalizada;
            idFicha = customVisit.id;
            int nextStep = currentStep + 1;
            int totalSteps = customVisit.plantas.size();
            progresoVisita = (nextStep * 100) / totalSteps;
        }
        App.getComponent(AnalyticsEventInfo.class).trackVisit(
                tipoVisita,
                tipoEventoVisita,
                idFicha,
                progresoVisita);

        App.getLogger().logObject(GuideHelper.class, "Siguiente paso proceso de visita, paso " + currentStep);
    }

    @MainThread
    public void stopLocationListening() {
        if (editorKey != null && locationListening) {
            App.getLogger().logObject(GuideHelper.class, "Deteniendo la escucha de cambio de ubicación");
            locationListening = false;
            if (mapsRequest != null) {
                mapsRequest.cancel();
            }
            if (locationManager != null) {
                locationManager.stopListeningForLocation();
            }
        }
    }

    @MainThread
    public void stopCampaignMonitoring() {
        // Unlike the location variant, this does not check editorKey; only the flag guards it.
        if (campaignMonitoring) {
            App.getLogger().logObject(GuideHelper.class, "Deteniendo la escucha de campañas");
            campaignMonitoring = false;
            CampaignsService.stopMonitoring(App.getComponent(Context.class));
        }
    }

    public Sala findRoomByPlacemarkId(String id) {
        // Scans the cached rooms in map order and returns the first whose placemark_id equals id,
        // or null. id must be non-null, because equals is called on it.
        List<Sala> rooms = new ArrayList<>(App.getComponent(MuseumCache.class).getSalas(config.appId).values());
        for (Sala room : rooms) {
            if (id.equals(room.placemark_id)) {
                return room;
            }
        }
        return null;
    }

    public Obra findPlantByPlacemarkId(String id) {
        // Same linear scan as for rooms, over the works list the cache returns for this app id
        // with the flag true.
        List<Obra> works = new ArrayList<>(App.getComponent(MuseumCache.class).getObras(config.appId, true).values());
        for (Obra work : works) {
            if (id.equals(work.placemark_id)) {
                return work;
            }
        }
        return null;
    }

    public MeridianLocation getLocation() {
        // Falls back to the manager's last location while no update has been stored; returns null
        // when neither exists.
        if (lastLocation == null) {
            if (locationManager != null) {
                return locationManager.getLastLocation();
            }
        }
        return lastLocation;
    }
    public String getCurrentPlacemarkId() {
        return currentPlacemarkId;
    }

    public void setPlacemarkId(String placemarkId) {
        // Keeps the replaced id so finishStep can restore it.
        previousPlacemarkId = currentPlacemarkId;
        currentPlacemarkId = placemarkId;
    }

    public void selectSpeaker(int index) {
        setSpeaker(getSpeaker(index));
    }

    public void selectDiaryChat(int index, Configuration.AgendaType type, int date) {
        setDiaryChat(getDiaryChat(index, type, date));
    }

    /**
     * Index-based access copies the cache map's values into a list, so index, count and index-of
     * calls only agree while the cache keeps one iteration order. Out-of-range indexes throw.
     */
    public Speaker getSpeaker(int index) {
        // Uses getConfig, so this works even before a config is set; the room and work methods
        // read config directly and need it set.
        List<Speaker> speakers = new ArrayList<>(App.getComponent(MuseumCache.class).getSpeakers(getConfig().appId).values());
        return speakers.get(index);
    }

    public DiaryChat getDiaryChat(int index, Configuration.AgendaType type, int date) {
        List<DiaryChat> diary = new ArrayList<>(App.getComponent(MuseumCache.class).getAgenda(getConfig().appId, type, date).values());
        return diary.get(index);
    }

    public int getSpeakerCount() {
        return App.getComponent(MuseumCache.class).getSpeakers(getConfig().appId).size();
    }

    public int getDiaryChatCount(Configuration.AgendaType type, int date) {
        return App.getComponent(MuseumCache.class).getAgenda(getConfig().appId, type, date).size();
    }

    public int getSpeakerIndex() {
        // Returns -1 when the selected speaker's id is no longer a key; a speaker must be selected
        // first.
        List<String> speakers = new ArrayList<>(App.getComponent(MuseumCache.class).getSpeakers(getConfig().appId).keySet());
        return speakers.indexOf(speaker.id);
    }

    public int getDiaryChatIndex(Configuration.AgendaType type, int date) {
        List<String> diary = new ArrayList<>(App.getComponent(MuseumCache.class).getAgenda(getConfig().appId, type, date).keySet());
        return diary.indexOf(diaryChat.id);
    }

    public void selectVisit(int index, TipoVisita type) {
        setVisit(getVisit(index, type), type);
    }

    public Visita getVisit(int index, TipoVisita type) {
        // PERSONALIZADA reads the custom visits the cache gets or creates; any other type,
        // including UNKNOWN, reads the guided visits.
        if (type == TipoVisita.PERSONALIZADA) {
            List<Visita> visits = new ArrayList<>(App.getComponent(MuseumCache.class).getOrCreateVisitasPersonalizadas(config.appId).values());
            return visits.get(index);
        }
        List<Visita> visits = new ArrayList<>(App.getComponent(MuseumCache.class).getVisitasGuiadas(config.appId).values());
        return visits.get(index);
    }

    public void selectPlant(int index, TipoPlanta type, boolean hasFloorPlan) {
        setPlant(getPlant(index, type), type, hasFloorPlan);
    }

    public Obra getPlant(int index, TipoPlanta type) {
        // AZ and MASVISITADA read cached lists; the visit types read the selected visit's own
        // works, and ZONA reads the selected room's works, so those need a prior selection.
        // UNKNOWN yields null.
        if (type == TipoPlanta.AZ) {
            List<Obra> works = new ArrayList<>(App.getComponent(MuseumCache.class).getObras(config.appId, true).values());
            return works.get(index);
        } else if (type == TipoPlanta.MASVISITADA) {
            List<Obra> works = new ArrayList<>(App.getComponent(MuseumCache.class).getMasVisitadas(config.appId).values());
            return works.get(index);
        } else if (type == TipoPlanta.VISITA_ESTANDAR) {
            return standardVisit.plantas.get(index);
        } else if (type == TipoPlanta.VISITA_PERSONALIZADA) {
            return customVisit.plantas.get(index);
        } else if (type == TipoPlanta.ZONA) {
            return room.plantas.get(index);
        } else {
            return null;
        }
    }

    /**
     * Requires a started visit: currentStep must be a valid index, so -1 throws.
     */
    public Obra getCurrentPlant() {
        if (visitType == TipoVisita.ESTANDAR) return standardVisit.plantas.get(currentStep);
        return customVisit.plantas.get(currentStep);
    }

    public int getPlantCount(TipoPlanta type) {
        if (type == TipoPlanta.AZ) return App.getComponent(MuseumCache.class).getObras(config.appId, true).size();
        if (type == TipoPlanta.MASVISITADA) return App.getComponent(MuseumCache.class).getMasVisitadas(config.appId).size();
        if (type == TipoPlanta.VISITA_ESTANDAR) return standardVisit.plantas.size();
        if (type == TipoPlanta.VISITA_PERSONALIZADA) return customVisit.plantas.size();
        // Uses the selected room's works, so a room must be chosen first.
        if (type == TipoPlanta.ZONA) return room.plantas.size();
        // UNKNOWN
        return 0;
    }

    public int getVisitCount(TipoVisita type) {
        if (type == TipoVisita.PERSONALIZADA) {
            return App.getComponent(MuseumCache.class).getOrCreateVisitasPersonalizadas(config.appId).size();
        }
        return App.getComponent(MuseumCache.class).getVisitasGuiadas(config.appId).size();
    }

    public int getVisitIndex(TipoVisita type) {
        if (type == TipoVisita.PERSONALIZADA) {
            List<String> visits = new ArrayList<>(App.getComponent(MuseumCache.class).getOrCreateVisitasPersonalizadas(config.appId).keySet());
            // Returns -1 when the selected visit is not among the cache keys.
            return visits.indexOf(customVisit.id);
        }
        List<String> visits = new ArrayList<>(App.getComponent(MuseumCache.class).getVisitasGuiadas(config.appId).keySet());
        return visits.indexOf(standardVisit.id);
    }

    public int getPlantIndex(TipoPlanta type) {
        // Cached lists are searched by key; the visit and zone lists are scanned comparing work
        // ids with equals. Any miss or UNKNOWN type yields -1.
        if (type == TipoPlanta.AZ) {
            List<String> works = new ArrayList<>(App.getComponent(MuseumCache.class).getObras(config.appId, true).keySet());
            return works.indexOf(plant.id);
        } else if (type == TipoPlanta.MASVISITADA) {
            List<String> works = new ArrayList<>(App.getComponent(MuseumCache.class).getMasVisitadas(config.appId).keySet());
            return works.indexOf(mostVisitedPlant.id);
        } else if (type == TipoPlanta.VISITA_ESTANDAR) {
            int index = 0;
            for (Obra obra : standardVisit.plantas) {
                if (obra.id.equals(standardVisitPlant.id)) return index;
                index++;
            }
        } else if (type == TipoPlanta.VISITA_PERSONALIZADA) {
            int index = 0;
            for (Obra obra : customVisit.plantas) {
                if (obra.id.equals(customVisitPlant.id)) return index;
                index++;
            }
        } else if (type == TipoPlanta.ZONA) {
            int index = 0;
            List<Obra> roomPlants = room.plantas;

            for (Obra obra : roomPlants) {
                if (obra.id.equals(zonePlant.id)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    public void selectRoom(int index, boolean hasFloorPlan) {
        setRoom(getRoomAt(index), hasFloorPlan);
    }

    public Sala getRoomAt(int index) {
        List<Sala> rooms = new ArrayList<>(App.getComponent(MuseumCache.class).getSalas(config.appId).values());
        return rooms.get(index);
    }

    public boolean isVisiting() {
        return visiting;
    }

    @UiThread
    public void startVisit(int index, TipoVisita type) {
        visiting = true;
        // The step that was current is kept as previousStep, so finishStep can return to it.
        this.previousStep = this.currentStep;
        // index is the first step, normally 0; nextStep later increases it by one.
        this.currentStep = index;
        visitType = type;

        // 📊 Tracking: Inicio de la visita.
        AnalyticsEventInfo.TipoVisita tipoVisita;
        String idFicha;
        if (visitType == TipoVisita.ESTANDAR) {
            tipoVisita = AnalyticsEventInfo.TipoVisita.Guiada;
            idFicha = standardVisit.id;
            App.getLogger().logObject(GuideHelper.class, "Iniciando proceso de visita: " + standardVisit.id);
        } else {
            tipoVisita = AnalyticsEventInfo.TipoVisita.Personalizada;
            idFicha = customVisit.id;
            App.getLogger().logObject(GuideHelper.class, "Iniciando proceso de visita: " + customVisit.id);
        }
        App.getComponent(AnalyticsEventInfo.class).trackVisit(
                tipoVisita,
                AnalyticsEventInfo.TipoEventoVisita.Iniciada,
                idFicha,
                0);
    }

    /**
     * Complete means currentStep is the last index of the visit's works. Example: with 4 works,
     * currentStep 3 returns true.
     */
    public boolean isVisitComplete() {
        // 📊 Tracking: Visita completada.
        AnalyticsEventInfo.TipoVisita tipoVisita;
        String idFicha;
        boolean visitCompleted;
        if (visitType == TipoVisita.ESTANDAR) {
            tipoVisita = AnalyticsEventInfo.TipoVisita.Guiada;
            idFicha = standardVisit.id;
            visitCompleted = currentStep == standardVisit.plantas.size() - 1;
        } else {
            tipoVisita = AnalyticsEventInfo.TipoVisita.Personalizada;
            idFicha = customVisit.id;
            visitCompleted = currentStep == customVisit.plantas.size() - 1;
        }
        // The Progreso_100 event is sent on every call that finds the visit complete, so repeated
        // checks send repeated events.
        if (visitCompleted) {
            App.getComponent(AnalyticsEventInfo.class).trackVisit(
                    tipoVisita,
                    AnalyticsEventInfo.TipoEventoVisita.Progreso_100,
                    idFicha,
                    0);
        }
        return visitCompleted;
    }

    public BaseConfig getConfig() {
        // When no config is set, a new BaseConfig with a fixed app id is returned on each call; it
        // is not stored in the field.
        BaseConfig config = this.config;
        if (config == null) {
            config = new BaseConfig();
            config.appId = "MERIDIAN_APP_ID";
        }
        return config;
    }

    public void setAppId(String appId) {
        // A new object always differs from the current one, so setConfig runs its full reset and
        // map request path.
        BaseConfig config = new BaseConfig();
        config.appId = appId;
        setConfig(config);
    }


    public int getRoomCount() {
        return App.getComponent(MuseumCache.class).getSalas(config.appId).size();
    }

    public int getRoomIndex() {
        List<String> rooms = new ArrayList<>(App.getComponent(MuseumCache.class).getSalas(config.appId).keySet());
        // The room's getSalaId value is used as the cache key; a room must be selected first.
        return rooms.indexOf(room.getSalaId());
    }

    public void updateLocation(MeridianLocation location) {
        // Only real changes are stored and tracked, so repeated identical fixes produce no events.
        if (isLocationChanged(location, lastLocation)) {
            lastLocation = location;
            reportLocation(location);
        }
    }

    public final boolean isLocationChanged(MeridianLocation locationNew, MeridianLocation locationLast) {
        boolean changed = false;
        // A null new location is never a change. With no previous location any fix counts.
        // Otherwise a different map id, x or y counts. Example: last on map A at (10, 5), new on
        // map A at (10, 6) gives true; (10, 5) again gives false.
        if (locationNew != null) {
            if (locationLast == null) {
                changed = true;
            } else if (locationNew.getMapKey().getId() != locationLast.getMapKey().getId() ||
                    locationNew.getPoint().x != locationLast.getPoint().x ||
                    locationNew.getPoint().y != locationLast.getPoint().y) {
                changed = true;
            }
        }
        return changed;
    }

    public final void reportLocation(MeridianLocation location) {
        float mapLevel = 0.0f;
        String mapName = this.mapName;
        // The lookup runs only while the field holds the placeholder literal. The name and level
        // found are used just for this report, and the field keeps the placeholder, so the lookup
        // repeats each time. If no MapInfo is found, or a real name is already set, the level sent
        // is 0.
        if (mapName == "Unknown") {
            MuseumCache museumCache = App.getComponent(MuseumCache.class);
            MapInfo mapInfo = museumCache.findMapInfo(location.getMapKey().getId());
            if (mapInfo != null) {
                mapLevel = mapInfo.getLevel();
                mapName = mapInfo.getName();
            }
        }
        // Tracking errors are reported instead of thrown, so a failing analytics call does not
        // break location handling.
        try {
            App.getComponent(AnalyticsEventInfo.class).trackLocation(
                    location.getPoint().x,
                    location.getPoint().y,
                    mapName,
                    mapLevel);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    public void setMapNameAndLevel(String mapName, float mapLevel) {
        App.getLogger().logObject(GuideHelper.class, "Estableciendo nombre y nivel de mapa. Nombre: " + mapName + ". Nivel: " + mapLevel);
        this.mapName = mapName;
        // Null or empty names fall back to the placeholder, which turns the cache lookup in
        // reportLocation back on.
        if (mapName == null || mapName.isEmpty()) this.mapName = "Unknown";
    }

    // region Listeners ========================================================

    @Override public void onLocationUpdate(MeridianLocation location) {
        App.getLogger().logObject(GuideHelper.class, "Recibida actualización de ubicación tras petición");
        try {
            // Any exception from filtering or tracking is reported instead of propagating back
            // into the location manager.
            updateLocation(location);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    @Override public void onLocationError(Throwable throwable) {
        App.getLogger().logObject(GuideHelper.class, "Error obteniendo ubicación");
        CrashReporter.report(throwable);
    }

    // endregion

    public void setSpeaker(@Nullable Speaker speaker) {
        // Null clears the selection without tracking; a speaker is tracked as a Speaker ficha with
        // no label.
        this.speaker = speaker;
        if (this.speaker == null) {
            App.getLogger().logObject(GuideHelper.class, "Limpiando speaker para finalizar poi de speaker");
        } else {
            App.getComponent(AnalyticsEventInfo.class).trackFichaWithLabel(
                    AnalyticsEventInfo.TipoDeFicha.Speaker,
                    this.speaker.id,
                    null);
            App.getLogger().logObject(GuideHelper.class, "Estableciendo speaker para iniciar poi: " + speaker.id);
        }
    }

    public void setDiaryChat(@Nullable DiaryChat diaryChat) {
        // Null clears the selection; a chat is tracked as an AgendaCustom ficha with no label.
        this.diaryChat = diaryChat;
        if (this.diaryChat == null) {
            App.getLogger().logObject(GuideHelper.class, "Limpiando diaryChat");
        } else {
            // 📊 Tracking: Navegación a una ficha.
            AnalyticsEventInfo.TipoDeFicha tipoDeFicha = AnalyticsEventInfo.TipoDeFicha.AgendaCustom;
            App.getComponent(AnalyticsEventInfo.class).trackFichaWithLabel(
                    tipoDeFicha,
                    this.diaryChat.id,
                    null);
            App.getLogger().logObject(GuideHelper.class, "Estableciendo diaryChat: " + diaryChat.id);
        }
    }

    @Nullable
    public Sala getRoom() {
        return room;
    }

    public void setRoom(@Nullable Sala room, boolean hasFloorPlan) {
        this.room = room;
        if (this.room == null) {
            App.getLogger().logObject(GuideHelper.class, "Limpiando speaker para finalizar room de speaker");
        } else {
            App.getLogger().logObject(GuideHelper.class, "Estableciendo speaker para iniciar room: " + room.getSalaId());
            // 📊 Tracking: Navegación a una ficha.
            AnalyticsEventInfo.TipoDeFicha tipoDeFicha = hasFloorPlan ? AnalyticsEventInfo.TipoDeFicha.ZonaPlano : AnalyticsEventInfo.TipoDeFicha.Zona;
            App.getComponent(AnalyticsEventInfo.class).trackFicha(tipoDeFicha, room.getSalaId());
        }
    }

    public void setPlant(@Nullable Obra plant, TipoPlanta type, boolean hasFloorPlan) {
        // type decides which of the five selection fields receives the work and which ficha kind
        // is tracked. Only AZ uses hasFloorPlan, and UNKNOWN changes nothing.
        if (type == TipoPlanta.AZ) {
            this.plant = plant;
            if (this.plant == null) {
                App.getLogger().logObject(GuideHelper.class, "Limpiando planta");
            } else {
                // 📊 Tracking: Navegación a una ficha.
                AnalyticsEventInfo.TipoDeFicha tipoDeFicha = hasFloorPlan ? AnalyticsEventInfo.TipoDeFicha.PlantaPlano : AnalyticsEventInfo.TipoDeFicha.Planta;
                App.getComponent(AnalyticsEventInfo.class).trackFicha(tipoDeFicha, plant.id);
                App.getLogger().logObject(GuideHelper.class, "Estableciendo planta: " + plant.id);
            }
        } else if (type == TipoPlanta.MASVISITADA) {
            this.mostVisitedPlant = plant;
            if (this.mostVisitedPlant == null) {
                App.getLogger().logObject(GuideHelper.class, "Limpiando planta más visitada");
            } else {
                // 📊 Tracking: Navegación a una ficha.
                AnalyticsEventInfo.TipoDeFicha tipoDeFicha = AnalyticsEventInfo.TipoDeFicha.Planta;
                App.getComponent(AnalyticsEventInfo.class).trackFicha(tipoDeFicha, plant.id);
                App.getLogger().logObject(GuideHelper.class, "Estableciendo planta mas visitada: " + plant.id);
            }
        } else if (type == TipoPlanta.VISITA_ESTANDAR) {
            this.standardVisitPlant = plant;
            if (this.standardVisitPlant == null) {
                App.getLogger().logObject(GuideHelper.class, "Limpiando planta visita estándar");
            } else {
                // 📊 Tracking: Navegación a una ficha.
                AnalyticsEventInfo.TipoDeFicha tipoDeFicha = AnalyticsEventInfo.TipoDeFicha.PlantaVisita;
                App.getComponent(AnalyticsEventInfo.class).trackFicha(tipoDeFicha, plant.id);
                App.getLogger().logObject(GuideHelper.class, "Estableciendo planta visita estandar: " + plant.id);
            }
        } else if (type == TipoPlanta.VISITA_PERSONALIZADA) {
            this.customVisitPlant = plant;
            if (this.customVisitPlant == null) {
                App.getLogger().logObject(GuideHelper.class, "Limpiando planta visita personalizada");
            } else {
                // 📊 Tracking: Navegación a una ficha.
                AnalyticsEventInfo.TipoDeFicha tipoDeFicha = AnalyticsEventInfo.TipoDeFicha.PlantaPersonalizada;
                App.getComponent(AnalyticsEventInfo.class).trackFicha(tipoDeFicha, plant.id);
                App.getLogger().logObject(GuideHelper.class, "Estableciendo planta visita personalizada: " + plant.id);
            }
        } else if (type == TipoPlanta.ZONA) {
            this.zonePlant = plant;
            if (this.zonePlant == null) {
                App.getLogger().logObject(GuideHelper.class, "Limpiando planta zona");
            } else {
                // 📊 Tracking: Navegación a una ficha.
                AnalyticsEventInfo.TipoDeFicha tipoDeFicha = AnalyticsEventInfo.TipoDeFicha.PlantaZona;
                App.getComponent(AnalyticsEventInfo.class).trackFicha(tipoDeFicha, plant.id);
                App.getLogger().logObject(GuideHelper.class, "Estableciendo planta zona: " + plant.id);
            }
        }
    }

    public void setVisit(@Nullable Visita visita, TipoVisita type) {
        // PERSONALIZADA stores the custom visit; every other type, including UNKNOWN, stores the
        // standard visit.
        if (type == TipoVisita.PERSONALIZADA) {
            this.customVisit = visita;
            if (this.customVisit == null) {
                App.getLogger().logObject(GuideHelper.class, "Limpiando visita personalizada para finalizar room de speaker");
            } else {
                // 📊 Tracking: Navegación de ficha.
                App.getComponent(AnalyticsEventInfo.class).trackFicha(AnalyticsEventInfo.TipoDeFicha.VisitaPersonalizada, visita.id);
                App.getLogger().logObject(GuideHelper.class, "Estableciendo visita personalizada para iniciar room: " + customVisit.id);
            }
        } else {
            this.standardVisit = visita;
            if (this.standardVisit == null) {
                App.getLogger().logObject(GuideHelper.class, "Limpiando visita estándar para finalizar room de speaker");
            } else {
                // 📊 Tracking: Navegación de ficha.
                App.getComponent(AnalyticsEventInfo.class).trackFicha(AnalyticsEventInfo.TipoDeFicha.Visita, visita.id);
                App.getLogger().logObject(GuideHelper.class, "Estableciendo visita estándar para iniciar room: " + standardVisit.id);
            }
        }
    }

    /**
     * Which of the two selected visits the visit-step methods act on.
     */
    public enum TipoVisita {
        UNKNOWN, ESTANDAR, PERSONALIZADA,
    }

    /**
     * Which list of works the index, count and selection methods read from or store into.
     */
    public enum TipoPlanta {
        UNKNOWN, MASVISITADA, AZ, VISITA_ESTANDAR, VISITA_PERSONALIZADA, ZONA,
    }

    public void addListener(LoadingListener listener) {
        // Null is ignored. Duplicates are not filtered, so a listener added twice is notified
        // twice.
        if (listener == null) return;
        listeners.add(listener);
    }

    public void removeListener(LoadingListener listener) {
        if (listener == null) return;
        // List.remove drops only the first occurrence of a listener added more than once.
        listeners.remove(listener);
    }

    /**
     * Told once per map-info request, with failed true on error and false on success.
     */
    public interface LoadingListener {
        void onMapInfosRequestEnded(boolean failed);
    }

    // region Mapas ==========================================================================

    public final void requestMaps(EditorKey editorKey) {
        // The built request is kept so stopLocationListening can cancel it while it is pending.
        mapsRequest = new AllMapsInfoRequest.Builder().setAppKey(editorKey).setListener(this).setErrorListener(this).build().sendRequest();
    }

    @Override
    public void onResponse(List<MapInfo> mapInfos) {
        App.getLogger().logObject(GuideHelper.class, "Obtenida información de mapas del config, mapas: " + mapInfos.size());
        // Infos are saved under the app id current when the response arrives, and config must
        // still be set.
        App.getComponent(MuseumCache.class).saveMapInfos(config.appId, mapInfos);
        // Clearing the field before notifying lets a listener start a new request.
        mapsRequest = null;
        if (listeners != null) {
            for (LoadingListener listener : listeners) {
                listener.onMapInfosRequestEnded(false);
            }
        }
    }

    @Override
    public void onError(Throwable error) {
        App.getLogger().logObject(GuideHelper.class, "Error cargando información de mapas del config");
        CrashReporter.report(error);
        // The request is cleared, and listeners are notified with failed set so they can stop
        // waiting.
        mapsRequest = null;
        if (listeners != null) {
            for (LoadingListener listener : listeners) {
                listener.onMapInfosRequestEnded(true);
            }
        }
    }

    /**
     * The location library's prompts to enable WiFi, GPS or Bluetooth get no handling here.
     */
    @Override
    public void onEnableWiFiRequest() {
    }

    @Override
    public void onEnableGPSRequest() {
    }

    @Override
    public void onEnableBluetoothRequest() {
    }

    /**
     * Page completion needs no action; the full result is handled in onResponse.
     */
    @Override
    public void onComplete() {
    }

    // endregion
}
