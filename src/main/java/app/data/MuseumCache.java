/*
 * Keeps museum content in memory per event ID and connects loading requests to their callers. Each
 * load method registers the caller's Handler in pendingHandlers under a fresh UUID. When the data
 * is already cached and no reload is forced, it runs a LoadTask; otherwise it hands an Intent
 * carrying that UUID and the event ID to AggregatedDataService. Service replies arrive through
 * deliverResponse, which lets processResponse parse the JSON body into the matching cache and then
 * messages the Handler with the command name. LoadTask replies go through deliverMessage. List
 * reloads install a new LinkedHashMap rather than refilling the old one, so a map obtained earlier
 * keeps its old contents.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.MapInfo;
import com.google.gson.JsonParseException;

import app.guide.util.GuideStorage;
import app.guide.util.HtmlUtils;

import app.config.HandlerProvider;
import e.a.a.c.session.SessionInfo;
import e.a.a.c.crash.CrashReporter;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.Configuration;
import es.midetec.culturemapp.core.domain.DiaryChat;
import es.midetec.culturemapp.core.domain.Info;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Sala;
import es.midetec.culturemapp.core.domain.Speaker;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.culturemapp.core.domain.Web;
import es.midetec.culturemapp.core.json.DiaryChatWrapper;
import es.midetec.culturemapp.core.json.GamePlacemarksWrapper;
import es.midetec.culturemapp.core.json.InfoWrapper;
import es.midetec.culturemapp.core.json.PlantaWrapper;
import es.midetec.culturemapp.core.json.SpeakerWrapper;
import es.midetec.culturemapp.core.json.VisitaWrapper;
import es.midetec.culturemapp.core.json.WebWrapper;
import es.midetec.culturemapp.core.json.ZonaWrapper;
import es.midetec.riabilbao.R;
import es.midetec.riabilbao.core.domain.GamePlacemarks;

import support.collection.LruMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * All caches are public fields. The only locking in this class is in deliverResponse and
 * deliverMessage, which synchronise on pendingHandlers. LoadTask replaces visitasPersonalizadas
 * from an AsyncTask worker thread.
 */
public final class MuseumCache {

    /**
     * Starts with a single permit. processResponse releases one permit in its finally block for
     * every non-empty body, whether parsing succeeds, fails or meets an unknown command. An empty
     * body releases none.
     */
    public Semaphore loadSemaphore = new Semaphore(1);

    /**
     * Maps each request UUID to the Handler that gets the completion message. An entry is removed
     * once its message is sent, so a request notifies at most once. A load call that has neither a
     * HandlerProvider nor a Context implementing one registers nothing, and its completion is then
     * dropped, because both deliver methods only act on a known key.
     */
    public Map<UUID, Handler> pendingHandlers = new LruMap<UUID, Handler>();


    /**
     * Event ID to speaker id to Speaker, in orden_General order, with pos counting from 1 in that
     * order.
     */
    public Map<String, LinkedHashMap<String, Speaker>> speakers = new LruMap<String, LinkedHashMap<String, Speaker>>();
    /**
     * Event ID to info id to Info, kept in the order the response listed them.
     */
    public Map<String, LinkedHashMap<String, Info>> infos = new LruMap<String, LinkedHashMap<String, Info>>();
    /**
     * Event ID to Sala, keyed by getSalaId() rather than a public id field, in orden_general
     * order.
     */
    public Map<String, LinkedHashMap<String, Sala>> salas = new LruMap<String, LinkedHashMap<String, Sala>>();
    /**
     * Event ID to agenda type to chat id to DiaryChat. processResponse only ever writes the
     * Airheads, Partners and Custom slots.
     */
    public Map<String, LinkedHashMap<Configuration.AgendaType, LinkedHashMap<String, DiaryChat>>> agendas = new LruMap<String, LinkedHashMap<Configuration.AgendaType, LinkedHashMap<String, DiaryChat>>>();
    /**
     * Holds the same Obra objects as obrasByTitle, from the same getObras response, under the same
     * ids, but in orden_general order.
     */
    public Map<String, LinkedHashMap<String, Obra>> obras = new LruMap<String, LinkedHashMap<String, Obra>>();
    /**
     * Filled only together with obras, in case-insensitive title order. The pos values still
     * reflect the orden_general order, because they are assigned before the title sort.
     */
    public Map<String, LinkedHashMap<String, Obra>> obrasByTitle = new LruMap<String, LinkedHashMap<String, Obra>>();
    /**
     * Event ID to Obra, sorted by orden_mas_visitados. These objects come from a separate
     * response, not from obras.
     */
    public Map<String, LinkedHashMap<String, Obra>> masVisitadas = new LruMap<String, LinkedHashMap<String, Obra>>();
    /**
     * Event ID to guided Visita, in response order. getVisita and loadObrasEnVisita look only
     * here, never in the personalised visits.
     */
    public Map<String, LinkedHashMap<String, Visita>> visitasGuiadas = new LruMap<String, LinkedHashMap<String, Visita>>();
    /**
     * A plain LinkedHashMap rather than an LruMap, so personalised visits are never evicted. It is
     * keyed by museum code, and the inner maps are keyed by the visit's titulo once
     * saveVisitaPersonalizada has run. LoadTask replaces the whole field with what GuideStorage
     * loads.
     */
    public Map<String, LinkedHashMap<String, Visita>> visitasPersonalizadas = new LinkedHashMap<String, LinkedHashMap<String, Visita>>();
    /**
     * Filled only through saveMapInfos; findMapInfo searches every list held here.
     */
    public Map<String, List<MapInfo>> mapInfos = new LruMap<String, List<MapInfo>>();
    /**
     * Filled only through savePlacemarks and read back by getPlacemarks.
     */
    public Map<String, List<Placemark>> placemarks = new LruMap<String, List<Placemark>>();
    /**
     * Event ID to reference to Web. A getWeb response replaces the whole map of its event, so at
     * most the latest reference stays cached per event.
     */
    public Map<String, LinkedHashMap<String, Web>> webs = new LruMap<String, LinkedHashMap<String, Web>>();
    /**
     * Holds a single GamePlacemarks per event, namely the first element of the last non-empty
     * response.
     */
    public Map<String, GamePlacemarks> gamePlacemarks = new LruMap<String, GamePlacemarks>();


    public MuseumCache() {
        App.getLogger().logObject(MuseumCache.class, "ServiceManager creado");
    }

    /**
     * Replaces any list already stored under key and keeps the given list object itself.
     */
    public void savePlacemarks(String key, List<Placemark> placemarks) {
        App.getLogger().logObject(MuseumCache.class, "Guardando información de mapas para museos");

        this.placemarks.put(key, placemarks);
    }

    /**
     * Returns null both for an unknown key and for a key mapped to null.
     */
    public List<MapInfo> getMapInfos(String eventID) {
        App.getLogger().logObject(MuseumCache.class, "Obteniendo información de mapas para museos");

        List<MapInfo> result = null;
        if (this.mapInfos.containsKey(eventID))
            result = this.mapInfos.get(eventID);

        return result;
    }

