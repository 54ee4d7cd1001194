/*
 * Lists the cached speakers of the configured app with pull-to-refresh and a search box that
 * filters them by name or description. Loads go through the museum cache, with this fragment as
 * handler provider and refresh indicator; the handler's message makes showCachedSpeakers rebuild
 * the list from the cache. Typing runs search, which may show every cached speaker or start a
 * background task whose results replace the list. The searching flag stops the text swaps done on
 * focus changes from starting a search. Tapping a speaker stores it in the guide helper and opens
 * the detail activity.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.content.Context;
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

import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import e.a.a.c.crash.CrashReporter;
import app.data.MuseumCache;
import app.ui.adapter.SpeakerAdapter;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.SpeakerDetailActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Speaker;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class SpeakersSwipeRefreshListFragment extends BaseListFragment implements HandlerProvider, RefreshIndicator
{
	private boolean destroyed;
	private SpeakerAdapter adapter;
	/**
	 * True only while the focus listener rewrites the search box, so search ignores the text
	 * change this causes.
	 */
	private boolean searching = false;
	private SearchSpeakersTask searchTask;
	/**
	 * Query of the last started task; it becomes null after an empty query, so the same text can
	 * be searched again.
	 */
	private String lastQuery = null;
	private TextWatcher textWatcher;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msgMessage)
		{
			if (!destroyed)
			{
				showCachedSpeakers();
			}
		}
	};

	public SpeakersSwipeRefreshListFragment()
	{
		App.getLogger().log(SpeakersSwipeRefreshListFragment.class, "SpeakersSwipeRefreshListFragment creado");
	}

	public static SpeakersSwipeRefreshListFragment newInstance()
	{
		SpeakersSwipeRefreshListFragment fragment = new SpeakersSwipeRefreshListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Handler getHandler()
	{
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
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

		// The search box is found from the window's root view rather than from this fragment's own
		// view.
		View rootView = getView().getRootView();

		EditText buscar = (EditText) rootView.findViewById(R.id.buscar_panel);

		buscar.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// ha obtenido el foco, borramos
					searching = true;
					((EditText) v).setText("");
					searching = false;
					// The soft keyboard is requested implicitly for the focused box.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);

					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
				else
				if (!hasFocus)
				{
					// ha perdido el foco
					searching = true;
					((EditText) v).setText(R.string.buscar);
					searching = false;
				}
			}
		});

		// The watcher of an earlier resume is taken off first, so each keystroke searches once
		buscar.removeTextChangedListener(textWatcher);
		buscar.addTextChangedListener(textWatcher = new TextWatcher()
		{

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				search(s.toString());
			}
		});

		// The adapter is created once per fragment instance; a failure is reported and leaves the
		// adapter null.
		if (adapter == null)
		{
			try
			{
				ArrayList<Speaker> items = new ArrayList<Speaker>();
				adapter = new SpeakerAdapter(getActivity(), 0, items, this);
				setListAdapter(adapter);
			}
			catch (Exception e)
			{
				CrashReporter.report(e);
			}
		}

		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				App.getLogger().log(SpeakersSwipeRefreshListFragment.class, "onRefresh recibido de SwipeRefreshLayout");
				refreshSpeakers(true);
			}
		});

		// carga inicial aplazada
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				App.getLogger().log(SpeakersSwipeRefreshListFragment.class, "Iniciando carga de obras populares");
				setRefreshing(true);
				refreshSpeakers(false);
			}
		}, 450);

	}

	private void showCachedSpeakers()
	{
		App.getLogger().log(SpeakersSwipeRefreshListFragment.class, "Refresco de obras para museo completado");

		SpeakerAdapter adapter = (SpeakerAdapter) getListAdapter();
		adapter.clear();

		// A null map leaves the list empty.
		if (App.getService(MuseumCache.class).getSpeakers(App.getService(GuideHelper.class).getConfig().appId) != null)
		{
			adapter.addAll(App.getService(MuseumCache.class).getSpeakers(App.getService(GuideHelper.class).getConfig().appId).values());
		}
		adapter.notifyDataSetChanged();
		setRefreshing(false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		Speaker speaker = (Speaker) getListAdapter().getItem(position);
		App.getService(GuideHelper.class).setSpeaker(speaker);

		startActivity(SpeakerDetailActivity.newIntent(getActivity(), false));
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}

	private void refreshSpeakers(boolean forceRefresh)
	{
		App.getLogger().log(SpeakersSwipeRefreshListFragment.class, "Iniciando refresco de obras populares");
		App.getService(MuseumCache.class).loadSpeakers(App.getService(GuideHelper.class).getConfig().appId, getActivity(), this,
				forceRefresh);

	}

	/**
	 * An empty query with a cached map shows every speaker and resets lastQuery. A query equal to
	 * the last one, ignoring case, starts no task.
	 */
	public void search(String query)
	{
		if (searching)
		{
			return;
		}

		if (query.equals("") && App.getService(MuseumCache.class).getSpeakers(App.getService(GuideHelper.class).getConfig().appId) != null)
		{
			// The values are copied into a new list in the map's iteration order.
			showSpeakers((List<Speaker>) new ArrayList(App.getService(MuseumCache.class).getSpeakers(App.getService(GuideHelper.class).getConfig().appId).values()));
			lastQuery = null;
			// A search still running would replace the whole list with its results
			if (searchTask != null) searchTask.cancel(true);
			return;
		}

		if (lastQuery != null && lastQuery.equalsIgnoreCase(query))
		{
			return;
		}
		App.getLogger().log(SpeakersSwipeRefreshListFragment.class, "Lanzando búsqueda: " + query);
		// Tasks run through AsyncTask's default serial executor, so a new query waits for any
		// running task and its results are shown last.
		searchTask = new SearchSpeakersTask();
		searchTask.execute(query);
		lastQuery = query;
	}

	private class SearchSpeakersTask extends AsyncTask<String, Integer, List<Speaker>>
	{

		public SearchSpeakersTask()
		{
			// Each new task installs a crash reporter as the process-wide default handler for
			// uncaught exceptions.
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(SearchSpeakersTask.class));
		}

		@Override
		protected List<Speaker> doInBackground(String... params)
		{
			Locale sessionLocale = App.getLocale();

			// The query and the searched fields are lower-cased with the app locale, so matching
			// ignores case; e.g. the query "Ab" matches the name "aBc".
			String query = params[0].toLowerCase(sessionLocale);
			List<Speaker> searchResult = new ArrayList<Speaker>();
			LinkedHashMap<String, Speaker> speakers = App.getService(MuseumCache.class).getSpeakers(App.getService(GuideHelper.class).getConfig().appId);
			// Before the speakers are loaded there is nothing to search
			if (speakers == null)
			{
				return searchResult;
			}
			// The values are copied so the loop works on a fixed snapshot of the map.
			List<Speaker> allSpeakers = new ArrayList<Speaker>(speakers.values());
			if (isCancelled())
			{
				return null;
			}
			int size = allSpeakers.size();
			// get info for each person
			for (int index = 0; index < size && !isCancelled(); index++)
			{
				Speaker objeto = allSpeakers.get(index);
				String name = objeto.nombre.toLowerCase(sessionLocale);
				if (name.contains(query)
						|| (objeto.descripcion != null && objeto.descripcion.toLowerCase(sessionLocale).contains(query)))
				{
					int sr_size = searchResult.size();
					boolean found = false;
					// A linear scan skips any speaker whose id is already in the results, so a
					// duplicate id appears only once; the cost grows with results times matches.
					for (int sr_index = 0; sr_index < sr_size && !found && !isCancelled(); sr_index++)
					{
						Speaker busqueda = searchResult.get(sr_index);
						found = busqueda.id.equals(objeto.id);
					}
					if (!found)
					{
						searchResult.add(objeto);
					}
				}

			}

			return searchResult;
		}

		@Override
		protected void onPostExecute(List<Speaker> result)
		{
			super.onPostExecute(result);
			if (result == null)
			{
				return;
			}
			showSpeakers(result);
		}
	}

	public void showSpeakers(List<Speaker> speakers)
	{
		// After onDestroy, a finished search changes nothing.
		if (destroyed)
		{
			return;
		}

		// pasar array adapter
		setRefreshing(true);
		adapter.clear();
		adapter.addAll(speakers);
		adapter.notifyDataSetChanged();
		setRefreshing(false);

	}

}
