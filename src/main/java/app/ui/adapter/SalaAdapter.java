/*
 * Lists Sala items, building a fresh SalaItemView on every getView call without reusing
 * convertView. Each row fills image, title and an HTML-rendered description, tints even-positioned
 * rows with a background colour, and requests its image through HttpRequest with the shared
 * RefreshIndicator.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.config.RefreshIndicator;

import es.midetec.culturemapp.core.domain.Sala;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.List;

// Implementacion del adapter usado para el modulo
public class SalaAdapter extends ArrayAdapter<Sala> {

    public RefreshIndicator listener;

    public SalaAdapter(Context context, int textViewResourceId, List<Sala> objects, RefreshIndicator listener) {
        super(context, textViewResourceId, objects);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Sala item = super.getItem(position);
        // A new view is inflated for every call, so each time a row is shown its image request is
        // issued again.
        return new SalaItemView(super.getContext(), item);
    }

    public class SalaItemView extends LinearLayout {

        public SalaItemView(Context context, Sala sala) {
            super(context);

            View view = LinearLayout.inflate(context, R.layout.adapter_zonas_line, this);

            // Rellenamos los valores de la vista
            LinearLayout frame = (LinearLayout) view.findViewById(R.id.obras_adapter_salas_frame);
            ImageView imgView = (ImageView) view.findViewById(R.id.obras_adapter_populares_imgview);
            TextView titulo = (TextView) view.findViewById(R.id.obras_adapter_populares_titulo);
            TextView autor = (TextView) view.findViewById(R.id.obras_adapter_populares_subtitulo);

            // Uses the item's own pos field, not the adapter position: pos 0, 2, 4 get the verde2
            // background, odd values keep the layout's colour.
            if (sala.pos % 2 == 0) {
                frame.setBackgroundColor(ContextCompat.getColor(context, R.color.verde2));
            }

            imgView.setContentDescription(sala.descripcion);

            // The image is requested only for a non-null, non-empty URL; otherwise the view keeps
            // whatever the layout sets.
            if (sala.foto_min != null && !sala.foto_min.isEmpty()) {
                HttpRequest.setImageFromUrl(listener, imgView, sala.foto_min, HttpRequest.CacheSizes.ORIGINAL);
            }

            titulo.setText(sala.getTitulo());
            // The null check guards against the layout lacking the subtitle view.
            if (autor != null) {
                // API 24 and above take the flag-based fromHtml with compact mode; older versions
                // use the single-argument form. A null description leaves the text as inflated.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    if (sala.descripcion != null) {
                        autor.setText(Html.fromHtml(sala.descripcion, Html.FROM_HTML_MODE_COMPACT));
                    }
                } else {
                    if (sala.descripcion != null) {
                        autor.setText(Html.fromHtml(sala.descripcion));
                    }
                }
            }
        }
    }
}