    public List<Placemark> getPlacemarks(String eventID) {
        App.getLogger().logObject(MuseumCache.class, "Obteniendo información de placemark para mapa");
        List<Placemark> result = null;
        if (this.placemarks.containsKey(eventID))
            result = this.placemarks.get(eventID);

        return result;
    }

    /**
     * Logs an error line on every miss, including when no game placemarks response has been
     * processed for the event.
     */
    public GamePlacemarks getGamePlacemarks(String eventID) {
        App.getLogger().logObject(MuseumCache.class, "Obteniendo islands. BaseConfig code: " + eventID);
        GamePlacemarks result = null;
        if (this.gamePlacemarks.containsKey(eventID))
            result = this.gamePlacemarks.get(eventID);

        if (result == null)
            App.getLogger().logObject(MuseumCache.class, "Error al obtener el islands por museo: " + eventID);

        return result;
    }


    /**
     * Returns null when no getInfo response has been processed for the event, and an empty map
     * when one was processed with no items. The map returned is the live cached one.
     */
    public LinkedHashMap<String, Info> getInfos(String eventID) {

        if (!this.infos.containsKey(eventID))
            return null;

        return this.infos.get(eventID);
    }

    /**
     * Same contract as getInfos, over the salas cache.
     */
    public LinkedHashMap<String, Sala> getSalas(String eventID) {
        if (!this.salas.containsKey(eventID))
            return null;

        return this.salas.get(eventID);
    }

    /**
     * Same contract as getInfos. loadSpeakers uses a non-null result here as its test for "already
     * cached".
     */
    public LinkedHashMap<String, Speaker> getSpeakers(String eventID) {
        if (!this.speakers.containsKey(eventID))
            return null;

        return this.speakers.get(eventID);
    }

    /**
     * Returns the live map for that agenda type, or null when the event or the type is not cached.
     * A day (offset > 0) gives a new map with the chats of that day only.
     */
    public LinkedHashMap<String, DiaryChat> getAgenda(String eventID, Configuration.AgendaType agendaType, int offset) {
        // Stays null when either the event or the normalised type slot is missing.
        LinkedHashMap<String, DiaryChat> result = null;
        // Every type other than Airheads and Partners is loaded as getAgenda_C and kept under Custom
        if (agendaType != Configuration.AgendaType.Airheads && agendaType != Configuration.AgendaType.Partners)
            agendaType = Configuration.AgendaType.Custom;
        if (this.agendas.containsKey(eventID))
            result = this.agendas.get(eventID).containsKey(agendaType) ? this.agendas.get(eventID).get(agendaType) : null;
        // Offsets of 0 or below return the full live map. For example, offset 2 builds a copy
        // holding only the chats whose getDiaNumber() is 2, in their stored order.
        if (result != null && offset > 0) {
            LinkedHashMap<String, DiaryChat> day = new LinkedHashMap<String, DiaryChat>();
            for (DiaryChat chat : result.values())
                if (chat.getDiaNumber() == offset)
                    day.put(chat.id, chat);
            result = day;
        }
        return result;
    }

    /**
     * Returns null until a getVisitasGuiadas response has been processed for the event.
     */
    public LinkedHashMap<String, Visita> getVisitasGuiadas(String eventID) {
        if (!this.visitasGuiadas.containsKey(eventID))
            return null;

        return this.visitasGuiadas.get(eventID);
    }

    /**
     * Never returns null. It stores a new empty map for an unknown event, so later puts into the
     * returned map land in the cache. Nothing is written to GuideStorage here.
     */
    public LinkedHashMap<String, Visita> getOrCreateVisitasPersonalizadas(String eventID) {

        if (!this.visitasPersonalizadas.containsKey(eventID)) {
            this.visitasPersonalizadas.put(eventID, new LinkedHashMap<String, Visita>());
        }

        return this.visitasPersonalizadas.get(eventID);
    }

    /**
     * Returns null until a getMasVisitadas response has been processed for the event.
     */
    public LinkedHashMap<String, Obra> getMasVisitadas(String eventID) {
        if (!this.masVisitadas.containsKey(eventID))
            return null;

        return this.masVisitadas.get(eventID);
    }

    /**
     * Presence is tested on obras only, which is always filled together with obrasByTitle.
     * orderDefault false returns the orden_general order and true returns the title order.
     */
    public LinkedHashMap<String, Obra> getObras(String eventID, boolean orderDefault) {
        if (!this.obras.containsKey(eventID))
            return null;

        return (!orderDefault) ? this.obras.get(eventID) : this.obrasByTitle.get(eventID);
    }

