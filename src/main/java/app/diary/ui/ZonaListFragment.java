/*
 * Lists the salas of the configured app from MuseumCache and opens a sala's detail on tap.
 * onResume creates the adapter once, maps swipe-to-refresh to a forced load and, 450 ms later,
 * starts a non-forced load with the spinner shown. A message to handler, which getHandler returns,
 * runs updateAdapter to refill the list from the cache. The destroyed flag stops handler from
 * touching the list after onDestroy.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.ZonasDeInteresDetailActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Sala;
import es.midetec.riabilbao.R;
import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import e.a.a.c.crash.CrashReporter;
import app.data.MuseumCache;
import app.ui.adapter.SalaAdapter;

import java.util.ArrayList;

public class ZonaListFragment extends BaseListFragment implements HandlerProvider, RefreshIndicator {

    public boolean destroyed;
    public SalaAdapter adapter;

    @Override
    public android.os.Handler getHandler() {
        return handler;
    }

    /**
     * Any message refills the list from the cache, unless the fragment is already destroyed.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed)
                return;

            updateAdapter();
        }
    };

    public ZonaListFragment() {
        App.getLogger().logObject(ZonaListFragment.class, "ZonasSwipeRefreshListFragment creado");
    }

    /**
     * force is passed straight to MuseumCache: swipe-to-refresh passes true, the delayed load
     * after resume passes false.
     */
    public final void loadSalas(boolean force) {
        App.getLogger().logObject(ZonaListFragment.class, "Iniciando refresco de obras populares");
        App.getComponent(MuseumCache.class).loadSalas(App.getComponent(GuideHelper.class).getConfig().appId, getActivity(), this, force);
    }


    /**
     * Clears the list first and refills it from the cached salas map only if the map exists, so a
     * missing map leaves the list empty. Items follow the order of the map's values, and the
     * spinner stops either way.
     */
    public final void updateAdapter() {
        App.getLogger().logObject(ZonaListFragment.class, "Refresco de obras para museo completado");

        ArrayAdapter adaptador = (SalaAdapter) getListAdapter();

        adaptador.clear();

        if (App.getComponent(MuseumCache.class).getSalas(App.getComponent(GuideHelper.class).getConfig().appId) != null){
            adaptador.addAll(App.getComponent(MuseumCache.class).getSalas(App.getComponent(GuideHelper.class).getConfig().appId).values());
        }
        adaptador.notifyDataSetChanged();

        setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        destroyed = true;

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Created only on the first resume, so later resumes keep the adapter and its items; if
        // creation fails, the failure is reported, adapter stays null and the next resume tries
        // again.
        if (adapter == null) {
            try {
                ArrayList<Sala> zonas = new ArrayList<Sala>();
                adapter = new SalaAdapter(getActivity(), 0, zonas, this);
                setListAdapter(adapter);
            } catch (Exception ex) {
                CrashReporter.report(ex);
            }
        }

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                App.getLogger().logObject(ZonaListFragment.class, "onRefresh recibido de SwipeRefreshLayout");
                loadSalas(true);
            }
        });

        // Runs 450 ms after every resume, showing the spinner and starting a non-forced load.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                App.getLogger().logObject(ZonaListFragment.class, "Iniciando carga de obras populares");
                setRefreshing(true);
                loadSalas(false);
            }
        }, 450);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Sala zona = (Sala)getListAdapter().getItem(position);
        // The detail activity is started with no extras, so the chosen sala reaches it only as
        // GuideHelper's current room.
        App.getComponent(GuideHelper.class).setRoom(zona, true);

        Intent intent = new Intent(getActivity(), ZonasDeInteresDetailActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }
}
