/*
 * Shows the guided visits of the configured app in a pull-to-refresh list and opens a detail
 * screen for the one tapped. Loading goes through the museum cache service, which is handed this
 * fragment as handler provider and refresh indicator. When a message reaches the handler, the list
 * is rebuilt from the cache and the spinner stops. The first resume creates the adapter and
 * schedules a load that is not forced; a pull on the list forces one.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import app.data.MuseumCache;
import app.ui.adapter.VisitaGuiadaAdapter;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.VisitasGuiadasDetailActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.riabilbao.R;

import java.util.ArrayList;

public class GuidedVisitsListFragment extends BaseListFragment implements HandlerProvider, RefreshIndicator
{
	private VisitaGuiadaAdapter adapter;
	/**
	 * Set in onDestroy; the handler checks it so that a message arriving after destruction does
	 * not touch the list.
	 */
	private boolean destroyed;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			if (!destroyed)
			{
				showCachedVisits();
			}
		}
	};

	public GuidedVisitsListFragment()
	{
		App.getLogger().log(GuidedVisitsListFragment.class, "TeProponemosTabSwipeRefreshListFragment creado");
	}

	@Override
	public Handler getHandler()
	{
		return handler;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// True only on the resume that created the adapter, so later resumes keep the current rows
		// and start no automatic load.
		boolean populateList = false;

		if (adapter == null)
		{
			adapter = new VisitaGuiadaAdapter(getActivity(), 0, new ArrayList<Visita>(), this);
			setListAdapter(adapter);
			populateList = true;
		}

		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				App.getLogger().log(GuidedVisitsListFragment.class, "onRefresh recibido de SwipeRefreshLayout");
				refreshVisits(true);
			}
		});

		// carga inicial aplazada
		if (populateList)
		{
			// Waits 450 ms, then shows the spinner and starts the first load, which is not forced.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					setRefreshing(true);
					refreshVisits(false);
				}
			}, 450);
		}
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}

	private void refreshVisits(boolean forceRefresh)
	{
		App.getLogger().log(GuidedVisitsListFragment.class, "Iniciando refresco de salas");
		App.getService(MuseumCache.class).loadVisitasGuiadas(App.getService(GuideHelper.class).getConfig().appId, getActivity(), this, forceRefresh);
	}

	private void showCachedVisits()
	{
		App.getLogger().log(GuidedVisitsListFragment.class, "Refresco de salas para museo completado");

		VisitaGuiadaAdapter adapter = (VisitaGuiadaAdapter) getListAdapter();
		adapter.clear();

		// A null map means nothing is cached for this app id, and the list stays empty; otherwise
		// the visits appear in the map's own iteration order.
		if (App.getService(MuseumCache.class).getVisitasGuiadas(App.getService(GuideHelper.class).getConfig().appId) != null)
		{
			adapter.addAll(App.getService(MuseumCache.class).getVisitasGuiadas(App.getService(GuideHelper.class).getConfig().appId).values());
		}

		adapter.notifyDataSetChanged();
		setRefreshing(false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		Visita visita = (Visita) getListAdapter().getItem(position);
		// The chosen visit is stored in the guide helper service as a standard visit before the
		// detail activity starts.
		App.getService(GuideHelper.class).setVisit(visita, GuideHelper.TipoVisita.ESTANDAR);

		Intent intent = new Intent(getActivity(), VisitasGuiadasDetailActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
	}
}