    /**
     * Every load method below follows the same sequence: register the Handler, then either answer
     * from the cache through a LoadTask or send an Intent to the service.
     */
    public void loadGamePlacemarks(String eventID, Context context, HandlerProvider handlerProvider, boolean forcereload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar placemarks para el museo: " + eventID);

        // A fresh UUID per call lets several loads run at once, each matched to its own Handler.
        UUID uuid = UUID.randomUUID();
        // An explicit HandlerProvider wins over a Context that happens to implement
        // HandlerProvider.
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        // On the cached path, doInBackground does nothing for this command and returns it.
        // onPostExecute then sends the command string to the Handler on the main thread, just as a
        // finished network load would.
        if (!forcereload && this.gamePlacemarks.containsKey(eventID)) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute("getGamePlacemarks");
        } else {
            // The Intent goes straight to the component's handleIntent rather than through
            // startService. The reply reaches the Handler only if its SessionInfo.requestId equals
            // this UUID, since deliverResponse looks up that key.
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction("getGamePlacemarks");
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);

            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    /**
     * Same sequence as loadGamePlacemarks. forcereload skips the cache test and always goes to the
     * service.
     */
    public void loadMasVisitadas(String eventID, Context context, HandlerProvider handlerProvider, boolean forcereload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar obras para el museo: " + eventID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        if (!forcereload && this.masVisitadas.containsKey(eventID)) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute("getMasVisitadas");
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction("getMasVisitadas");
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);

            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    /**
     * Same sequence, using the visitasGuiadas cache and the getVisitasGuiadas action.
     */
    public void loadVisitasGuiadas(String eventID, Context context, HandlerProvider handlerProvider, boolean forcereload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar obras para el museo: " + eventID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        if (!forcereload && this.visitasGuiadas.containsKey(eventID)) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute("getVisitasGuiadas");
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction("getVisitasGuiadas");
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);
            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    /**
     * Same sequence, using the infos cache. The action string is "getInfo", which matches GET_INFO
     * in processResponse.
     */
    public void loadInfos(String eventID, Context context, HandlerProvider handlerProvider, boolean forcereload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar obras para el museo: " + eventID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        if (!forcereload && this.infos.containsKey(eventID)) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute("getInfo");
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction("getInfo");
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);
            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    /**
     * Same sequence, using the obras cache and the getObras action.
     */
    public void loadObras(String eventID, Context context, HandlerProvider handlerProvider, boolean forcereload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar obras para el museo: " + eventID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        // Only obras is tested. obrasByTitle is filled from the same response, so both are present
        // or absent together.
        if (!forcereload && this.obras.containsKey(eventID)) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute("getObras");
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction("getObras");
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);

            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    /**
     * Same sequence, using the salas cache and the getSalas action.
     */
    public void loadSalas(String eventID, Context context, HandlerProvider handlerProvider, boolean forcereload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar obras para el museo: " + eventID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        if (!forcereload && this.salas.containsKey(eventID)) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute("getSalas");
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction("getSalas");
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);

            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    /**
     * Same sequence, with the action string used as it stands, without formatting.
     */
    public void loadSpeakers(String eventID, Context context, HandlerProvider handlerProvider, boolean forcereload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar speakers para el museo: " + eventID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        // The literal pattern "getSpeakers_%1$s" is never formatted. It equals GET_SPEAKERS, so
        // processResponse's equals test still matches the reply.
        String speakersTask = "getSpeakers_%1$s";
        // Because the stored maps are never null, a non-null getSpeakers result is the same test
        // as containsKey on the speakers cache.
        if (!forcereload && this.getSpeakers(eventID) != null) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute(speakersTask);
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction(speakersTask);
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);

            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    /**
     * Builds the action from the agenda type and uses the cache only when the requested day has at
     * least one chat.
     */
    public void loadAgenda(String eventID, Context context, HandlerProvider handlerProvider, int offset, Configuration.AgendaType agendaType, boolean forcereload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar agenda para el museo: " + eventID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        // Partners maps to B and Airheads to A. Every other type maps to C, which processResponse
        // stores under Custom.
        String code;
        switch (agendaType) {
            case Partners:
                code = "B";
                break;
            case Airheads:
                code = "A";
                break;
            default:
                code = "C";
                break;
        }

        // For example, Partners gives the action "getAgenda_B".
        String agendaTask = String.format("getAgenda_%1$s", code);
        // A cached type can still trigger a request. With offset 3 and no chat whose
        // getDiaNumber() is 3, getAgenda returns an empty map, so the service is asked again.
        if (!forcereload && this.getAgenda(eventID, agendaType, offset) != null && !this.getAgenda(eventID, agendaType, offset).isEmpty()) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute(agendaTask);
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction(agendaTask);
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);

            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    public void loadSpeakerChats(String eventID, String speakerID, Context context, HandlerProvider handlerProvider, boolean forceReload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar detalle de speaker: " + speakerID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        // The cache path is taken when the speaker is unknown or its obras are already loaded. A
        // request goes out only for a cached speaker without chats, or when forced.
        if (!forceReload && (this.getSpeaker(speakerID, eventID) == null || this.getSpeaker(speakerID, eventID).obrasloaded)) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute("getSpeakerChats");
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction("getSpeakerChats");
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);
            // The speaker ID travels separately from eventID. processResponse expects the reply's
            // cacheKey to hold both, separated by a comma.
            i.putExtra("speakerID", speakerID);

            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    public void loadObrasEnSala(String eventID, String salaID, Context context, HandlerProvider handlerProvider, boolean forceReload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar chatsloaded de obra: " + salaID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        // Mirrors loadSpeakerChats: an unknown sala or one whose plantasloaded is set uses the
        // cache path, and any other cached sala is requested.
        if (!forceReload && (this.getSala(salaID, eventID) == null || this.getSala(salaID, eventID).plantasloaded)) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute("getObrasEnSala");
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction("getObrasEnSala");
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);
            i.putExtra("salaID", salaID);
            // The cached Sala's getSalaId replaces the salaID extra. salas is keyed by getSalaId,
            // so for a sala found under salaID this normally yields the same value.
            if (this.getSala(salaID, eventID) != null)
                i.putExtra("salaID", this.getSala(salaID, eventID).getSalaId());

            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    public void loadObrasEnVisita(String eventID, String visitaID, Context context, HandlerProvider handlerProvider, boolean forceReload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar chatsloaded de obra: " + visitaID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        // Looks only in visitasGuiadas. An unknown visit, or one already marked plantasloaded,
        // takes the cache path.
        if (!forceReload && (this.getVisita(visitaID, eventID) == null || this.getVisita(visitaID, eventID).plantasloaded)) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute("getObrasEnVisita");
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction("getObrasEnVisita");
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);
            i.putExtra("visitaID", visitaID);
            if (this.getVisita(visitaID, eventID) != null)
                i.putExtra("visitaID", this.getVisita(visitaID, eventID).id);

            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    public void loadWeb(String eventID, String webID, Context context, HandlerProvider handlerProvider, boolean forceReload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar web: " + webID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        // The cache path needs this exact reference for the event. Any other reference for the
        // same event triggers a request.
        if (!forceReload && this.getWeb(webID, eventID) != null) {
            LoadTask loadTask = new LoadTask(uuid);
            loadTask.execute("getWeb");
        } else {
            Intent i = new Intent(context, AggregatedDataService.class);
            i.setAction("getWeb");
            i.putExtra("uuid", uuid);
            i.putExtra("eventID", eventID);
            // The web ID travels as "reference". processResponse reads it back from the second
            // part of the reply's cacheKey.
            i.putExtra("reference", webID);
            App.getComponent(AggregatedDataService.class).handleIntent(i);
        }
    }

    /**
     * Always reloads from GuideStorage on a worker thread and never calls the service, so
     * forcereload has no effect here.
     */
    public void loadVisitasPersonalizadas(String eventID, Context context, HandlerProvider handlerProvider, boolean forcereload) {
        App.getLogger().logObject(MuseumCache.class, "Tratando de cargar visitas guiadas personalizadas para el museo: " + eventID);

        UUID uuid = UUID.randomUUID();
        if (handlerProvider != null)
            this.pendingHandlers.put(uuid, handlerProvider.getHandler());
        else if (context instanceof HandlerProvider)
            this.pendingHandlers.put(uuid, ((HandlerProvider) context).getHandler());

        LoadTask loadTask = new LoadTask(uuid);
        // doInBackground switches on its first argument only.
        loadTask.execute("getTusVisitas", eventID);
    }

    /**
     * Stores the visit under its titulo, persists every museum's personalised visits, and returns
     * whether persisting succeeded.
     */
    public boolean saveVisitaPersonalizada(String museumCode, Visita visitaPersonalizada) {
        App.getLogger().logObject(MuseumCache.class, "Iniciando el guardado de una vista personalizada");
        // For a known museum whose visit is being renamed, the entry under the old id is dropped
        // first. For example, id "Ruta A" with titulo "Ruta B" removes "Ruta A" and then stores
        // the visit under "Ruta B".
        if (!this.visitasPersonalizadas.containsKey(museumCode))
            this.visitasPersonalizadas.put(museumCode, new LinkedHashMap<String, Visita>());
        else if (!visitaPersonalizada.titulo.equals(visitaPersonalizada.id))
            this.visitasPersonalizadas.get(museumCode).remove(visitaPersonalizada.id);

        // The id field of the passed object is changed to its titulo before persisting, and it
        // stays changed whatever saveGuides returns.
        visitaPersonalizada.id = visitaPersonalizada.titulo;
        this.visitasPersonalizadas.get(museumCode).put(visitaPersonalizada.id, visitaPersonalizada);
        // saveGuides receives the whole map, covering all museums, not only museumCode.
        boolean saved = GuideStorage.saveGuides(this.visitasPersonalizadas);
        if (!saved) {
            // On failure, only the entry under the new id is taken back out of memory.
            this.visitasPersonalizadas.get(museumCode).remove(visitaPersonalizada.id);
        }

        return saved;
    }

