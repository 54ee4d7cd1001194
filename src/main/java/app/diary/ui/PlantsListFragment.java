package app.diary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.spinner.SpinnerFragment;
import b.i.a.j;
import es.midetec.culturemapp.App;
import es.midetec.riabilbao.R;

public class PlantsListFragment extends SpinnerFragment {

	
	public PlantsListFragment() {
		App.getLogger().log(PlantsListFragment.class, "PlantasSwipeRefreshListFragment creado");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_intermediate_az_plantas, container,
				false);
		return super.onCreateView(inflater, layout, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume creates a new AlphabetListFragment bound to R.id.intermediate_frame.
		// alphabetFragment always refers to the latest one.
		j fm = this.getActivity().getSupportFragmentManager().a();
		alphabetFragment = new AlphabetListFragment();
		fm.b(R.id.intermediate_frame, alphabetFragment);
		fm.a();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results go to the current alphabetFragment. It is first set in onResume, so before that
		// it is null.
		alphabetFragment.onActivityResult(requestCode, resultCode, data);
	}

	public AlphabetListFragment alphabetFragment;
}
