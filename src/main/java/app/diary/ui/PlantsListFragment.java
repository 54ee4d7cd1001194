package app.diary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import app.ui.spinner.SpinnerFragment;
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

		// Every resume creates a new A–Z list (PlantasSwipeListFragment) bound to R.id.intermediate_frame.
		// alphabetFragment always refers to the latest one.
		FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
		alphabetFragment = new PlantasSwipeListFragment();
		transaction.replace(R.id.intermediate_frame, alphabetFragment);
		transaction.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results go to the current alphabetFragment. It is first set in onResume, so a result
		// that comes before (after a recreation) has no list to go to.
		if (alphabetFragment != null)
			alphabetFragment.onActivityResult(requestCode, resultCode, data);
	}

	public PlantasSwipeListFragment alphabetFragment;
}