    /**
     * museumCode must already have a map here, because the inner map is dereferenced without a
     * check.
     */
    public boolean removeVisitaPersonalizada(String museumCode, Visita visitaPersonalizada) {
        App.getLogger().logObject(MuseumCache.class, "Iniciando el guardado de una vista personalizada");
        this.visitasPersonalizadas.get(museumCode).remove(visitaPersonalizada.id);

        boolean saved = GuideStorage.saveGuides(this.visitasPersonalizadas);
        if (!saved) {
            // On failure, the visit is put back. LinkedHashMap places a re-added key last, so the
            // visit moves to the end of the order.
            this.visitasPersonalizadas.get(museumCode).put(visitaPersonalizada.id, visitaPersonalizada);
        }

        return saved;
    }

    /**
     * Replaces any list already stored under key. findMapInfo then includes it in its scan.
     */
    public void saveMapInfos(String key, List<MapInfo> mapInfos) {
        App.getLogger().logObject(MuseumCache.class, "Guardando información de mapas para museos");
        this.mapInfos.put(key, mapInfos);
    }

    /**
     * Logs an error on every miss. getSpeakers(eventID) is not enough for the lookup; the
     * speaker's own id is needed as code.
     */
    public Speaker getSpeaker(String code, String eventID) {
        App.getLogger().logObject(MuseumCache.class, "Obteniendo speaker por id: " + code + ". BaseConfig code: " + eventID);
        Speaker result = null;
        if (this.speakers.containsKey(eventID))
            result = this.speakers.get(eventID).containsKey(code) ? this.speakers.get(eventID).get(code) : null;

        if (result == null)
            App.getLogger().logObject(MuseumCache.class, "Error al obtener el speaker por código: " + code);

        return result;
    }

    /**
     * orderDefault true looks in obras and false in obrasByTitle. Both hold the same objects under
     * the same ids, so once getObras has been processed either flag returns the same Obra.
     */
    public Obra getObra(String code, String eventID, boolean orderDefault) {
        App.getLogger().logObject(MuseumCache.class, "Obteniendo obra por código: " + code + ". BaseConfig code: " + eventID);
        Obra result = null;
        if (orderDefault) {
            if (this.obras.containsKey(eventID))
                result = this.obras.get(eventID).containsKey(code) ? this.obras.get(eventID).get(code) : null;
        } else {
            if (this.obrasByTitle.containsKey(eventID))
                result = this.obrasByTitle.get(eventID).containsKey(code) ? this.obrasByTitle.get(eventID).get(code) : null;
        }

        if (result == null)
            App.getLogger().logObject(MuseumCache.class, "Error al obtener el obra por código: " + code);

        return result;
    }

    /**
     * Searches guided visits only. Personalised visits in visitasPersonalizadas are not found
     * here.
     */
    public Visita getVisita(String code, String eventID) {
        App.getLogger().logObject(MuseumCache.class, "Obteniendo obra por código: " + code + ". BaseConfig code: " + eventID);
        Visita result = null;
        if (this.visitasGuiadas.containsKey(eventID))
            result = this.visitasGuiadas.get(eventID).containsKey(code) ? this.visitasGuiadas.get(eventID).get(code) : null;

        if (result == null)
            App.getLogger().logObject(MuseumCache.class, "Error al obtener el obra por código: " + code);

        return result;
    }

    /**
     * Finds only the reference stored by the most recent getWeb reply for the event.
     */
    public Web getWeb(String reference, String eventID) {
        App.getLogger().logObject(MuseumCache.class, "Obteniendo web por código: " + reference + ". BaseConfig code: " + eventID);
        Web result = null;
        if (this.webs.containsKey(eventID))
            result = this.webs.get(eventID).containsKey(reference) ? this.webs.get(eventID).get(reference) : null;

        if (result == null)
            App.getLogger().logObject(MuseumCache.class, "Error al obtener el web por código: " + reference);
        return result;
    }

    /**
     * code must be the getSalaId value, since that is the key processResponse uses for salas.
     */
    public Sala getSala(String code, String eventID) {
        App.getLogger().logObject(MuseumCache.class, "Obteniendo obra por código: " + code + ". BaseConfig code: " + eventID);
        Sala result = null;
        if (this.salas.containsKey(eventID))
            result = this.salas.get(eventID).containsKey(code) ? this.salas.get(eventID).get(code) : null;

        if (result == null)
            App.getLogger().logObject(MuseumCache.class, "Error al obtener el obra por código: " + code);

        return result;

    }

    /**
     * Scans every cached map list in the outer map's iteration order and returns the first MapInfo
     * whose key id equals mapIdentifier. A null identifier matches an id that is null, and null
     * comes back when nothing matches.
     */
    public MapInfo findMapInfo(String mapIdentifier) {

        for (Map.Entry<String, List<MapInfo>> mapInfos : this.mapInfos.entrySet()) {

            List<MapInfo> mapInfoList = mapInfos.getValue();
            for (MapInfo info : mapInfoList) {
                String id = info.getKey().getId();
                if (mapIdentifier == null ? id == null : mapIdentifier.equals(id))
                    return info;
            }
        }

        return null;
    }

    /**
     * Processes the payload and then notifies the Handler registered under requestId with the
     * command name. processResponse releases the load permit before the Handler runs.
     */
    public void deliverResponse(SessionInfo sessionInfo) {
        // The waiting handler is notified even when the response could not be processed
        processResponse(sessionInfo);
        // Processing has already finished when the lock is taken, so the Handler receiving the
        // command name sees the updated cache.
        synchronized (this.pendingHandlers) {
            if (this.pendingHandlers.containsKey(sessionInfo.requestId)) {
                Handler handler = this.pendingHandlers.get(sessionInfo.requestId);

                Message msg = new Message();
                msg.obj = sessionInfo.command;
                handler.sendMessage(msg);
                this.pendingHandlers.remove(sessionInfo.requestId);
            }
        }
    }

    /**
     * Used by LoadTask with the command its doInBackground returned. An identifier with no
     * registered Handler is ignored.
     */
    public void deliverMessage(UUID identifier, String message) {

        synchronized (this.pendingHandlers) {
            if (this.pendingHandlers.containsKey(identifier)) {
                Handler handler = this.pendingHandlers.get(identifier);

                Message msg = new Message();
                msg.obj = message;
                handler.sendMessage(msg);
                this.pendingHandlers.remove(identifier);
            }
        }
    }

