/*
 * Shows an agenda in one fragment container and swaps in an AgendaFragment for the chosen day and
 * agenda type. onCreate reads the agenda type from the intent and loads day 1, or day 0 with the
 * day toolbar hidden for custom agendas. For non-custom agendas, onResume wires the day buttons,
 * and their listeners replace the fragment and move the highlight. The selectedButton field is
 * shared by highlightDay and the listeners so that the previous button can be reset.
 */
package es.midetec.culturemapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.diary.ui.AgendaFragment;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.Configuration;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

public class AgendaActivity extends FragmentActivity {

	/**
	 * Button painted with the selected colours; null until the first non-custom onResume, then
	 * kept across resumes.
	 */
	private Button selectedButton;
	private Configuration.AgendaType agendaType;

	public AgendaActivity() {
		App.getLogger().log(AgendaActivity.class, "AgendaActivity creado");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airheads);

		// The launching intent must carry extras holding an AgendaType under this key, since
		// getExtras() returns null when there are none.
		agendaType = (Configuration.AgendaType) getIntent().getExtras().getSerializable("agendatype_param");

		View daysToolbar = findViewById(R.id.airheads_daystoolbar);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		AgendaFragment initialFragment = null;
		if (agendaType == Configuration.AgendaType.Custom) {
			// Custom agendas have no days, so the day selector is hidden
			daysToolbar.setVisibility(View.GONE);
			initialFragment = AgendaFragment.newInstance(0, agendaType);
		} else {
			initialFragment = AgendaFragment.newInstance(1, agendaType);
		}
		transaction.replace(R.id.airheads_fragment, initialFragment);
		transaction.commit();

		AnalyticsEventInfo analytics = App.getComponent(AnalyticsEventInfo.class);
		analytics.registerClass(AgendaActivity.class);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
    }
    
    @Override
    protected void onPause() { 
    	super.onPause();
    	App.getComponent(App.class).onPaused(false);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	App.getComponent(App.class).onResumed(false);

		ImageView imgView = (ImageView) findViewById(R.id.imgview_menu);
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (agendaType != Configuration.AgendaType.Custom) {

			Button firstDay = (Button) findViewById(R.id.airheadsagenda_firstday);
			Button secondDay = (Button) findViewById(R.id.airheadsagenda_secondday);
			Button thirdDay = (Button) findViewById(R.id.airheadsagenda_thirdday);
			Button fourthDay = (Button) findViewById(R.id.airheadsagenda_fourthday);
			Button fifthDay = (Button) findViewById(R.id.airheadsagenda_fifthday);

			// Only the first two days are visible; days three to five still get listeners below
			// but stay hidden.
			thirdDay.setVisibility(View.GONE);
			fourthDay.setVisibility(View.GONE);
			fifthDay.setVisibility(View.GONE);

			// Only the first resume highlights day one; later resumes keep the last choice. Both
			// arguments are the same button here, so it ends up highlighted.
			if (selectedButton == null) {
				selectedButton = firstDay;
				highlightDay(firstDay, selectedButton);
			}

			firstDay.setOnClickListener(new DayClickListener(firstDay, 1, agendaType));
			secondDay.setOnClickListener(new DayClickListener(secondDay, 2, agendaType));
			thirdDay.setOnClickListener(new DayClickListener(thirdDay, 3, agendaType));
			fourthDay.setOnClickListener(new DayClickListener(fourthDay, 4, agendaType));
			fifthDay.setOnClickListener(new DayClickListener(fifthDay, 5, agendaType));
		}
    }

	/**
	 * Holds one button and its day number; a click moves the highlight from selectedButton to that
	 * button and loads that day's AgendaFragment.
	 */
	private class DayClickListener implements View.OnClickListener {

		private Button button;
		private int day;
		private Configuration.AgendaType agendaType;

		private DayClickListener(Button button, int day, Configuration.AgendaType agendaType) {
			this.button = button;
			this.day = day;
			this.agendaType = agendaType;
		}

		@Override
		public void onClick(View v) {

			highlightDay(selectedButton, button);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.airheads_fragment, AgendaFragment.newInstance(day, agendaType));
			transaction.commit();
		}
	}

	/**
	 * Resets button to the normal colours, then paints selected with the highlight colours, so
	 * passing one button twice leaves it highlighted. It then records selected for the next click.
	 */
	private void highlightDay(Button button, Button selected) {
		button.setTextColor(getResources().getColor(R.color.agendabuttonforeground));
		button.setBackgroundColor(getResources().getColor(R.color.agendabuttonbackground));
		selected.setTextColor(getResources().getColor(R.color.agendaselectedbuttonforeground));
		selected.setBackgroundColor(getResources().getColor(R.color.agendaselectedbuttonbackground));
		selectedButton = selected;
	}
}
