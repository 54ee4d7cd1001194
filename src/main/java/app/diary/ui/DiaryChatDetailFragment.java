/*
 * Shows one agenda chat: its hour, day, name and HTML description, plus a hall link that opens the
 * route screen. onCreate takes the chat from the arguments. onCreateView inflates the detail
 * layout and passes it to SpinnerFragment. onResume fills the views and attaches the listeners
 * only once, using an empty title as the sign that this has not happened yet. The close button and
 * the title both finish the hosting activity.
 */
package app.diary.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.util.Strings;

import app.guide.util.HtmlTagHandler;
import app.guide.util.HtmlUtils;
import app.ui.spinner.SpinnerFragment;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.GeneralComoLlegarActivity;
import es.midetec.culturemapp.core.domain.DiaryChat;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

public class DiaryChatDetailFragment extends SpinnerFragment {

	/**
	 * Set from the arguments in onCreate; onResume reads its fields.
	 */
	public DiaryChat chat;
	/**
	 * False on the first resume, so the slide transition is applied only on later resumes, such as
	 * returning from the route screen.
	 */
	public boolean animated;

	public DiaryChatDetailFragment() {
		App.getLogger().log(DiaryChatDetailFragment.class, "DiaryChatDetailSwipeFragment creado");
	}
	
	/**
	 * The chat is stored with putSerializable under the key onCreate reads; the fromspeaker flag
	 * is stored alongside it.
	 */
	public static DiaryChatDetailFragment newInstance(DiaryChat _chat, boolean _fromspeaker) {
		DiaryChatDetailFragment fragment = new DiaryChatDetailFragment();
		Bundle args = new Bundle();
			args.putSerializable("chatdata_param", _chat);
			args.putBoolean("fromspeaker_param", _fromspeaker);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Called to do initial creation of a fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get data from the parameter, if any is provided
		if (getArguments() != null) {
			chat = (DiaryChat) getArguments().getSerializable("chatdata_param");
		}
	}   

	/**
	 * Called to have the fragment instantiate its user interface view.
	 */
    @Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {

		ViewGroup parent = (ViewGroup) inflater.inflate(
				R.layout.fragment_diarychatdetail,
				container, false);

		// The inflated layout is passed to SpinnerFragment.onCreateView as its container, and
		// whatever that returns becomes this fragment's view.
		return super.onCreateView(inflater, parent, savedInstanceState);
	}

	/**
	 * Called when the Fragment is no longer in use.
	 */
	 @Override
	public void onDestroy() {
		 super.onDestroy();
	 }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        TextView title = (TextView) view.findViewById(R.id.diary_chat_detail_titulo);

        if (animated)
		    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down); 

        // Set after the check so the first resume runs no transition.
        animated = true;

        // Views already filled: do nothing
        if (!title.getText().toString().isEmpty())
            return;

		ImageButton close = (ImageButton) view.findViewById(R.id.salasdetail_button_close);

		TextView body = (TextView) view.findViewById(R.id.salasdetail_text_description);

        TextView hour = (TextView) view.findViewById(R.id.diary_chat_detail_hour);
        TextView name = (TextView) view.findViewById(R.id.diary_chat_detail_nombre);
        TextView hall = (TextView) view.findViewById(R.id.diary_chat_detail_indicaciones);

		hour.setText(chat.hora);
        // Example: if R.string.day is "Day" and dia_texto is "3", the title reads "Day 3".
        title.setText(getResources().getString(R.string.day) + " " + chat.dia_texto);
        name.setText(chat.nombre);

		// API 24 and newer parse with FROM_HTML_MODE_COMPACT; older versions use the legacy
		// parser, where HtmlTagHandler receives the tags the parser does not know. A null
		// description leaves the body as the layout set it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			if (chat.descripcion != null) {
				HtmlUtils htmlUtils = App.getComponent(HtmlUtils.class);
				body.setText(Html.fromHtml(htmlUtils.formatHtml(chat.descripcion),Html.FROM_HTML_MODE_COMPACT));
			}
		}
		else {
			if (chat.descripcion != null) {
				HtmlUtils htmlUtils = App.getComponent(HtmlUtils.class);
				body.setText(Html.fromHtml(htmlUtils.formatHtml(chat.descripcion), null, new HtmlTagHandler()));
			}
		}

		// Makes links in the parsed description respond to taps.
		body.setMovementMethod(LinkMovementMethod.getInstance());

		AnalyticsEventInfo.TipoQA selQatype = AnalyticsEventInfo.TipoQA.AgendaCustom;
		AnalyticsEventInfo.TipoSurvey selSurveyType = AnalyticsEventInfo.TipoSurvey.AgendaCustom;
		AnalyticsEventInfo.TipoCompartir selSharetype = AnalyticsEventInfo.TipoCompartir.AgendaCustom;
		AnalyticsEventInfo.TipoPdf selPdftype = AnalyticsEventInfo.TipoPdf.AgendaCustom;
		AnalyticsEventInfo.TipoRouting selRoutingtype = AnalyticsEventInfo.TipoRouting.AgendaCustom;
		
		// With no placemark the hall row is GONE; the listener below is still attached, but a GONE
		// view takes no taps.
		if (Strings.isEmptyOrWhitespace(chat.hall_placemark)) 
		{
			hall.setVisibility(View.GONE);
		} 
		hall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The route screen gets the chat's placemark, map id and title, fixed entrance
				// values and the type "ZONA".
				Intent intent = new Intent(getActivity(), GeneralComoLlegarActivity.class);
				intent.putExtra("paramto", chat.hall_placemark);
				intent.putExtra("paramtomap", chat.hall_map_id);
				intent.putExtra("entranceid", "5639445604728832_5707702298738688");
				intent.putExtra("entrancemap", "5639445604728832");
				intent.putExtra("paramtipo", "ZONA");
				intent.putExtra("wndtitle", chat.titulo);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			}
		});

		// Set click listeners
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

        // Set closing also when clicking on the header
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
	}

}