    /**
     * Returns false for an empty body, an unknown command or any exception. The command is
     * compared with equals against the constants, except the agenda commands, which are matched by
     * prefix in the last branch.
     */
    public final boolean processResponse(SessionInfo sessionInfo) {
        boolean isCorrect = true;
        // An empty body is reported as a failure without touching any cache. The caller's Handler
        // is still notified by deliverResponse.
        if (!sessionInfo.body.equals("")) {
            try {
                // Only the first element is kept. An empty list leaves the event with no entry, so
                // getGamePlacemarks then returns null.
                if (sessionInfo.command.equals(GET_GAME_PLACEMARKS)) {
                    GamePlacemarksWrapper playGamesWrapper = GamePlacemarksWrapper.fromJSON(sessionInfo.body);
                    List<GamePlacemarks> gamePlacemarks = playGamesWrapper.data;

                    if (this.gamePlacemarks.containsKey(sessionInfo.cacheKey)) {
                        this.gamePlacemarks.remove(sessionInfo.cacheKey);
                    }
                    App.getLogger().logObject(MuseumCache.class, "Placemarks game obtenidas para el museo, " + sessionInfo.cacheKey + ": " + gamePlacemarks.size());

                    if (gamePlacemarks.size() > 0) {
                        this.gamePlacemarks.put(sessionInfo.cacheKey, gamePlacemarks.get(0));
                    }
                } else if (sessionInfo.command.equals(GET_VISITAS_GUIADAS)) {
                    VisitaWrapper visitaWrapper = VisitaWrapper.fromJSON(sessionInfo.body);
                    List<Visita> visitasGuiadas = visitaWrapper.data;
                    if (this.visitasGuiadas.containsKey(sessionInfo.cacheKey)) {
                        this.visitasGuiadas.remove(sessionInfo.cacheKey);
                    }
                    // ids are assumed unique. With ids a, b, a, the map holds a and then b, and
                    // the value under a is the third object with pos 3, because reinserting a key
                    // keeps its first position.
                    LinkedHashMap<String, Visita> visitasGuiadasLinked = new LinkedHashMap<String, Visita>();
                    int idx = 1;
                    for (Visita visitaEntry : visitasGuiadas) {
                        Visita visitasGuia = visitaEntry;
                        visitasGuia.pos = idx;
                        visitasGuiadasLinked.put(visitasGuia.id, visitaEntry);
                        idx++;
                    }
                    App.getLogger().logObject(MuseumCache.class, "Obras populares obtenidas para el museo, " + sessionInfo.cacheKey + ": " + visitasGuiadas.size());
                    this.visitasGuiadas.put(sessionInfo.cacheKey, visitasGuiadasLinked);
                } else if (sessionInfo.command.equals(GET_OBRAS)) {
                    // One list is sorted twice: first by orden_general to build obras, then by
                    // title to build obrasByTitle.
                    PlantaWrapper plantaWrapper = PlantaWrapper.fromJSON(sessionInfo.body);
                    List<Obra> obras = plantaWrapper.data;
                    // Both orderings are dropped together, keyed off obras alone.
                    if (this.obras.containsKey(sessionInfo.cacheKey)) {
                        this.obras.remove(sessionInfo.cacheKey);

                        this.obrasByTitle.remove(sessionInfo.cacheKey);
                    }

                    // Values that are not numbers, including null, for which Integer.parseInt
                    // throws NumberFormatException, count as 10000. Collections.sort is stable, so
                    // "3", "x", "1" becomes "1", "3", "x", and equal values keep their response
                    // order.
                    Collections.sort(obras, new Comparator<Obra>() {
                        @Override
                        public int compare(Obra lhs, Obra rhs) {
                            int lhsOrdenGeneral = 10000;
                            int rhsOrdenGeneral = 10000;
                            try {
                                lhsOrdenGeneral = Integer.parseInt(lhs.orden_general);
                            } catch (NumberFormatException e) {

                            }
                            try {
                                rhsOrdenGeneral = Integer.parseInt(rhs.orden_general);
                            } catch (NumberFormatException e) {

                            }
                            if (lhsOrdenGeneral < rhsOrdenGeneral)
                                return -1;
                            else if (lhsOrdenGeneral > rhsOrdenGeneral)
                                return 1;
                            else
                                return 0;
                        }
                    });
                    // pos follows the orden_general order and is not touched again by the title
                    // sort.
                    LinkedHashMap<String, Obra> obrasLinked = new LinkedHashMap<String, Obra>();
                    int idx = 1;
                    for (Obra obraEntry : obras) {
                        Obra obra = obraEntry;
                        obra.pos = idx;
                        obrasLinked.put(obra.id, obraEntry);
                        idx++;
                    }
                    // The stored map already holds its own entry order, so sorting the list again
                    // below does not reorder it.
                    this.obras.put(sessionInfo.cacheKey, obrasLinked);

                    App.getLogger().logObject(MuseumCache.class, "Obras populares obtenidas para el museo, " + sessionInfo.cacheKey + ": " + obras.size());
                    // Titles are compared case-insensitively after HtmlUtils.stripHtml. A null or
                    // empty title counts as "#", which sorts before letters, so "beta", "", "Alfa"
                    // become "", "Alfa", "beta".
                    Collections.sort(obras, new Comparator<Obra>() {
                        @Override
                        public int compare(Obra lhs, Obra rhs) {
                            String left = (lhs.titulo != null && !lhs.titulo.equals("")) ? HtmlUtils.stripHtml(lhs.titulo) : "#";
                            String right = (rhs.titulo != null && !rhs.titulo.equals("")) ? HtmlUtils.stripHtml(rhs.titulo) : "#";
                            return left.compareToIgnoreCase(right);
                        }
                    });

                    LinkedHashMap<String, Obra> obrasOrderByTitleLinked = new LinkedHashMap<String, Obra>();
                    for (Obra obra : obras) {
                        obrasOrderByTitleLinked.put(obra.id, obra);
                    }
                    App.getLogger().logObject(MuseumCache.class, "Obras populares obtenidas para el museo, " + sessionInfo.cacheKey + ": " + obras.size());

                    this.obrasByTitle.put(sessionInfo.cacheKey, obrasOrderByTitleLinked);
                } else if (sessionInfo.command.equals(GET_MAS_VISITADAS)) {
                    // Same shape as getObras, but with a single ordering by orden_mas_visitados,
                    // where values that are not numbers again count as 10000.
                    PlantaWrapper obraWrapper = PlantaWrapper.fromJSON(sessionInfo.body);
                    List<Obra> obras = obraWrapper.data;

                    if (this.masVisitadas.containsKey(sessionInfo.cacheKey)) {
                        this.masVisitadas.remove(sessionInfo.cacheKey);
                    }
                    Collections.sort(obras, new Comparator<Obra>() {
                        @Override
                        public int compare(Obra lhs, Obra rhs) {
                            int lhsOrdenMasVisitados = 10000;
                            int rhsOrdenMasVisitados = 10000;
                            try {
                                lhsOrdenMasVisitados = Integer.parseInt(lhs.orden_mas_visitados);
                            } catch (NumberFormatException e) {

                            }
                            try {
                                rhsOrdenMasVisitados = Integer.parseInt(rhs.orden_mas_visitados);
                            } catch (NumberFormatException e) {

                            }
                            if (lhsOrdenMasVisitados < rhsOrdenMasVisitados)
                                return -1;
                            else if (lhsOrdenMasVisitados > rhsOrdenMasVisitados)
                                return 1;
                            else
                                return 0;
                        }
                    });
                    LinkedHashMap<String, Obra> obrasLinked = new LinkedHashMap<String, Obra>();
                    int idx = 1;
                    for (Obra obraEntry : obras) {
                        Obra obra = obraEntry;
                        obra.pos = idx;
                        obrasLinked.put(obra.id, obraEntry);
                        idx++;
                    }
                    this.masVisitadas.put(sessionInfo.cacheKey, obrasLinked);
                    App.getLogger().logObject(MuseumCache.class, "Obras populares obtenidas para el museo, " + sessionInfo.cacheKey + ": " + obras.size());
                } else if (sessionInfo.command.equals(GET_INFO)) {
                    // Infos keep the response order, with pos counting from 1.
                    InfoWrapper infoWrapper = InfoWrapper.fromJSON(sessionInfo.body);
                    List<Info> infos = infoWrapper.data;

                    if (this.infos.containsKey(sessionInfo.cacheKey)) {
                        this.infos.remove(sessionInfo.cacheKey);
                    }

                    LinkedHashMap<String, Info> infosLinked = new LinkedHashMap<String, Info>();
                    int idx = 1;
                    for (Info infoEntry : infos) {
                        Info info = infoEntry;
                        info.pos = idx;
                        infosLinked.put(info.id, infoEntry);
                        idx++;
                    }
                    App.getLogger().logObject(MuseumCache.class, "Obras populares obtenidas para el museo, " + sessionInfo.cacheKey + ": " + infos.size());
                    this.infos.put(sessionInfo.cacheKey, infosLinked);
                } else if (sessionInfo.command.equals(GET_OBRAS_EN_SALA)) {
                    PlantaWrapper plantaWrapper = PlantaWrapper.fromJSON(sessionInfo.body);
                    List<Obra> obras = plantaWrapper.data;
                    // Detail responses are keyed as "eventID,itemID"
                    String keyBase = sessionInfo.cacheKey;
                    // The cache key must hold a comma. Without one, keys[1] throws
                    // ArrayIndexOutOfBoundsException, the generic catch below logs it, and the
                    // method returns false.
                    String[] keys = keyBase.split(",");
                    String eventID = keys[0];
                    String obraID = keys[1];
                    // The detail applies only once the event's salas are cached. Otherwise it is
                    // just logged and discarded.
                    if (!this.salas.containsKey(eventID)) {
                        App.getLogger().logObject(MuseumCache.class, "Detalle de obra obtenido sin haber recuperado las obras del museo: [BaseConfig: " + eventID + "] [Speaker: " + obraID + "]");
                    } else {
                        Sala sala = getSala(obraID, eventID);
                        if (sala == null) {
                            App.getLogger().logObject(MuseumCache.class, "Detalle de obra no encontrada en precarga de obras del museo: [BaseConfig: " + eventID + "] [Speaker: " + obraID + "]");
                        } else if (obras.size() == 0) {
                            App.getLogger().logObject(MuseumCache.class, "Error obteniendo chatsloaded de obra, resultado vacío: [BaseConfig: " + eventID + "] [Speaker: " + obraID + "]");
                        } else {
                            // Each returned work gets copySliderFrom the full Obra with the same
                            // id from obrasByTitle. fullObra is null when getObras has not been
                            // processed or the id is absent there.
                            for (Obra chat : obras) {
                                Obra fullObra = this.getObra(chat.id, eventID, false);
                                chat.copySliderFrom(fullObra);
                            }
                            // Updates the cached Sala object in place, so maps handed out earlier
                            // see the new works. An empty result leaves the sala untouched.
                            sala.setPlantas(obras);
                        }
                    }
                } else if (sessionInfo.command.equals(GET_OBRAS_EN_VISITA)) {
                    // Same shape as getObrasEnSala, using visitasGuiadas and without copying
                    // slider data.
                    PlantaWrapper plantaWrapper = PlantaWrapper.fromJSON(sessionInfo.body);
                    List<Obra> obras = plantaWrapper.data;
                    String keyBase = sessionInfo.cacheKey;
                    // Like the other detail replies, the cacheKey must hold "eventID,itemID";
                    // without a comma, keys[1] throws and the generic catch returns false.
                    String[] keys = keyBase.split(",");
                    String eventID = keys[0];
                    String obraID = keys[1];
                    if (!this.visitasGuiadas.containsKey(eventID)) {
                        App.getLogger().logObject(MuseumCache.class, "Detalle de obra obtenido sin haber recuperado las obras del museo: [BaseConfig: " + eventID + "] [Speaker: " + obraID + "]");
                    } else {
                        Visita visitasGuia = getVisita(obraID, eventID);
                        if (visitasGuia == null) {
                            App.getLogger().logObject(MuseumCache.class, "Detalle de obra no encontrada en precarga de obras del museo: [BaseConfig: " + eventID + "] [Speaker: " + obraID + "]");
                        } else if (obras.size() == 0) {
                            App.getLogger().logObject(MuseumCache.class, "Error obteniendo chatsloaded de obra, resultado vacío: [BaseConfig: " + eventID + "] [Speaker: " + obraID + "]");
                        } else {
                            visitasGuia.setPlantas(obras);
                        }
                    }
                } else if (sessionInfo.command.equals(GET_SALAS)) {
                    // Rooms are sorted by orden_general, with values that are not numbers counting
                    // as 10000, and keyed by getSalaId.
                    ZonaWrapper salaWrapper = ZonaWrapper.fromJSON(sessionInfo.body);
                    List<Sala> salas = salaWrapper.data;

                    if (this.salas.containsKey(sessionInfo.cacheKey)) {
                        this.salas.remove(sessionInfo.cacheKey);
                    }
                    Collections.sort(salas, new Comparator<Sala>() {
                        @Override
                        public int compare(Sala lhs, Sala rhs) {
                            int lhsOrdenGeneral = 10000;
                            int rhsOrdenGeneral = 10000;
                            try {
                                lhsOrdenGeneral = Integer.parseInt(lhs.orden_general);
                            } catch (NumberFormatException e) {

                            }
                            try {
                                rhsOrdenGeneral = Integer.parseInt(rhs.orden_general);
                            } catch (NumberFormatException e) {

                            }
                            if (lhsOrdenGeneral < rhsOrdenGeneral)
                                return -1;
                            else if (lhsOrdenGeneral > rhsOrdenGeneral)
                                return 1;
                            else
                                return 0;
                        }
                    });
                    LinkedHashMap<String, Sala> salasLinked = new LinkedHashMap<String, Sala>();
                    int idx = 1;
                    for (Sala salaEntry : salas) {
                        Sala sala = salaEntry;
                        sala.pos = idx;
                        salasLinked.put(sala.getSalaId(), salaEntry);
                        idx++;
                    }
                    App.getLogger().logObject(MuseumCache.class, "Visitas guiadas te proponemos obtenidas para el museo, " + sessionInfo.cacheKey + ": " + salas.size());
                    this.salas.put(sessionInfo.cacheKey, salasLinked);
                } else if (sessionInfo.command.equals(GET_WEB)) {

                    WebWrapper webWrapper = WebWrapper.fromJSON(sessionInfo.body);
                    List<Web> webs = webWrapper.data;
                    String keyBase = sessionInfo.cacheKey;
                    // The cacheKey holds "eventID,reference". Here the reference is the key, not
                    // any field of the Web.
                    String[] keys = keyBase.split(",");
                    String eventID = keys[0];
                    String reference = keys[1];
                    // The event's whole web map goes, so references cached by earlier replies for
                    // this event are lost.
                    if (this.webs.containsKey(eventID)) {
                        this.webs.remove(eventID);
                    }
                    LinkedHashMap<String, Web> webLinked = new LinkedHashMap<String, Web>();
                    // Every Web in the response is put under the same reference, so with several
                    // items only the last one remains.
                    for (Web web : webs) {
                        webLinked.put(reference, web);
                    }
                    App.getLogger().logObject(MuseumCache.class, "Webs obtenidas para el museo, " + eventID + " : " + webs.size());
                    this.webs.put(eventID, webLinked);
                } else if (sessionInfo.command.equals(GET_SPEAKERS)) {
                    // Sorted by orden_General, a field spelled differently from the other types'
                    // orden_general, with values that are not numbers counting as 10000.
                    SpeakerWrapper speakerWrapper = SpeakerWrapper.fromJSON(sessionInfo.body);
                    List<Speaker> speakers = speakerWrapper.data;
                    if (this.speakers.containsKey(sessionInfo.cacheKey)) {
                        this.speakers.remove(sessionInfo.cacheKey);
                    }
                    Collections.sort(speakers, new Comparator<Speaker>() {
                        @Override
                        public int compare(Speaker lhs, Speaker rhs) {
                            int lhsOrdenGeneral = 10000;
                            int rhsOrdenGeneral = 10000;
                            try {
                                lhsOrdenGeneral = Integer.parseInt(lhs.orden_General);
                            } catch (NumberFormatException e) {

                            }
                            try {
                                rhsOrdenGeneral = Integer.parseInt(rhs.orden_General);
                            } catch (NumberFormatException e) {

                            }
                            if (lhsOrdenGeneral < rhsOrdenGeneral)
                                return -1;
                            else if (lhsOrdenGeneral > rhsOrdenGeneral)
                                return 1;
                            else
                                return 0;
                        }
                    });
                    LinkedHashMap<String, Speaker> speakersLinked = new LinkedHashMap<String, Speaker>();
                    int idx = 1;
                    for (Speaker speakerEntry : speakers) {
                        Speaker speaker = speakerEntry;
                        speaker.pos = idx;
                        speakersLinked.put(speaker.id, speakerEntry);
                        idx++;
                    }
                    App.getLogger().logObject(MuseumCache.class, "Speakers obtenidos para el museo, " + sessionInfo.cacheKey + ": " + speakers.size());
                    this.speakers.put(sessionInfo.cacheKey, speakersLinked);
                } else if (sessionInfo.command.equals(GET_SPEAKER_CHATS)) {
                    // The cacheKey holds "eventID,speakerID". The works are attached to the cached
                    // Speaker object through setObras.
                    PlantaWrapper obraWrapper = PlantaWrapper.fromJSON(sessionInfo.body);
                    List<Obra> obras = obraWrapper.data;
                    String keyBase = sessionInfo.cacheKey;
                    String[] keys = keyBase.split(",");
                    String eventID = keys[0];
                    String speakerID = keys[1];
                    if (!this.speakers.containsKey(eventID)) {
                        App.getLogger().logObject(MuseumCache.class, "Detalle de speaker obtenido sin haber recuperado los speakers del museo: [BaseConfig: " + eventID + "] [Speaker: " + speakerID + "]");
                    } else {
                        Speaker speaker = getSpeaker(speakerID, eventID);
                        if (speaker == null) {
                            App.getLogger().logObject(MuseumCache.class, "Detalle de speaker no encontrado en precarga de speakers del museo: [BaseConfig: " + eventID + "] [Speaker: " + speakerID + "]");
                        } else if (obras.size() == 0) {
                            App.getLogger().logObject(MuseumCache.class, "Error obteniendo obrasloaded de speaker, resultado vacío: [BaseConfig: " + eventID + "] [Speaker: " + speakerID + "]");
                        } else {
                            speaker.setObras(obras);
                        }
                    }
                } else {
                    // Every agenda command starts with "getAgenda_"
                    String agendaCommand = String.format("getAgenda_%1$s", "");
                    // String.format with an empty argument gives "getAgenda_", which is exactly 10
                    // characters, so substring(0, 10) is the whole prefix. contains also matches
                    // "getAgenda_A", "getAgenda_B" and "getAgenda_C".
                    if (sessionInfo.command.contains(agendaCommand.substring(0, 10))) {
                        DiaryChatWrapper diaryChatWrapper = DiaryChatWrapper.fromJSON(sessionInfo.body);
                        List<DiaryChat> agendas = diaryChatWrapper.data;
                        App.getLogger().logObject(MuseumCache.class, "Loaded agendas");

                        // Null data becomes an empty list, so the type still gets an empty map and
                        // getAgenda returns an empty map rather than null.
                        if (agendas == null)
                            agendas = new ArrayList<DiaryChat>();

                        String keyBase = sessionInfo.cacheKey;
                        String[] keys = keyBase.split(",");
                        // Only the part before the first comma is used. A key without a comma
                        // yields the whole key here, with no exception.
                        String eventID = keys[0];

                        // The result is stored under the type of the command's letter: A Airheads,
                        // B Partners, C Custom (getAgenda reads the other types there too).
                        Configuration.AgendaType agendaType = sessionInfo.command.endsWith("A") ? Configuration.AgendaType.Airheads
                                : sessionInfo.command.endsWith("B") ? Configuration.AgendaType.Partners : Configuration.AgendaType.Custom;
                        if (agendas != null && this.agendas.containsKey(eventID) && this.agendas.get(eventID).containsKey(agendaType)) {
                            this.agendas.get(eventID).remove(agendaType);
                        }

                        // Chats are sorted by orden_general, with values that are not numbers
                        // counting as 10000. Stability keeps response order among equal values.
                        Collections.sort(agendas, new Comparator<DiaryChat>() {
                            @Override
                            public int compare(DiaryChat lhs, DiaryChat rhs) {
                                int lhsOrdenGeneral = 10000;
                                int rhsOrdenGeneral = 10000;
                                try {
                                    lhsOrdenGeneral = Integer.parseInt(lhs.orden_general);
                                } catch (NumberFormatException e) {

                                }
                                try {
                                    rhsOrdenGeneral = Integer.parseInt(rhs.orden_general);
                                } catch (NumberFormatException e) {

                                }
                                if (lhsOrdenGeneral < rhsOrdenGeneral)
                                    return -1;
                                else if (lhsOrdenGeneral > rhsOrdenGeneral)
                                    return 1;
                                else
                                    return 0;
                            }
                        });
                        LinkedHashMap<String, DiaryChat> agendaLinked = new LinkedHashMap<String, DiaryChat>();
                        int idx = 1;
                        for (DiaryChat agendaEntry : agendas) {
                            DiaryChat agenda = agendaEntry;
                            agenda.pos = idx;
                            agendaLinked.put(agenda.id, agendaEntry);
                            idx++;
                        }
                        App.getLogger().logObject(MuseumCache.class, "Chats obtenidas para el museo, " + sessionInfo.cacheKey + ": " + agendas.size());

                        // Creates the event's per-type map on the first agenda reply for that
                        // event.
                        if (!this.agendas.containsKey(eventID))
                            this.agendas.put(eventID, new LinkedHashMap<Configuration.AgendaType, LinkedHashMap<String, DiaryChat>>());
                        // The type's slot was removed above, so this put always installs the new
                        // map.
                        if (!this.agendas.get(eventID).containsKey(agendaType))
                            this.agendas.get(eventID).put(agendaType, agendaLinked);
                    } else {
                        // The cache is left unchanged, but the finally block still releases a
                        // semaphore permit.
                        App.getLogger().logObject(this, "Commando respuesta desconocido: " + sessionInfo.command);
                        isCorrect = false;
                    }
                }
            } catch (JsonParseException e) {
                // Parse failures happen before any remove in a branch, so the previously cached
                // map stays in place.
                App.getLogger().logObject(MuseumCache.class, "Error parseando JSON dominio: " + e.getMessage() + " - Command: " + sessionInfo.command);
                CrashReporter.report(e);
                isCorrect = false;
            } catch (NullPointerException e) {
                // For example, null wrapper data fails at iteration or at size(), after the old
                // entry has been removed, so the getter returns null until a later load succeeds.
                App.getLogger().logObject(MuseumCache.class, "Error parseando JSON dominio 2: " + e.getMessage() + " - Command: " + sessionInfo.command);
                e.printStackTrace();
                CrashReporter.report(e);
                isCorrect = false;
            } catch (Exception e) {
                App.getLogger().logObject(MuseumCache.class, "Error parseando JSON dominio 3: " + e.getMessage() + " - Command: " + sessionInfo.command);
                CrashReporter.report(e);
                isCorrect = false;
            } finally {
                // Runs on every path through the try, including the unknown-command branch.
                this.loadSemaphore.release();
            }
        } else {
            // No permit is released on this path, unlike every path through the try.
            App.getLogger().logObject(this, "Commando respuesta vacío");
            isCorrect = false;
        }

        return isCorrect;
    }

