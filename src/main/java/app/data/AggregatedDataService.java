/*
 * Turns incoming Android intents into background POST requests whose parameters depend on the
 * intent's action, and passes each finished response to the app's MuseumCache component.
 * handleIntent builds key/value entries (uuid, command, event id, language, an id and for some
 * actions one extra key) and starts a RequestTask with them. Each task is added to the shared
 * tasks list before it starts and removes itself in onPostExecute. All access to that list, except
 * the size check, synchronizes on the list itself, and cancelAllTasks cancels running tasks and
 * empties it.
 */
package app.data;

import android.content.Intent;
import android.os.AsyncTask;

import app.config.AppSettings;

import e.a.a.c.crash.CrashReporter;

import e.a.a.c.session.SessionInfo;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.util.HttpRequest;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance owns its own task list; RequestTask is an inner class so that its onPostExecute
 * can reach that list.
 */
public class AggregatedDataService {

    // Pending request tasks
    public List<RequestTask> tasks;

    public AggregatedDataService() {
        // Assigned once here; the list also serves as the lock object for every synchronized
        // block, so it must not be replaced.
        tasks = new ArrayList<>();
        App.getLogger().log(AggregatedDataService.class, "AggregatedDataService creado");
    }

    public boolean hasPendingTasks() {
        // Reads the size without taking the lock, so the answer is only a snapshot that a
        // finishing task may change right after.
        return tasks.size() > 0;
    }

    public void cancelAllTasks() {
        App.getLogger().log(this, "Limiando tareas pendientes");
        // Holding the lock while iterating keeps onPostExecute from removing a task while the loop
        // walks the list.
        synchronized (tasks) {
            for (RequestTask task : tasks) {
                // Only running tasks get cancel(true), which may interrupt the worker thread;
                // tasks in other states are just dropped from the list by the clear below.
                if(task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                }
            }
            // Cleared here because a cancelled AsyncTask gets onCancelled instead of
            // onPostExecute, so it would never remove itself.
            tasks.clear();
        }
    }

