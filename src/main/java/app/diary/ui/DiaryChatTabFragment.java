/*
 * Shows the agenda chats for one day and type in a swipe-refresh list, without search. onCreate
 * reads type and day from the arguments. The first onResume creates the adapter, registers the
 * swipe listener and schedules a delayed load through MuseumCache.loadAgenda, which receives this
 * fragment. Any message posted to the Handler from getHandler calls reloadAdapter, which refills
 * the list from the cache, unless onDestroy has set destroyed.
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
import app.ui.adapter.DiaryChatAdapter;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.DiaryChatDetailActivity;
import es.midetec.culturemapp.core.Configuration.AgendaType;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.DiaryChat;
import es.midetec.riabilbao.R;

import java.util.ArrayList;

public class DiaryChatTabFragment extends BaseListFragment implements
		HandlerProvider, RefreshIndicator {

	/**
	 * Created once, on the first resume; its being non-null is what stops later resumes from
	 * reloading.
	 */
	public DiaryChatAdapter adapter;
	public AgendaType chatType;
	public boolean destroyed;
	/**
	 * Day and type, together with the app id, select the agenda in MuseumCache.
	 */
	public int chatDay;
	
	public DiaryChatTabFragment() {
		App.getLogger().log(DiaryChatTabFragment.class, "DiaryChatTabSwipeRefreshListFragment creado");
	}

	/**
	 * Called to do initial creation of a fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get data from the parameter, if any is provided
		if (getArguments() != null) {
			chatType = (AgendaType)getArguments().getSerializable("chattype_param");
			chatDay = getArguments().getInt("chatday_param");
		}
	}   

	@Override
	public void onDestroy() {
		// Set before super.onDestroy so that a late handler message does not reload the list.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adapter == null) {
			adapter = new DiaryChatAdapter(getActivity(), 0,
					new ArrayList<DiaryChat>(), this, chatDay);
			setListAdapter(adapter);
			setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
							@Override
							public void onRefresh() {
								App.getLogger().log(DiaryChatTabFragment.class, "onRefresh recibido de SwipeRefreshLayout");
								refreshAgenda(true);
							}
					});
			// After 450 ms the indicator is shown and the agenda is loaded without forcing HTTP; a
			// swipe instead forces it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setRefreshing(true);
					refreshAgenda(false);
				}
			}, 450);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public final void refreshAgenda(boolean forceHttp) { 
		App.getLogger().log(DiaryChatTabFragment.class, "Iniciando refresco de salas");

		final MuseumCache mcache = App.getComponent(MuseumCache.class);
		final GuideHelper mhelper = App.getComponent(GuideHelper.class);
		
		// This fragment is passed as handler provider and refresh indicator; the list is filled
		// later, when the handler receives a message.
		mcache.loadAgenda(mhelper.getConfig().appId, getActivity(), this, chatDay, chatType, forceHttp);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		DiaryChat chat = (DiaryChat) getListAdapter().getItem(position);
		
		// The chosen chat goes through GuideHelper; the detail intent carries only type, day and
		// false.
		App.getComponent(GuideHelper.class).setDiaryChat(chat);

		// Launch detail activity
		Intent showChat = DiaryChatDetailActivity.createIntent(getActivity(), chatType, chatDay, false);
		startActivity(showChat);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);

	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!destroyed)
				reloadAdapter();
		}
	};

	@Override
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Clears the list and refills it from the cached agenda; a missing agenda leaves it empty,
	 * with no message shown, and the indicator is then hidden.
	 */
	public final void reloadAdapter() {
		App.getLogger().log(DiaryChatTabFragment.class, "Refresco de salas para museo completado");
		
		DiaryChatAdapter adapter = (DiaryChatAdapter) getListAdapter();
		adapter.clear();
		if (App.getComponent(MuseumCache.class).getAgenda(App.getComponent(GuideHelper.class).getConfig().appId, chatType, chatDay) != null) {
			adapter.addAll(App.getComponent(MuseumCache.class).getAgenda(App.getComponent(GuideHelper.class).getConfig().appId, chatType, chatDay).values());
		}
		adapter.notifyDataSetChanged();

		setRefreshing(false);
	}

}
