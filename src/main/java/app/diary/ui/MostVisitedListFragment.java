/*
 * Shows the most visited works of the configured app as a swipe-refreshable list with a text
 * filter. Each resume wires the shared search field, creates the adapter once, and 450 ms later
 * asks MuseumCache to load the list. The call passes this fragment, which supplies the refresh
 * handler and the spinner. Any message delivered to that handler copies the cached map's values
 * into the adapter and stops the spinner. Typing runs a background SearchTask over the same cached
 * map, and an empty query restores the full list. Tapping a row stores the work in GuideHelper as
 * a most-visited plant and opens the detail activity.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.HandlerProvider;
import app.config.RefreshIndicator;
import e.a.a.c.crash.CrashReporter;
import app.data.MuseumCache;
import app.ui.adapter.PlantaAdapter;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.PlantasDetailActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class MostVisitedListFragment extends BaseListFragment implements HandlerProvider, RefreshIndicator {

    /**
     * Built in the constructor, so it binds to the looper of the constructing thread. Each
     * message, whatever its content, reloads the list unless onDestroy has already run.
     */
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler;
    private PlantaAdapter adapter;
    /**
     * Set in onDestroy and checked by the handler and by showResults, so late messages or search
     * results never touch the adapter once the fragment is destroyed.
     */
    private boolean destroyed;

    public MostVisitedListFragment() {
        super();

        refreshHandler = new Handler() {
            @Override public void handleMessage(Message msg) {
                if (!destroyed) {
                    reloadAdapter();
                }
            }
        };
        App.getLogger().logObject(MostVisitedListFragment.class, "SpeakersSwipeRefreshListFragment creado");
    }

    @Override public Handler getHandler() {
        return refreshHandler;
    }

    /**
     * Reads the adapter installed in the list rather than the field, and looks up the cache map
     * twice: once to test it for null, once to read it. A null map leaves the list empty. With a
     * map of three works, the adapter ends up with those three in the map's iteration order, and
     * the spinner started by onResume or a swipe is switched off.
     */
    private void reloadAdapter() {
        App.getLogger().logObject(MostVisitedListFragment.class, "Refresco de obras para museo completado");

        PlantaAdapter adapter = (PlantaAdapter)getListAdapter();
        adapter.clear();
        if(App.getComponent(MuseumCache.class).getMasVisitadas(App.getComponent(GuideHelper.class).getConfig().appId) != null) {
            adapter.addAll(App.getComponent(MuseumCache.class).getMasVisitadas(App.getComponent(GuideHelper.class).getConfig().appId).values());
        }
        adapter.notifyDataSetChanged();

        setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        // Raised before the superclass teardown, so a handler message or search result processed
        // afterwards is ignored.
        destroyed = true;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search field belongs to the activity's view tree, not this fragment's layout, so it
        // is found from the root view; getView must be non-null here.
        EditText buscar = (EditText) getView().getRootView().findViewById(R.id.buscar_panel);

        // On focus, the placeholder text is cleared and the keyboard shown; on blur the
        // placeholder is written back. suppressSearch wraps both setText calls, so the watcher
        // neither searches the placeholder nor treats the cleared field as an empty query.
        buscar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    suppressSearch = true;
                    ((EditText)v).setText("");
                    suppressSearch = false;
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                } else if(!hasFocus) {
                    suppressSearch = true;
                    ((EditText)v).setText(R.string.buscar);
                    suppressSearch = false;
                }
            }
        });

        // The watcher of an earlier resume is taken off first, so each keystroke searches once
        buscar.removeTextChangedListener(textWatcher);
        buscar.addTextChangedListener(textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                search(editable.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Created only once per fragment instance; later resumes keep the same adapter and its
        // current rows. It starts empty and is filled by reloadAdapter or showResults. A failure
        // is reported and swallowed, leaving the field null.
        if (adapter == null) {
            try {
                List<Obra> ficheros = new ArrayList<Obra>();
                adapter = new PlantaAdapter(getActivity(), 0, ficheros, this, null);
                setListAdapter(adapter);
            } catch (Exception e) {
                CrashReporter.report(e);
            }
        }

        // A swipe passes force=true to the cache, while the delayed load on resume passes false.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                App.getLogger().logObject(MostVisitedListFragment.class, "onRefresh recibido de SwipeRefreshLayout");
                refreshPopular(true);
            }
        });

        // Every resume schedules one such load on a new main-thread handler, and nothing cancels
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                App.getLogger().logObject(MostVisitedListFragment.class, "Iniciando carga de obras populares");
                setRefreshing(true);
                refreshPopular(false);
            }
        }, 450);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        super.onListItemClick(parent, view, position, id);

        // The position indexes the adapter's current rows, so while a filter is shown the tapped
        // work comes from the filtered list.
        Obra planta = (Obra) getListAdapter().getItem(position);
        App.getComponent(GuideHelper.class).setPlant(planta, GuideHelper.TipoPlanta.MASVISITADA, false);
        Intent intent = new Intent(getActivity(), PlantasDetailActivity.class);
        intent.putExtra("tipoPlanta", GuideHelper.TipoPlanta.MASVISITADA);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);

    }

    private void refreshPopular(boolean force) {
        App.getLogger().logObject(MostVisitedListFragment.class, "Iniciando refresco de obras populares");
        // The appId from the GuideHelper config selects whose list is loaded, and force is handed
        // through unchanged.
        App.getComponent(MuseumCache.class).loadMasVisitadas(App.getComponent(GuideHelper.class).getConfig().appId,getActivity(),  this, force);
    }

    private boolean suppressSearch = false;
    /**
     * Holds the last query handed to a SearchTask. It is cleared when the field is emptied, so
     * typing the same text again searches anew.
     */
    private String lastQuery = null;
    private TextWatcher textWatcher;
    private SearchTask searchTask;
    /**
     * Checks run in order: suppressed, empty with a loaded cache, repeated query, launch. An empty
     * query before the cache is loaded falls through and starts a task that returns an empty list.
     * Only the newest task is kept in searchTask.
     */
    public void search(String query) {
        if (suppressSearch) {
            return;
        }

        if (query.equals("") && App.getComponent(MuseumCache.class).getMasVisitadas(App.getComponent(GuideHelper.class).getConfig().appId) != null) {
            showResults(new ArrayList<Obra>(App.getComponent(MuseumCache.class).getMasVisitadas(App.getComponent(GuideHelper.class).getConfig().appId).values()));
            lastQuery = null;
            // A search still running would replace the whole list with its results
            if (searchTask != null) searchTask.cancel(true);
            return;
        }

        // The comparison ignores case, so "goya" after "Goya" launches nothing.
        if (lastQuery != null && lastQuery.equalsIgnoreCase(query)) {
            return;
        }

        App.getLogger().logObject(MostVisitedListFragment.class, "Lanzando búsqueda: " + query);
        searchTask = new SearchTask();
        searchTask.execute(query);
        lastQuery = query;
    }

    /**
     * Turns the spinner on and off within one main-thread call, so it always ends off. It fills
     * the field adapter, not the one read back from the list.
     */
    public void showResults(List<Obra> results) {
        if (destroyed) {
            return;
        }
        setRefreshing(true);

        adapter.clear();
        adapter.addAll(results);
        adapter.notifyDataSetChanged();

        setRefreshing(false);
    }

    private class SearchTask extends AsyncTask<String, Integer, List<Obra>> {

        public SearchTask() {
            // Every new task replaces the process-wide default uncaught exception handler.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(SearchTask.class));
        }

        /**
         * A work matches when its title, lower-cased in App.getLocale(), contains the lower-cased
         * query, or failing that its description does. For example, "Rio" becomes "rio" and
         * matches the title "Puente del Rio". A matching work whose id is already in the result is
         * skipped, by a linear scan. Cancellation is checked on every item.
         */
        @Override protected List<Obra> doInBackground(String... queries) {
            Locale locale = App.getLocale();
            String query = queries[0].toLowerCase(locale);
            List<Obra> result = new ArrayList<Obra>();
            LinkedHashMap<String, Obra> masVisitadas = App.getComponent(MuseumCache.class).getMasVisitadas(App.getComponent(GuideHelper.class).getConfig().appId);
            // Before the most visited works are loaded there is nothing to search
            if (masVisitadas == null) {
                return result;
            }
            // Copies the map's values into a list so they can be read by index.
            List<Obra> cache = new ArrayList<Obra>(masVisitadas.values());
            if (isCancelled()) {
                return null;
            }

            for (int i = 0, il = cache.size(); i < il && !isCancelled(); i++) {
                Obra fichero = cache.get(i);
                boolean add = false;

                if (fichero.titulo != null) {
                    add = fichero.titulo.toLowerCase(locale).contains(query);
                }

                if ((!add) && (fichero.descripcion != null)) {
                    add = fichero.descripcion.toLowerCase(locale).contains(query);
                }

                if (add) {
                    boolean found = false;
                    for (int j = 0, jl = result.size(); j < jl && !found && !isCancelled(); j++) {
                        found = result.get(j).id.equals(fichero.id);
                    }

                    if (!found) {
                        result.add(fichero);
                    }
                }
            }

            return result;
        }

        @Override protected void onPostExecute(List<Obra> param) {
            super.onPostExecute(param);
            // A null result means the task was cancelled before the scan began; the current list
            // is then left as it is.
            if (param == null) {
                return;
            }

            showResults(param);
        }
    }
}