    /**
     * Every recognised action reads intent.getExtras() directly, so those branches need the intent
     * to carry an extras bundle.
     */
    public void handleIntent(final Intent intent) {
        App.getLogger().log(this, "Intent capturado");
        RequestTask task;
        // eventID is a fixed value that most branches send as the "eventID" parameter; the agenda
        // and speakers branches send the intent's own eventID extra instead.
        String uuid, action, eventID = "YOUR_EVENT_ID";
        // A null intent or a missing action leaves action null, which skips every branch and ends
        // at the null-action log.
        action = (intent != null && intent.getAction() != null) ? intent.getAction() : null;
        // The uuid extra is turned into text with toString, so non-string extras are accepted;
        // when the extra is absent the parameter value is null.
        uuid = (intent != null && intent.hasExtra("uuid")) ? intent.getExtras().get("uuid").toString() : null;

        // Branches are tested in order and the first match wins; exact-name actions are checked
        // first, then the prefix-style checks that use contains.
        if (action != null) {
            if (action.equals("getGamePlacemarks")) {
                String id = intent.getExtras().getString("eventID");
                task = new RequestTask();
                // The task joins the list before execute so that cancelAllTasks can already see it
                // before it starts running.
                synchronized (tasks) {
                    tasks.add(task);
                }
                // The entries reach doInBackground as varargs in this order; here "id" is the
                // intent's eventID extra on its own.
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", eventID),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id));
            } else if (action.equals("getObras")) {
                String id = intent.getExtras().getString("eventID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", eventID),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id));
            } else if (action.equals("getSalas")) {
                String id = intent.getExtras().getString("eventID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", eventID),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id));
            } else if (action.equals("getInfo")) {
                String id = intent.getExtras().getString("eventID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", eventID),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id));
            } else if (action.equals("getMasVisitadas")) {
                String id = intent.getExtras().getString("eventID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", eventID),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id));
            } else if (action.equals("getObrasEnSala")) {
                String id = intent.getExtras().getString("eventID");
                // salaID and salaIDKey both read the "salaID" extra: one goes out as its own
                // parameter, the other is joined to the event id, so eventID "7" and salaID "3"
                // give id "7,3". An absent extra is null, which string concatenation writes as
                // "null".
                String salaID = intent.getExtras().getString("salaID");
                String salaIDKey = intent.getExtras().getString("salaID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", eventID),
                        new AbstractMap.SimpleEntry<String, String>("salaID",salaIDKey),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id+","+salaID));
            } else if (action.equals("getVisitasGuiadas")) {
                String id = intent.getExtras().getString("eventID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", eventID),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id));
            } else if (action.equals("getObrasEnVisita")) {
                String id = intent.getExtras().getString("eventID");
                // Same pattern as the room branch: the "visitaID" extra is sent on its own and
                // also joined into id as eventID + "," + visitaID.
                String visitaID = intent.getExtras().getString("visitaID");
                String visitaIDKey = intent.getExtras().getString("visitaID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", eventID),
                        new AbstractMap.SimpleEntry<String, String>("visitaID",visitaIDKey),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id+","+visitaID));
            } else if (action.equals("getWeb")) {
                String id = intent.getExtras().getString("eventID");
                // The reference is sent on its own and joined into id, so eventID "7" and
                // reference "home" give "7,home".
                String reference = intent.getExtras().getString("reference");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", eventID),
                        new AbstractMap.SimpleEntry<String, String>("reference",reference),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id+","+reference));
            } else if (action.contains("getAgenda_%1$s".substring(0, 10))) {
                // The condition takes the first 10 characters of the template, "getAgenda_", so
                // any action containing that text, such as "getAgenda_es", lands here; the
                // intent's eventID extra fills both "eventID" and "id".
                String id = intent.getExtras().getString("eventID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", id),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id));
            }  else if (action.equals("getSpeakerChats")) {
                String id = intent.getExtras().getString("eventID");
                // speakerID is sent as its own parameter and also joined into id as eventID + ","
                // + speakerID.
                String speakerID = intent.getExtras().getString("speakerID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", eventID),
                        new AbstractMap.SimpleEntry<String, String>("speakerID",speakerID),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id+","+speakerID));
            } else if (action.contains("getSpeakers_%1$s".substring(0, 12))) {
                // The condition takes the first 12 characters of the template, "getSpeakers_", so
                // any action containing that text lands here, with the intent's eventID extra used
                // for both "eventID" and "id".
                String id = intent.getExtras().getString("eventID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", id),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id));
            } else if (action.contains("getAgenda_%1$s".substring(0, 10))) {
                String id = intent.getExtras().getString("eventID");
                task = new RequestTask();
                synchronized (tasks) {
                    tasks.add(task);
                }
                task.execute(new AbstractMap.SimpleEntry<String, String>("uuid", uuid),
                        new AbstractMap.SimpleEntry<String, String>("command", action),
                        new AbstractMap.SimpleEntry<String, String>("eventID", id),
                        new AbstractMap.SimpleEntry<String, String>("idioma", App.getComponent(AppSettings.class).getLanguage()),
                        new AbstractMap.SimpleEntry<String, String>("id", id));
            } else {
                // A non-null action that matches no branch is only logged; no task is created or
                // added to the list.
                App.getLogger().log(this, "Acción desconocida: " + action);
            }
        } else {
            App.getLogger().log(this, "Acción nula: " + action);
        }
    }

    // Sends the request parameters to the backend and delivers the response
    public class RequestTask extends AsyncTask<AbstractMap.SimpleEntry<String, String>, Integer, SessionInfo> {

        public RequestTask() {
            // Each construction replaces the process-wide default uncaught-exception handler with
            // a new CrashReporter tagged with this class.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(RequestTask.class));
        }

        @Override
        public SessionInfo doInBackground(AbstractMap.SimpleEntry<String, String>... parametros) {
            // Runs on a worker thread; the endpoint comes from the "backend.url" system property,
            // else a built-in default, and whatever postRequest returns becomes the argument of
            // onPostExecute.
            return HttpRequest.postRequest(System.getProperty("backend.url", "https://backend.example/"), parametros);
        }

        @Override
        public void onPostExecute(SessionInfo response) {
            super.onPostExecute(response);
            // onPostExecute runs on the main thread, so the cache receives the response there,
            // unchanged.
            App.getComponent(MuseumCache.class).deliverResponse(response);
            synchronized (tasks) {
                // Removal happens under the same lock that cancelAllTasks uses; if that method
                // already cleared the list, contains is false and nothing is removed.
                if(tasks.contains(this)) {
                    tasks.remove(this);
                }
            }
        }
    }
}