    /**
     * These constants must equal the action strings set by the load methods, because
     * processResponse matches them with equals.
     */
    private static final String GET_GAME_PLACEMARKS = "getGamePlacemarks";

    private static final String GET_SPEAKER_CHATS = "getSpeakerChats";

    /**
     * Kept unformatted, matching the literal action that loadSpeakers sends.
     */
    private static final String GET_SPEAKERS = "getSpeakers_%1$s";

    private static final String GET_SALAS = "getSalas";

    private static final String GET_OBRAS = "getObras";
    private static final String GET_MAS_VISITADAS = "getMasVisitadas";

    private static final String GET_INFO = "getInfo";

    private static final String GET_OBRAS_EN_SALA = "getObrasEnSala";

    private static final String GET_OBRAS_EN_VISITA = "getObrasEnVisita";

    private static final String GET_VISITAS_GUIADAS = "getVisitasGuiadas";

    /**
     * Used only by LoadTask. processResponse has no branch for it, so a service reply with this
     * command would count as unknown.
     */
    private static final String GET_TUS_VISITAS = "getTusVisitas";

    private static final String GET_WEB = "getWeb";

    /**
     * An inner class, so doInBackground reads and replaces the enclosing cache's fields directly.
     * Like any AsyncTask, each instance can be executed only once.
     */
    public class LoadTask extends AsyncTask<String, Integer, String> {

