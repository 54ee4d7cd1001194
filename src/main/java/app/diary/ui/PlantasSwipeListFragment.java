/*
 * Shows the guide's works as an alphabetical list, with an A–Z sidebar and a search box. onResume
 * wires the views and creates the adapter once. About 450 ms later it asks MuseumCache to load the
 * works for the configured appId. Any message on handler then rebuilds the list and sidebar from
 * that cache through onObrasRefreshed. Typing calls search, which either shows the whole cache or
 * starts a SearchTask whose matches replace the list through showResults. The destroyed flag, set
 * in onDestroy, stops both paths from touching views afterwards.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import e.a.a.c.crash.CrashReporter;
import app.data.MuseumCache;
import app.ui.adapter.ObraAlphaAdapter;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.PlantasDetailActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class PlantasSwipeListFragment extends BaseListFragment implements HandlerProvider, RefreshIndicator {
	/**
	 * Any message, whatever its content, triggers a rebuild from the cache; once the fragment is
	 * destroyed, messages are dropped.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!destroyed) {
				onObrasRefreshed();
			}
		}
	};
	/**
	 * refreshObras passes this fragment to MuseumCache.loadObras, and this getter hands that
	 * caller the handler.
	 */
	@Override
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Holds only the most recent task: search overwrites it on each new query, and the empty-query
	 * branch cancels it.
	 */
	public SearchTask searchTask;
	public ObraAlphaAdapter adapter;
	public String lastQuery; // si la búsqueda es igual a la última siempre debe retornar mismo resultado.
	public boolean destroyed;
	public LinearLayout sidebar;
	public ListView listView;
	/**
	 * True only while the focus listener rewrites the box itself. setText fires afterTextChanged
	 * at once, and search returns early on this flag, so neither the placeholder nor the cleared
	 * text is searched.
	 */
	public boolean filtering;
	public TextWatcher textWatcher;
	
	public PlantasSwipeListFragment() {
		filtering = false;
		App.getLogger().log(PlantasSwipeListFragment.class, "PlantasSwipeRefreshListFragment creado");
	}
	
	/**
	 * Clears the adapter and the sidebar. If the cache holds works for the appId, it refills the
	 * adapter and adds one white label per adapter section. Label i scrolls to
	 * getPositionForSection(i): with sections A and B, the B label jumps to the first row the
	 * adapter puts under B. The sidebar stays hidden when the cache is null or has no sections,
	 * and the spinner always stops at the end.
	 */
	public final void onObrasRefreshed() {
		App.getLogger().log(PlantasSwipeListFragment.class, "Refresco de obras para museo completado");
		ObraAlphaAdapter adapter = (ObraAlphaAdapter)getListAdapter();
		adapter.clear();
		sidebar.setVisibility(View.GONE);
		sidebar.removeAllViews();
		if (App.getComponent(MuseumCache.class).getObras(App.getComponent(GuideHelper.class).getConfig().appId, true) != null) {
			adapter.addAll(App.getComponent(MuseumCache.class).getObras(App.getComponent(GuideHelper.class).getConfig().appId, true).values());
			String[] sections = (String[])adapter.getSections();
			int i = 0;
			for (String section : sections) {
				TextView titulo = new TextView(getContext());
				titulo.setText(section);
				titulo.setTextColor(Color.parseColor("#FFFFFF"));
				titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sidebar_text_size));
				// Copied to a final local because the listener captures it while i keeps changing.
				final int position = adapter.getPositionForSection(i);
				titulo.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						scrollToPosition(position);
						return true;
					}
				});
				sidebar.addView(titulo);
				sidebar.setVisibility(View.VISIBLE);
				i++;
			}
		}
		adapter.notifyDataSetChanged();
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
		// Views are looked up again on each resume; the sidebar and the search box come from the
		// activity's root view, not this fragment's layout.
		listView = getListView();
		listView.setFastScrollEnabled(true);
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		sidebar = (LinearLayout)getView().getRootView().findViewById(R.id.sidebar_az);
		// setup del campo de búsqueda
		final EditText buscar = (EditText)getView().getRootView().findViewById(R.id.buscar_panel);
		// Entering the box clears the placeholder and shows the keyboard; leaving it restores the
		// buscar string.
		buscar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (focused) {
					filtering = true;
					((EditText)view).setText("");
					filtering = false;
					final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				} else if (!focused) {
					filtering = true;
					((EditText)view).setText(R.string.buscar);
					filtering = false;
				}					
			}
		});
		// The watcher of an earlier resume is taken off first, so each keystroke searches once
		buscar.removeTextChangedListener(textWatcher);
		buscar.addTextChangedListener(textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable ed) {
				search(ed.toString());
			}
		});
		// Built once per fragment instance and kept across resumes; an exception here is reported
		// and leaves adapter null.
		if (adapter == null) {
			try {
				ArrayList<Obra> items = new ArrayList<Obra>();
				adapter = new ObraAlphaAdapter(getActivity(), 0, items, this);
				setListAdapter(adapter);
			} catch (Exception e) {
				CrashReporter.reportar(e);
			}
		}
		// A user swipe reloads with force true, while the delayed load below passes false.
		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				App.getLogger().log(PlantasSwipeListFragment.class, "onRefresh recibido de SwipeRefreshLayout");
				refreshObras(true);
			}
		});
		final Handler mHandler = new Handler();
		// Every resume schedules this load and shows the spinner; onObrasRefreshed turns the
		// spinner off.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				App.getLogger().log(PlantasSwipeListFragment.class, "Iniciando carga de obras populares");
				setRefreshing(true);
				refreshObras(false);
			}
		}, 450L);
	}
		
	public final void refreshObras(boolean force) {
		App.getLogger().log(PlantasSwipeListFragment.class, "Iniciando refresco de obras populares");
		App.getComponent(MuseumCache.class).loadObras(App.getComponent(GuideHelper.class).getConfig().appId, getActivity(), this, force);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Obra obra = (Obra)getListAdapter().getItem(position);
		App.getComponent(GuideHelper.class).setPlant(obra, GuideHelper.TipoPlanta.AZ, false);
		Intent intent = new Intent(getActivity(), PlantasDetailActivity.class);
		intent.putExtra("tipoPlanta", GuideHelper.TipoPlanta.AZ);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
	}
	
	/**
	 * Replaces the adapter contents with the given list. It is used both for the full cache on an
	 * empty query and for SearchTask results.
	 */
	public void showResults(List<Obra> obras) {
		if (destroyed) {
			return;
		}
		setRefreshing(true);
		adapter.clear();
		adapter.addAll(obras);
		adapter.notifyDataSetChanged();
		setRefreshing(false);
	}

	/**
	 * Matches on titulo or descripcion by case-insensitive substring and keeps one work per id.
	 */
	public class SearchTask extends AsyncTask<String, Integer, List<Obra>> {
		
		public SearchTask() {
			// Replaces the process-wide default uncaught exception handler each time a task is
			// constructed.
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(SearchTask.class));
		}
		
		@Override
		public List<Obra> doInBackground(String... params) {
			Locale locale = App.getLocale();
			// The query and the fields are lowercased with the same locale, so "Ros" matches the
			// title "La rosa".
			String buscar = params[0].toLowerCase(locale);
			List<Obra> resultados = new ArrayList<Obra>();
			LinkedHashMap<String, Obra> cache = App.getComponent(MuseumCache.class).getObras(App.getComponent(GuideHelper.class).getConfig().appId, true);
			// Before the works are loaded there is nothing to search
			if (cache == null) {
				return resultados;
			}
			// A null return marks cancellation, and onPostExecute skips it.
			List<Obra> obras = new ArrayList<Obra>(cache.values());
			if (isCancelled()) {
				return null;
			}
			for (int i = 0; !isCancelled() && i < obras.size(); i++) {
				Obra obra = obras.get(i);				
				if (!((obra.titulo != null && obra.titulo.toLowerCase(locale).contains(buscar))
					|| (obra.descripcion != null && obra.descripcion.toLowerCase(locale).contains(buscar)))) {
					continue;
				}
				// Linear scan by id over the results so far; for equal ids, the first in cache
				// order wins.
				boolean yaAnadida = false;
				for (int j = 0, jsize = resultados.size(); !isCancelled() && !yaAnadida && j < jsize; j++) {
					if (resultados.get(j).id.equals(obra.id)) {
						yaAnadida = true;
					}
				}
				if (!yaAnadida) {
					resultados.add(obra);					
				}
			}
			return resultados;
		}
		
		@Override
		public void onPostExecute(List<Obra> resultados) {
			super.onPostExecute(resultados);
			if (resultados == null) {
				return;
			}
			showResults(resultados);
		}		
	}
	
	/**
	 * An empty query with a loaded cache shows every work and clears lastQuery, so retyping the
	 * previous query searches again. Any other query starts a task unless it equals lastQuery
	 * ignoring case: after "Rosa", typing "rosa" starts nothing. An empty query before the cache
	 * loads takes the else branch, and its task returns an empty list.
	 */
	public void search(final String buscar) {
		if (filtering) {
			return;
		}
		if (buscar.equals("") && App.getComponent(MuseumCache.class).getObras(App.getComponent(GuideHelper.class).getConfig().appId, true) != null) {
			List<Obra> resultados = new ArrayList<Obra>(App.getComponent(MuseumCache.class).getObras(App.getComponent(GuideHelper.class).getConfig().appId, true).values());
			showResults(resultados);
			lastQuery = null;
			// A search still running would replace the whole list with its results
			if (searchTask != null) searchTask.cancel(true);
			return;
		} else if (lastQuery == null || !lastQuery.equalsIgnoreCase(buscar)) {
			App.getLogger().log(PlantasSwipeListFragment.class, "Lanzando búsqueda: "+buscar);
			searchTask = new SearchTask();
			searchTask.execute(buscar);
			lastQuery = buscar;
		}			
	}
	/**
	 * Posicionar la vista con respecto a la seccion seleccionada en el sidebar
	 */
	public final void scrollToPosition(int position) {
	    // setSelection brings the first row of the touched section into view.
	    System.out.println("Position: " + position);
	    listView.setSelection(position);	    
	}
}
