/*
 * Lists saved visits with photo, title and subtitle plus edit and delete buttons, building a fresh
 * VisitaRow per getView. Edit opens NuevaVisitaActivity for the visit's id. Delete is handed back
 * to the owning VisitsTabFragment through requestDelete, so the fragment decides what deletion
 * does. Both buttons reach the fragment at click time, so it must still be attached to an activity
 * when they are tapped.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.config.RefreshIndicator;
import app.diary.ui.VisitsTabFragment;
import es.midetec.culturemapp.activity.NuevaVisitaActivity;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.List;

public class VisitaAdapter extends ArrayAdapter<Visita> {

    public RefreshIndicator imageLoader;
    public VisitsTabFragment fragment;

    public VisitaAdapter(Context context, int textViewResourceId, List<Visita> visitas, RefreshIndicator imageLoader, VisitsTabFragment fragment){
        super(context, textViewResourceId, visitas);
        this.imageLoader = imageLoader;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Visita visita = super.getItem(position);
        return new VisitaRow(super.getContext(),visita);
    }

    public class VisitaRow extends LinearLayout {
        public VisitaRow(Context context, final Visita visita){
            super(context);
            View linearLayout = LinearLayout.inflate(context,R.layout.adapter_misvisitas_line,this);
            LinearLayout frame = (LinearLayout)linearLayout.findViewById(R.id.misvisitas_frame);
            ImageView imgview = (ImageView)linearLayout.findViewById(R.id.misvisitas_imgview);
            ImageView trash = (ImageView)linearLayout.findViewById(R.id.trash);
            ImageView edit = (ImageView)linearLayout.findViewById(R.id.edit);
            TextView titulo_text = (TextView)linearLayout.findViewById(R.id.misvisitas_titulo);
            TextView subtitulo_text = (TextView)linearLayout.findViewById(R.id.misvisitas_subtitulo);

            // Color de fondo
            if(visita.pos % 2 != 0) {
                // Only odd pos values get the alternate row colour. The value comes from the
                // visit, not from the list position.
                frame.setBackgroundColor(ContextCompat.getColor(context,R.color.alternate_row));
            }

            // The title doubles as the image's content description. The photo is loaded only when
            // foto_1 is non-empty, with the trailing true passed to HttpRequest unchanged.
            imgview.setContentDescription(visita.titulo);
            if(visita.foto_1 != null && !visita.foto_1.isEmpty())
                HttpRequest.setImageFromUrl(imageLoader, imgview, visita.foto_1, HttpRequest.CacheSizes.ORIGINAL, true);
            titulo_text.setText(visita.titulo);
            subtitulo_text.setText(visita.subtitulo);

            edit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the visit's id goes across, under the extra key "visita".
                    Intent i = new Intent(fragment.getActivity(), NuevaVisitaActivity.class);
                    i.putExtra("visita", visita.id);
                    fragment.startActivity(i);
                    // overridePendingTransition applies to the activity start just made, sliding
                    // the editor up. It must come after startActivity to affect this transition.
                    fragment.getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                }
            });

            // The row only reports the tap; whatever removal involves is left to requestDelete in
            // the fragment.
            trash.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) { fragment.requestDelete(visita); }
            });


        }

    }

}