        public UUID requestId;

        public LoadTask(UUID requestId) {
            // Replaces the JVM-wide default uncaught-exception handler on every construction,
            // which affects all threads, not only this task's.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(LoadTask.class));
            this.requestId = requestId;
        }

        @Override
        public void onPostExecute(String message) {
            super.onPostExecute(message);
            deliverMessage(this.requestId, message);
        }

        @Override
        public String doInBackground(String... params) {
            String command = params[0];
            switch (command) {
                case GET_TUS_VISITAS:

                    // The loaded map replaces the field as a whole, so in-memory changes that
                    // saveGuides did not persist are discarded.
                    visitasPersonalizadas = GuideStorage.loadGuides();

                    // Keep only the works that are still known for the museum
                    for (Map.Entry<String, LinkedHashMap<String, Visita>> entryPersonalized : visitasPersonalizadas.entrySet()) {
                        String eventID = entryPersonalized.getKey();
                        for (Map.Entry<String, Visita> entryPersonalizedVisitas : entryPersonalized.getValue().entrySet()) {
                            List<Obra> plantas = new ArrayList<Obra>();
                            Visita visita = entryPersonalizedVisitas.getValue();
                            // getObra with false looks in obrasByTitle. If getObras has not been
                            // processed for this museum, every work in the visit is dropped.
                            for (Obra obra : visita.plantas) {
                                if (getObra(obra.id, eventID, false) == null) {
                                    continue;
                                }
                                plantas.add(obra);
                            }

                            // orden_general is compared here as text, not as a number, so "10"
                            // sorts before "9". When either value is null the pair counts as
                            // equal.
                            Collections.sort(plantas, new Comparator<Obra>() {
                                @Override
                                public int compare(Obra lhs, Obra rhs) {
                                    if ((lhs.orden_general != null) && (rhs.orden_general != null))
                                        return lhs.orden_general.compareToIgnoreCase(rhs.orden_general);
                                    else
                                        return 0;
                                }
                            });
                            // The visit is marked loaded even when every work was filtered out.
                            visita.plantasloaded = true;
                            visita.plantas = plantas;
                            // The total_minutos resource is formatted with the number of remaining
                            // works, for example 4. This needs App to provide a Context component.
                            visita.subtitulo = String.format(App.getComponent(Context.class).getString(R.string.total_minutos), plantas.size());
                        }
                    }
                    break;
                default:
                    break;
            }
            return command;
        }
    }
}
