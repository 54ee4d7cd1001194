/*
 * Services menu that opens a map screen filtered to one kind of place. onResume binds the
 * restaurant, shop and exit rows directly to launchMap. The restroom row opens showSelectorDialog,
 * whose three choices also end in launchMap. launchMap turns an option code into the placemarktype
 * and wndtitle extras for GeneralComoLlegarActivity.
 */
package app.diary.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.ui.spinner.SpinnerFragment;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.GeneralComoLlegarActivity;
import es.midetec.riabilbao.R;

public class ServicesFragment extends SpinnerFragment {
	/**
	 * The restroom selector last shown, or null. onResume dismisses and clears it, so a selector
	 * left open when the map screen started is gone on return.
	 */
	public Dialog dialog;
	
	public ServicesFragment() {
		App.getLogger().log(ServicesFragment.class, "ServicesSwipeFragment creado");
	}
		
	/**
	 * Option codes: 1 exit, 2 restaurant, 3 men's restroom, 4 women's restroom, 5 accessible
	 * restroom, 6 shop. Any other value still starts the activity, but without either extra.
	 */
	public final void launchMap(int option) {
		Intent mapaintent = new Intent(getActivity(), GeneralComoLlegarActivity.class);
		switch (option) {
		case 1:
			mapaintent.putExtra("placemarktype", "exit");
			mapaintent.putExtra("wndtitle", getString(R.string.salidas));
			break;
		case 2:
			mapaintent.putExtra("placemarktype", "restaurant");
			mapaintent.putExtra("wndtitle", getString(R.string.restaurantes));
			break;
		case 3:
			mapaintent.putExtra("placemarktype", "restroom_men");
			mapaintent.putExtra("wndtitle", getString(R.string.aseos_hombres));
			break;
		case 4:
			mapaintent.putExtra("placemarktype", "restroom_women");
			mapaintent.putExtra("wndtitle", getString(R.string.aseos_mujeres));
			break;
		case 5:
			mapaintent.putExtra("placemarktype", "restroom_ada");
			mapaintent.putExtra("wndtitle", getString(R.string.aseos_minusvalidos));
			break;
		case 6:
			mapaintent.putExtra("placemarktype", "shop");
			mapaintent.putExtra("wndtitle", getString(R.string.tiendas));
			break;			
		}
		startActivity(mapaintent);
		getActivity().overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
	}
	
	/**
	 * Builds a new translucent, untitled dialog on each call and stores it in dialog. Each
	 * restroom kind has a row, an image and a text view, and all three share one option, so a tap
	 * anywhere on the row launches it: women 4, men 3, accessible 5. Nothing here dismisses the
	 * dialog.
	 */
	public final void showSelectorDialog() {
		dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_aseossalidas);
		View layoutMujeres = dialog.findViewById(R.id.dialogaseossalidas_layout_mujeres);
		View imgButtonMujeres = dialog.findViewById(R.id.dialogaseossalidas_imgbutton_mujeres);
		View txtMujeres = dialog.findViewById(R.id.dialogaseossalidas_text_mujeres);
		View layoutHombres = dialog.findViewById(R.id.dialogaseossalidas_layout_hombres);
		View imgButtonHombres = dialog.findViewById(R.id.dialogaseossalidas_imgbutton_hombres);
		View txtHombres = dialog.findViewById(R.id.dialogaseossalidas_text_hombres);
		View layoutMinusvalidos = dialog.findViewById(R.id.dialogaseossalidas_layout_minusvalidos);
		View imgButtonMinusvalidos = dialog.findViewById(R.id.dialogaseossalidas_imgbutton_minusvalidos);
		View txtMinusvalidos = dialog.findViewById(R.id.dialogaseossalidas_text_minusvalidos);
		layoutMujeres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(4);
			}
		});
		imgButtonMujeres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(4);
			}
		});
		txtMujeres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(4);
			}
		});
		layoutHombres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(3);
			}
		});
		imgButtonHombres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(3);
			}
		});
		txtHombres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(3);
			}
		});
		layoutMinusvalidos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(5);
			}
		});
		imgButtonMinusvalidos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(5);
			}
		});
		txtMinusvalidos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(5);
			}
		});
		dialog.show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// The layout is inflated without attaching and is handed to SpinnerFragment.onCreateView
		// as its container; the view returned is whatever that call builds.
		ViewGroup viewGroup = (ViewGroup)inflater.inflate(R.layout.fragment_services, container, false);
		return super.onCreateView(inflater, viewGroup, savedInstanceState);
	}
			
	@Override
	public void onResume() {
		super.onResume();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		View view = getView();
		View layoutAseos = view.findViewById(R.id.services_layout_restrooms);
		View layoutRestaurante = view.findViewById(R.id.services_layout_restaurant);
		View layoutTiendas= view.findViewById(R.id.services_layout_shops);
		View layoutSalidas = view.findViewById(R.id.services_layout_exit);
		// Listeners are set again on every resume, which replaces the previous ones.
		layoutAseos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSelectorDialog();
			}
		});
		layoutRestaurante.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(2);
			}
		});
		layoutTiendas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(6);
			}
		});
		layoutSalidas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMap(1);
			}
		});		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
}
