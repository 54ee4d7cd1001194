/*
 * Shows the information entries of the configured museum in a list, read from MuseumCache under
 * the appId of GuideHelper's config. The first onResume builds the adapter from the values of the
 * cached map. If the cache has no map yet, the list starts empty and a non-forced load starts 450
 * ms later with the spinner showing. A swipe starts a forced load. Loads are given this fragment,
 * whose getHandler exposes refreshHandler. A message on that handler refills the adapter from the
 * cache and hides the spinner, unless onDestroy has already run.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import e.a.a.c.crash.CrashReporter;
import app.data.MuseumCache;
import app.ui.adapter.InfoAdapter;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;

import java.util.ArrayList;

/**
 * Fragmento donde se lista la información del museo.
 */
public class InfoFragment extends BaseListFragment implements HandlerProvider, RefreshIndicator {

    /**
     * Set in onDestroy and read by refreshHandler, so a message that arrives after destruction
     * leaves the list alone.
     */
    public boolean destroyed;
    public InfoAdapter listAdapter;

    public InfoFragment() {
        App.getLogger().log(InfoFragment.class, "InfoFragment creado");
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean refresh = false;
        // The adapter is built only once per instance; later resumes keep its contents and only
        // register the swipe listener again.
        if (listAdapter == null) {
            try {
                ArrayList infos;
                if (App.getComponent(MuseumCache.class).getInfos(
                        App.getComponent(GuideHelper.class).getConfig().appId) != null) {
                    infos = new ArrayList<>(App.getComponent(MuseumCache.class).getInfos(
                            App.getComponent(GuideHelper.class).getConfig().appId).values());
                } else {
                    infos = new ArrayList<>();
                    refresh = true;
                }
                listAdapter = new InfoAdapter(getActivity(), 0, infos, this);
                setListAdapter(listAdapter);
            } catch (Exception ex) {
                // Any failure while reading the cache or building the adapter is reported and
                // leaves listAdapter null, so the next onResume tries again.
                CrashReporter.report(ex);
            }
        }

        // listener de refresco
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                App.getLogger().log(InfoFragment.class, "onRefresh recibido de SwipeRefreshLayout");
                // A swipe passes true, unlike the delayed first load, which passes false.
                requestInfos(true);
            }
        });

        // Si lo necesitamos refrescamos el listado, después de recuperar el
        // foco
        if (refresh) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    App.getLogger().log(InfoFragment.class, "Iniciando carga de obras populares");
                    setRefreshing(true);
                    requestInfos(false);
                }
            }, 450);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    public final void requestInfos(boolean forceRefresh) {
        App.getLogger().log(InfoFragment.class, "Iniciando refresco de obras populares");
        App.getComponent(MuseumCache.class).loadInfos(App.getComponent(GuideHelper.class).getConfig().appId, getActivity(),
            this, forceRefresh);
    }    

    /**
     * Clears the list and refills it with the cached map's values; when the cache holds no map the
     * list stays empty. The spinner is hidden either way.
     */
    public final void refreshAdapter() {
        App.getLogger().log(InfoFragment.class, "Refresco de obras para museo completado");
        InfoAdapter adapter = (InfoAdapter) getListAdapter();
        adapter.clear();
        if (App.getComponent(MuseumCache.class).getInfos(App.getComponent(GuideHelper.class).getConfig().appId) != null) {
            adapter.addAll(App.getComponent(MuseumCache.class).getInfos(
                    App.getComponent(GuideHelper.class).getConfig().appId).values());
        }
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    @SuppressLint("HandlerLeak")
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!destroyed) {
                refreshAdapter();
            }
        }
    };

    @Override
    public Handler getHandler() {
        return refreshHandler;
    }

}
