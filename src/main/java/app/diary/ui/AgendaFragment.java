/*
 * Shows the agenda chats for one day and agenda type in a swipe-refresh list, with a search box
 * that filters them by text. newInstance stores the type and day as arguments, and onCreate reads
 * them back. onResume wires the search box, creates the adapter on the first resume and schedules
 * a delayed load through MuseumCache.loadAgenda, which receives this fragment. Any message posted
 * to the Handler returned by getHandler makes reloadAdapter fill the list from the cache. Typing
 * goes through search, which either shows the whole cached agenda or runs a SearchTask whose
 * result reaches showChats; the destroyed flag stops list updates after onDestroy.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.content.Context;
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

import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import e.a.a.c.crash.CrashReporter;
import app.data.MuseumCache;
import app.guide.util.ToastUtils;
import app.ui.adapter.DiaryChatAdapter;
import com.google.android.gms.common.util.Strings;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.DiaryChatDetailActivity;
import es.midetec.culturemapp.core.Configuration.AgendaType;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.DiaryChat;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class AgendaFragment extends BaseListFragment implements HandlerProvider, RefreshIndicator {

	/**
	 * Raised around each programmatic setText in the focus listener, so the watcher's call to
	 * search returns at once and the placeholder text is never searched.
	 */
	public boolean ignoreTextChanges = false;
	/**
	 * Term of the last SearchTask launched, compared case-insensitively to skip repeats; reset to
	 * null on the empty-term path so the next non-empty term always searches.
	 */
	public String lastQuery = null;
	/**
	 * Kept so the next onResume can remove this same watcher before adding a new one.
	 */
	public TextWatcher textWatcher;
	public DiaryChatAdapter adapter;

    /**
     * chatDay and chatType come from the arguments and, together with the app id, select the
     * agenda in MuseumCache.
     */
    public int chatDay;
	/**
	 * Set in onDestroy; showChats and the handler check it so late results do not touch the list.
	 */
	public boolean destroyed;
	/**
	 * Most recent search, kept so that clearing the box can cancel it.
	 */
	public SearchTask searchTask;

	public AgendaType chatType;

	public AgendaFragment() {
		App.getLogger().log(AgendaFragment.class, "AgendaFragment creado");
	}

    /**
     * The day and type go in the arguments bundle under the keys onCreate reads, so they survive
     * when the system recreates the fragment.
     */
    public static AgendaFragment newInstance(int _day, AgendaType _chatType)
    {
        AgendaFragment fragment = new AgendaFragment();
        Bundle args = new Bundle();
			args.putSerializable("chattype_param", _chatType);
			args.putInt("chatday_param", _day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get data from the parameter, if any is provided
		if (getArguments() != null) {
			// Without arguments, chatType stays null and chatDay stays 0.
			chatType = (AgendaType)getArguments().getSerializable("chattype_param");
			chatDay = getArguments().getInt("chatday_param");
		}
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	
	@Override public void onResume() {
		super.onResume();

		// The search box is looked up from the root view, so it belongs to the hosting layout, not
		// to this fragment's own view.
		final View rootView = getView().getRootView();

		final EditText editText = (EditText) rootView.findViewById(R.id.buscar_panel);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Gaining focus clears the placeholder and shows the keyboard; losing focus puts
				// the R.string.buscar placeholder back.
				if (hasFocus)
				{
					ignoreTextChanges = true;
					((EditText) v).setText("");
					ignoreTextChanges = false;
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
				else if (!hasFocus)
				{
					ignoreTextChanges = true;
					((EditText) v).setText(R.string.buscar);
					ignoreTextChanges = false;
				}
			}
		});

		// The watcher of an earlier resume is taken off first, so each keystroke searches once
		editText.removeTextChangedListener(textWatcher);
		editText.addTextChangedListener(textWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
			
		});

		// A Custom agenda reloads on every resume; other types load only on the first resume, when
		// the adapter is created.
		boolean refresh = chatType == AgendaType.Custom;
		
		if (adapter == null) {
			adapter = new DiaryChatAdapter(getActivity(), 0,
					new ArrayList<DiaryChat>(), this, chatDay);
			setListAdapter(adapter);
			setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
							@Override
							public void onRefresh() {
								App.getLogger().log(DiaryChatTabFragment.class, "onRefresh recibido de SwipeRefreshLayout");
								// A swipe passes forceHttp true; the automatic load below passes
								// false.
								refreshAgenda(true);
							}
					});
			refresh = true;
		}
		
		if (refresh) {
			// After 450 ms the refresh indicator is shown and the agenda is requested;
			// reloadAdapter hides the indicator again.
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

	/**
	 * The cache gets the app id, the activity, this fragment, day, type and forceHttp; the list is
	 * filled later by reloadAdapter, through the handler.
	 */
	public final void refreshAgenda(boolean forceHttp) { 
		App.getLogger().log(DiaryChatTabFragment.class, "Iniciando refresco de salas");

		final MuseumCache mcache = App.getComponent(MuseumCache.class);
		final GuideHelper mhelper = App.getComponent(GuideHelper.class);

		mcache.loadAgenda(mhelper.getConfig().appId, getActivity(), this,
				chatDay, chatType, forceHttp);
	}
	
	public void search(String term) {
		// Set by the focus listener, so placeholder changes do not start searches.
		if (ignoreTextChanges) return;
		
		// Empty term: show the whole agenda without searching
		if (term.equals("") && App.getComponent(MuseumCache.class).getAgenda(App.getComponent(GuideHelper.class).getConfig().appId, chatType, chatDay) != null) {
			// This path is taken only when the cache already holds the agenda. With term "", no
			// agenda and lastQuery null, the code goes on to launch a SearchTask, which returns an
			// empty list.
			showChats(new ArrayList<>(App.getComponent(MuseumCache.class).getAgenda(App.getComponent(GuideHelper.class).getConfig().appId, chatType, chatDay).values()));
			lastQuery = null;
			// A search still running would replace the whole agenda with its results
			if (searchTask != null) searchTask.cancel(true);
			return;
		}

		// If the query has not changed, do nothing
		if (lastQuery != null && lastQuery.equalsIgnoreCase(term)) return;

		App.getLogger().log(AgendaFragment.class, "Lanzando búsqueda: " + term);
		// The task takes the current type and day when it is created, not when it runs.
		searchTask = new SearchTask(chatType, chatDay);
		searchTask.execute(term);
		lastQuery = term;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The item comes from the adapter as it is now, so after a search the position refers to
		// the filtered list.
		DiaryChat chat = (DiaryChat) getListAdapter().getItem(position);

		// The chosen chat is handed over through GuideHelper; the intent carries only type, day
		// and false.
		App.getComponent(GuideHelper.class).setDiaryChat(chat);

		// Launch detail activity
		Intent showChat = DiaryChatDetailActivity.createIntent(getActivity(), chatType, chatDay, false);
		startActivity(showChat);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
	}

	public void showChats(List<DiaryChat> chats) {
		if (destroyed)
			return;
		
		// The indicator is shown during the swap and then hidden.
		setRefreshing(true);
		
		adapter.clear();
		adapter.addAll(chats);
		adapter.notifyDataSetChanged();
		
		setRefreshing(false);
	}

	/**
	 * Filters the cached agenda on a background thread by a case-insensitive substring and hands
	 * the matches to showChats on the main thread.
	 */
	public class SearchTask extends AsyncTask<String, Integer, List<DiaryChat>> {

		public AgendaType chatType;
		public int chatDay;

		public SearchTask(AgendaType _type, int _day) {
			// Each new task installs a CrashReporter as the default handler for uncaught
			// exceptions on every thread of the process.
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(SearchTask.class));
			chatType = _type;
			chatDay = _day;
		}

		@Override
		public List<DiaryChat> doInBackground(String... terms) { 
			Locale locale = App.getLocale();
			// The query and every searched field are lowercased with the same app locale, so
			// matching ignores case.
			String query = terms[0].toLowerCase(locale);
			List<DiaryChat> result = new ArrayList<>();
			
			List<DiaryChat> chats;
			
			LinkedHashMap<String, DiaryChat> agenda = App.getComponent(MuseumCache.class).getAgenda(App.getComponent(GuideHelper.class).getConfig().appId, chatType, chatDay);
			// Before the agenda is loaded there is nothing to search
			if (agenda == null)
				return result;
			// Values are copied in the LinkedHashMap's iteration order, which is the order the
			// results keep.
			chats = new ArrayList<>(agenda.values());

			// null marks a cancelled search for onPostExecute.
			if (isCancelled()) {
				return null;
			}
			
			int numChats = chats.size();
			
			// Search terms in the title and description. Duplicates are not allowed.
			for (int i = 0; i < numChats && !isCancelled(); i++) {
				DiaryChat chat = chats.get(i);
				// A chat matches when nombre, descripcion or descripcion_corta contains the query;
				// the two descriptions are skipped when empty or whitespace, but nombre is always
				// checked. Example: "jazz" matches nombre "Jazz Night".
				if (chat.nombre.toLowerCase(locale).contains(query)
						|| (!Strings.isEmptyOrWhitespace(chat.descripcion) 
								&& chat.descripcion.toLowerCase(locale).contains(query)
						    )
						|| (!Strings.isEmptyOrWhitespace(chat.descripcion_corta) 
						    		&& chat.descripcion_corta.toLowerCase(locale).contains(query))
					) {
					// A linear scan by id keeps only the first of several chats that share an id.
					int resultSize = result.size();
					boolean isRepeated = false;
					for (int j = 0; j < resultSize && !isRepeated && !isCancelled(); j++)
						if (result.get(j).id.equals(chat.id))
							isRepeated = true;
					if (!isRepeated)
						result.add(chat);
				}
			}
			 
			// If the task is cancelled during the loop, this partial list is returned, but
			// AsyncTask then calls onCancelled instead of onPostExecute, so the list is not shown.
			return result;
		}

		@Override
		public void onPostExecute(final List<DiaryChat> result) {
			super.onPostExecute(result);
			
			// Only the early isCancelled check returns null.
			if (result == null)
				// Search was cancelled
				return;
			
			showChats(result);
		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment. Every
	 * message, whatever its content, triggers a reload unless the fragment is destroyed.
	 */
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
	 * Clears the list and refills it from the cache. If the cache has no agenda, the list stays
	 * empty and the toast is shown.
	 */
	public final void reloadAdapter() {
		App.getLogger().log(DiaryChatTabFragment.class, "Refresco de salas para museo completado");
		
		// This local variable hides the field; it is the adapter that onResume set.
		DiaryChatAdapter adapter = (DiaryChatAdapter) getListAdapter(); 
		adapter.clear();
		if (App.getComponent(MuseumCache.class).getAgenda(App.getComponent(GuideHelper.class).getConfig().appId, chatType, chatDay) != null) {
			adapter.addAll(App.getComponent(MuseumCache.class).getAgenda(App.getComponent(GuideHelper.class).getConfig().appId, chatType, chatDay).values());
		}

		if (adapter.getCount() == 0) {
			ToastUtils.show(getActivity(), getString(R.string.no_agenda_chats));
		}
		adapter.notifyDataSetChanged();
		
		// Ends the indicator that the delayed load or a swipe started.
		setRefreshing(false);
	}

}
