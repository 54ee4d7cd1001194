/*
 * Shows one personalised visit, with its photo, title, subtitle and plant list, and drives the
 * guided walk through it. onResume binds the views and, after a short delay, fills the adapter
 * from the visit's plants. The handler repeats that refresh on any message. Tapping a plant or the
 * start/next button calls openDirections, which sets the step in the shared GuideHelper and opens
 * directions with request code 0. onActivityResult then chains that result into the plant detail
 * (request 1) and from there into the next step, the end of the visit or the end of the step.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.config.RefreshIndicator;
import app.config.HandlerProvider;
import app.ui.spinner.SpinnerFragment;
import app.ui.adapter.PlantaSimpleAdapter;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.GeneralComoLlegarActivity;
import es.midetec.culturemapp.activity.PlantasDetailActivity;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.ArrayList;

public class PersonalVisitDetailFragment
    extends SpinnerFragment
    implements HandlerProvider, RefreshIndicator {

  /**
   * The constructor sets this, and onCreate replaces it with the copy read back from the
   * arguments.
   */
  public Visita visit;

  public ListView listView;

  /**
   * Built on the first resume and reused on later resumes, so plants already shown survive a
   * pause. It starts empty and only refreshPlants fills it.
   */
  public PlantaSimpleAdapter adapter;

  public boolean destroyed;

  // Refreshes the plant list on any incoming message
  @SuppressLint("HandlerLeak")
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (!destroyed) refreshPlants();
    }
  };

  @Override
  public Handler getHandler() {
    return handler;
  }

  /**
   * Copies the plants only once the visit reports them loaded, then stops the refresh indicator
   * either way, so the spinner clears even when nothing was copied. Clearing first keeps repeated
   * refreshes from duplicating rows.
   */
  public final void refreshPlants() {
    App.getLogger().log(VisitsTabFragment.class,
        "Refresco de salas para museo completado");
    if (visit.plantasloaded) {
      adapter.clear();
      adapter.addAll(visit.plantas);
      adapter.notifyDataSetChanged();
    }
    setRefreshing(false);
  }

  /**
   * The system recreates the fragment with this constructor; onCreate takes the visit back from
   * the arguments.
   */
  public PersonalVisitDetailFragment() {
    this(null);
  }

  /**
   * The visit is also serialized under "visitdata_param" in the arguments, so onCreate can restore
   * it after the system rebuilds the fragment.
   */
  public PersonalVisitDetailFragment(Visita v) {
    visit = v;
    App.getComponent(GuideHelper.class).getConfig();
    Bundle args = new Bundle();
    args.putSerializable("visitdata_param", v);
    setArguments(args);
    App.getLogger().log(PersonalVisitDetailFragment.class,
        "TusVisitasGuiadasDetailSwipeFragment creado");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    visit = (Visita) getArguments().getSerializable("visitdata_param");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Check which request we're responding to
    if (requestCode == 0) {
      // Request 0 is the directions screen opened by openDirections. Result 1 opens the plant
      // detail under request 1, and any other result finishes the current step.
      if (resultCode == 1) {
        // Launch object activity
        Intent i = new Intent(getActivity(), PlantasDetailActivity.class);
        i.putExtra("tipoPlanta",
            GuideHelper.TipoPlanta.VISITA_PERSONALIZADA);
        i.putExtra("fromVisita", true);
        startActivityForResult(i, 1);
        getActivity().overridePendingTransition(R.anim.slide_in_up,
            R.anim.slide_out_down);
      } else {
        App.getComponent(GuideHelper.class).finishStep();
      }
    } else if (requestCode == 1) {
      // Request 1 is the plant detail. Result 3 ends the visit. Result 2 ends it if complete, or
      // else opens directions to the next plant, and anything else finishes the step. Example:
      // start, directions return 1, detail returns 2 with steps left, so openDirections(-1)
      // advances and request 0 runs again.
      switch (resultCode) {
        case 3:
          App.getComponent(GuideHelper.class).endVisit();
          break;

        case 2:
          // Check if visit is completed
          if (App.getComponent(GuideHelper.class).isVisitComplete()) {
            App.getComponent(GuideHelper.class).endVisit();
          } else {
            openDirections(-1);
          }
          break;

        default:
          App.getComponent(GuideHelper.class).finishStep();
          break;
      }
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView =
        inflater.inflate(
            R.layout.fragment_visitasguiadasdetail,
            container,
            false);
    // The inflated layout is handed to the superclass as its container, and the view the
    // superclass returns becomes the fragment's view.
    return super.onCreateView(inflater, (ViewGroup) rootView,
        savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // getView() is available because onCreateView has run. Each resume looks the views up again
    // and reattaches every listener.
    View f = getView();
    listView = (ListView) f.findViewById(R.id.visitasguiadasdetail_plantas);
    // Replaced below by the listener that opens directions
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(
          AdapterView<?> parent,
          View view,
          int pos,
          long id) {
        Obra obra = adapter.getItem(pos);
        App.getComponent(GuideHelper.class).setPlant(obra,
            GuideHelper.TipoPlanta.VISITA_PERSONALIZADA,
            false);
        Intent i = new Intent(getActivity(), PlantasDetailActivity.class);
        i.putExtra("tipoPlanta",
            GuideHelper.TipoPlanta.VISITA_PERSONALIZADA);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_in_up,
            R.anim.slide_out_down);
      }
    });

    Button bt = (Button) f.findViewById(R.id.boton_comenzar_visita);

    if (adapter == null) {
      adapter =
          new PlantaSimpleAdapter(
              getActivity(),
              0,
              new ArrayList<Obra>(),
              this,
              null);
    }

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(
          AdapterView<?> parent,
          View view,
          int pos,
          long id) {
        // The tapped row's position becomes the start step, so tapping row 2 starts the visit at
        // step 2.
        openDirections(pos);
      }
    });

    int delayMillis = 450;

    Handler handler = new Handler();
    // Each resume posts another delayed run. The adapter is attached even when the plants are not
    // loaded yet, so a later refresh shows them.
    handler.postDelayed(new Runnable() {

      @Override
      public void run() {
        if (visit.plantasloaded) {
          refreshPlants();
        }
        listView.setAdapter(adapter);
      }

    }, delayMillis);

    ImageButton ibbt =
        (ImageButton) f.findViewById(R.id.salasdetail_button_close);

    TextView tituloTxt =
        (TextView) f.findViewById(R.id.visita_adapter_titulo);
    TextView subtituloTxt =
        (TextView) f.findViewById(R.id.visita_adapter_subtitulo);
    ImageView foto = (ImageView) f.findViewById(R.id.image_visita);
    if (visit.foto_1 != null && !visit.foto_1.isEmpty()) {
      HttpRequest.setImageFromUrl(foto, visit.foto_1,
          HttpRequest.CacheSizes.ORIGINAL);
    }
    // A missing or empty title falls back to the visit id, for example id 7 shows "Visita guiada
    // num.7".
    if (visit.titulo == null || visit.titulo.isEmpty())
      tituloTxt.setText("Visita guiada num." + visit.id);
    else
      tituloTxt.setText(visit.titulo);
    subtituloTxt.setText(visit.subtitulo);

    ibbt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closing finishes the host activity and leaves GuideHelper's visit state as it is.
        getActivity().finish();
      }
    });

    // The label reflects the visit state at resume time, and the click handler checks it again
    // when pressed.
    if (App.getComponent(GuideHelper.class).isVisiting())
      bt.setText(R.string.siguiente_upper);
    else
      bt.setText(R.string.comenzar_visita_upper);

    // While a visit is running the button advances one step, and otherwise it starts the visit at
    // step 0.
    bt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (App.getComponent(GuideHelper.class).isVisiting()) {
          openDirections(-1);
        } else {
          openDirections(0);
        }
      }
    });

  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
  }

  /**
   * salaId is -1 to advance the running visit, or a step index to start the visit there. Either
   * way GuideHelper's current plant supplies the placemark and map ids, so it must return a plant.
   * Request code 0 routes the result back to onActivityResult.
   */
  public final void openDirections(int salaId) {
    // Set correct step into GuideHelper (-1 advances to the next step)
    if (salaId == -1) {
      App.getComponent(GuideHelper.class).nextStep();
    } else {
      App.getComponent(GuideHelper.class).startVisit(salaId,
          GuideHelper.TipoVisita.PERSONALIZADA);
    }
    // Obtain next plant in visit
    Obra obra = App.getComponent(GuideHelper.class).getCurrentPlant();
    // Start a new activity
    Intent ni = new Intent(getActivity(), GeneralComoLlegarActivity.class);
    ni.putExtra("paramto", obra.placemark_id);
    ni.putExtra("paramtomap", obra.map_id);
    ni.putExtra("paramtipo", "VISITA");
    ni.putExtra("wndtitle", getString(R.string.como_llegar_upper));
    startActivityForResult(ni, 0);
    getActivity().overridePendingTransition(R.anim.slide_in_up,
        R.anim.slide_out_down);
  }

}
