/*
 * Inflates the pre-map layout and passes it as the container to SpinnerFragment.onCreateView,
 * returning the view that call produces; onViewCreated only calls the superclass.
 */
package app.diary.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.config.RefreshIndicator;
import app.ui.spinner.SpinnerFragment;
import es.midetec.culturemapp.App;
import es.midetec.riabilbao.R;

public class PreMapFragment extends SpinnerFragment implements RefreshIndicator {

	public PreMapFragment() {
		App.getLogger().log(PreMapFragment.class, "PlanoPreMapaFragment creado");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Seteamos el layout en nuestro layout inflado
		final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_museoplano_premapa, container, false);
		// The returned view comes from SpinnerFragment, not straight from the inflated layout.
		return super.onCreateView(inflater, layout, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
