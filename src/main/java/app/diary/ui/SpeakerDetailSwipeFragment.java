/*
 * Shows one speaker's detail screen: name, HTML description, photo, a list of related obras and a
 * share button. The speaker comes in through the fragment arguments and is replaced by the cache's
 * copy each time updateViews runs. onResume fills the views once. Then, if the obras are not yet
 * marked loaded, it asks the museum cache to load the speaker's chats; otherwise it fills the list
 * at once. The cache answers through the handler, which calls updateViews. Tapping an obra stores
 * it in the guide helper and opens the plant detail activity.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.util.Strings;

import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import app.ui.spinner.SpinnerFragment;
import app.guide.util.HtmlTagHandler;
import app.guide.util.HtmlUtils;
import app.guide.util.ToastUtils;
import app.data.MuseumCache;
import app.ui.adapter.ObraAdapter;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.PlantasDetailActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Speaker;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.ArrayList;

public class SpeakerDetailSwipeFragment extends SpinnerFragment implements RefreshIndicator, HandlerProvider
{
	private static final String SPEAKERDATA_KEY = "speakerdata_param";
	private static final String FROMSALA_KEY = "fromsala_param";
	private boolean fromSala = false;
	private LinearLayout plantasBox;
	private LinearLayout obrasBox;
	private LinearLayout scrollBox;

	private Speaker speaker;
	private ObraAdapter adapter;
	private boolean destroyed;
	private ListView obrasList;
	/**
	 * False until the first onResume, so the slide transition is replayed only on later resumes.
	 */
	private boolean transitionPlayed;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			if (!destroyed)
			{
				updateViews();
			}
		}
	};

	public SpeakerDetailSwipeFragment()
	{
		App.getLogger().log(SpeakerDetailSwipeFragment.class, "SpeakerDetailSwipeFragment creado");
	}

	/**
	 * The speaker is serialized into the arguments so the fragment can be recreated from them.
	 * When fromSala is true the obras list is hidden.
	 */
	public static SpeakerDetailSwipeFragment newInstance(Speaker speaker, boolean fromSala)
	{
		SpeakerDetailSwipeFragment fragment = new SpeakerDetailSwipeFragment();
		Bundle args = new Bundle();
		args.putSerializable(SPEAKERDATA_KEY, speaker);
		args.putBoolean(FROMSALA_KEY, fromSala);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			speaker = (Speaker) (getArguments().getSerializable(SPEAKERDATA_KEY));
			fromSala = getArguments().getBoolean(FROMSALA_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layoutEventos = inflater.inflate(R.layout.fragment_speakersdetail, container, false);
		// The inflated speaker layout is handed to the superclass as its container.
		return super.onCreateView(inflater, (ViewGroup) layoutEventos, savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onResume()
	{
		super.onResume();

		View rootView = getView();

		final TextView mTitulo = (TextView) rootView.findViewById(R.id.speaker_titulo);
		final TextView mScrollTitulo = (TextView) rootView.findViewById(R.id.speaker_scroll_titulo);

		if (transitionPlayed)
		{
			getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		}
		transitionPlayed = true;

		// evitamos carga duplicada
		if (!mTitulo.getText().toString().isEmpty())
		{
			// A title that is already set means an earlier resume filled the views. Returning here
			// keeps them and skips the adapter and load below, while the transition above still
			// runs.
			return;
		}

		ImageButton mButtonGuide = (ImageButton) rootView.findViewById(R.id.speakers_button_guide);
		ImageView mImagen = (ImageView) rootView.findViewById(R.id.speaker_detail_avatar);
		TextView mDescripcion = (TextView) rootView.findViewById(R.id.speaker_description);
		TextView mScrollDescripcion = (TextView) rootView.findViewById(R.id.speaker_scroll_description);

		ImageView mShare = (ImageView) rootView.findViewById(R.id.share);
		obrasList = (ListView) rootView.findViewById(R.id.speaker_detail_obras);
		plantasBox = (LinearLayout) rootView.findViewById(R.id.plantas_box);
		obrasBox = (LinearLayout) rootView.findViewById(R.id.obras_box);
		scrollBox = (LinearLayout) rootView.findViewById(R.id.scroll_box);

		mTitulo.setText(speaker.nombre);
		mScrollTitulo.setText(speaker.nombre);

		// From Android N the compact HTML mode is used; older versions parse with no image getter
		// and the custom tag handler. In both branches a null description leaves the text view
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			if (speaker.descripcion != null)
			{
				mScrollDescripcion.setText(Html.fromHtml(App.getService(HtmlUtils.class).formatHtml(speaker.descripcion), Html.FROM_HTML_MODE_COMPACT));
			}
		}
		else
		{
			if (speaker.descripcion != null)
			{
				mScrollDescripcion.setText(Html.fromHtml(App.getService(HtmlUtils.class).formatHtml(speaker.descripcion), null, new HtmlTagHandler()));
			}
		}

		// Lets links inside the description respond to taps.
		mScrollDescripcion.setMovementMethod(LinkMovementMethod.getInstance());

		mShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareSpeaker();
			}
		});

		// A blank or whitespace-only photo URL skips the download and leaves the image view as
		// laid out.
		if (!Strings.isEmptyOrWhitespace(speaker.foto))
		{
			HttpRequest.setImageFromUrl(mImagen, speaker.foto, HttpRequest.CacheSizes.ORIGINAL);
		}

		if (fromSala)
		{
			obrasList.setVisibility(View.GONE);
		}

		// A new empty adapter is created each time the views are filled; updateViews fills it
		// later.
		adapter = new ObraAdapter(getActivity(), 0, new ArrayList<Obra>(0), this);
		obrasList.setAdapter(adapter);

		obrasList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Obra obra = adapter.getItem(position);
				// The obra is stored as an AZ plant, and the same type goes to the activity as the
				// tipoPlanta extra.
				App.getService(GuideHelper.class).setPlant(obra, GuideHelper.TipoPlanta.AZ, false);
				Intent intent = new Intent(getActivity(), PlantasDetailActivity.class);
				intent.putExtra("tipoPlanta", GuideHelper.TipoPlanta.AZ);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			}
		});

		// Unloaded obras trigger a load that is not forced, plus a spinner that updateViews turns
		// off when the handler fires; loaded ones fill the list right away.
		if (!(speaker.obrasloaded))
		{
			App.getService(MuseumCache.class).loadSpeakerChats(App.getService(GuideHelper.class).getConfig().appId, speaker.id, getActivity(), this, false);
			setRefreshing(true);
		}
		else
		{
			updateViews();
		}

		mButtonGuide.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The guide button closes the hosting activity.
				getActivity().finish();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}

	private void updateViews()
	{
		// Reloads the speaker from the cache by id, so obras fetched since the arguments were
		// written are seen. This requires the cache to hold the speaker, because the next line
		// reads its fields.
		speaker = App.getService(MuseumCache.class).getSpeaker(speaker.id, App.getService(GuideHelper.class).getConfig().appId);

		if (speaker.obrasloaded)
		{
			adapter.clear();
			adapter.addAll(speaker.obras);
			adapter.notifyDataSetChanged();
		}

		// With at least one obra, both boxes become visible and the scroll box is set to 100 dp
		// converted to pixels for the current display, e.g. 300 px at a density of 3.0.
		if (adapter.getCount() > 0)
		{
			plantasBox.setVisibility(View.VISIBLE);
			obrasBox.setVisibility(View.VISIBLE);
			int unidades = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f,
					getResources().getDisplayMetrics());
			scrollBox.getLayoutParams().height = unidades;
		}
		// Reached on both paths, so the spinner started in onResume stops here.
		setRefreshing(false);
	}

	@Override
	public Handler getHandler()
	{
		return handler;
	}

	private void shareSpeaker()
	{

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		// The wildcard type lets one send carry both the image stream and the text extra.
		shareIntent.setType("*/*");

		// Message Content
		String texto = speaker.nombre + " - " + getString(R.string.app_name);

		String foto = speaker.foto;
		String mPath = null;
		// With no photo, the share carries only the text.
		if (foto != null && !foto.isEmpty())
		{

			try
			{
				// Loads the bitmap at original size through the request helper and saves it to the
				// media store, whose returned URI string becomes the stream extra.
				Bitmap imageBitmap = HttpRequest.loadBitmap(foto, HttpRequest.CacheSizes.ORIGINAL);

				mPath = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
						imageBitmap, speaker.nombre, null);
				// Without the photo in the cache there is no image: mPath is null and Uri.parse throws here
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mPath));
			}
			catch (NullPointerException e)
			{

				// On failure a toast is shown and the method returns, so no chooser opens and
				// nothing is tracked.
				ToastUtils.show(getActivity(), getString(R.string.error_imagen_compartir));
				return;
			}
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, texto);
		// Lets the receiving app read the attached image URI.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivity(Intent.createChooser(shareIntent,
				getString(R.string.compartir_usando)));

		AnalyticsEventInfo analytics = App.getService(AnalyticsEventInfo.class);
		// The share is recorded with the speaker id after the chooser has started.
		analytics.trackShare(AnalyticsEventInfo.TipoCompartir.Planta, speaker.id);
	}

}
