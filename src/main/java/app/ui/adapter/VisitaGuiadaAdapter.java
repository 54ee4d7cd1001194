/*
 * Lists Visita items, building a fresh VisitaItemView on every getView call without reusing
 * convertView. Each row shows title, subtitle and an image requested through HttpRequest with the
 * shared RefreshIndicator. Rows whose pos field is even switch to an alternate style: background,
 * both text colours and the marker and clock icons are replaced together, while odd rows keep the
 * values from the layout.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.config.RefreshIndicator;

import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.List;

// Implementacion del adapter usado en el modulo
public class VisitaGuiadaAdapter extends ArrayAdapter<Visita> {

    public RefreshIndicator listener;

    public VisitaGuiadaAdapter(Context context, int textViewResourceId, List<Visita> objects, RefreshIndicator listener) {
        super(context, textViewResourceId, objects);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Visita item = super.getItem(position);
        // Because the view is rebuilt each time, the alternate styling never carries over from
        // another row.
        return new VisitaItemView(super.getContext(), item);
    }

    public class VisitaItemView extends LinearLayout {

        public VisitaItemView(Context context, Visita visita) {
            super(context);

            View view = LinearLayout.inflate(context, R.layout.adapter_teproponemos_line, this);

            // Relleno los datos de la vista
            LinearLayout frame = (LinearLayout) view.findViewById(R.id.obras_adapter_salas_frame);
            ImageView imgView = (ImageView) view.findViewById(R.id.visita_adapter_imgview);
            TextView titulo = (TextView) view.findViewById(R.id.visita_adapter_populares_titulo);
            TextView subtitulo = (TextView) view.findViewById(R.id.visita_adapter_populares_subtitulo);
            ImageView marker = (ImageView) view.findViewById(R.id.visita_adapter_populares_marker);
            ImageView clock = (ImageView) view.findViewById(R.id.visita_adapter_populares_clock);

            // All five style changes sit in one branch, so an even row gets the whole alternate
            // style or none of it; for example pos 4 is restyled and pos 5 is not.
            if (visita.pos % 2 == 0) {
                frame.setBackgroundColor(ContextCompat.getColor(context, R.color.alternate_row));
                titulo.setTextColor(ContextCompat.getColor(context, R.color.alternate_row_text));
                subtitulo.setTextColor(ContextCompat.getColor(context, R.color.alternate_row_text));
                marker.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.marker));
                clock.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.clock_alternate));
            }

            // The title serves as the accessibility description of the image.
            imgView.setContentDescription(visita.titulo);
            if (visita.foto_min != null && !visita.foto_min.isEmpty()) {
                // This call passes an extra true argument that the other adapters do not pass; the
                // image is requested only for a non-null, non-empty URL.
                HttpRequest.setImageFromUrl(listener, imgView, visita.foto_min, HttpRequest.CacheSizes.ORIGINAL, true);
            }

            titulo.setText(visita.titulo);
            subtitulo.setText(visita.subtitulo);
        }
    }
}
