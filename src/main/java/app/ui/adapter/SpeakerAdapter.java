/*
 * Lists Speaker items, building a fresh SpeakerItemView on every getView call without reusing
 * convertView. Each row shows name, short description and an image fetched through HttpRequest
 * with the shared RefreshIndicator, and rows whose pos field is even get a grey background.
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

import com.valrorio.meridian.internal.util.Strings;

import es.midetec.culturemapp.core.domain.Speaker;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.List;

// Implementacion del adapter usado en el modulo
public class SpeakerAdapter extends ArrayAdapter<Speaker> {

    public RefreshIndicator listener;

    public SpeakerAdapter(Context context, int textViewResourceId, List<Speaker> objects, RefreshIndicator listener) {
        super(context, textViewResourceId, objects);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Speaker item = super.getItem(position);
        // No view recycling: a new row view and image request on every call.
        return new SpeakerItemView(super.getContext(), item);
    }

    public class SpeakerItemView extends LinearLayout {

        public SpeakerItemView(Context context, Speaker speaker) {
            super(context);

            View view = LinearLayout.inflate(context, R.layout.adapter_speakers_line, this);

            // Relleno los datos de la vista
            LinearLayout frame = (LinearLayout) view.findViewById(R.id.obras_adapter_salas_frame);
            ImageView imgView = (ImageView) view.findViewById(R.id.obras_adapter_populares_imgview);
            TextView titulo = (TextView) view.findViewById(R.id.obras_adapter_populares_titulo);
            TextView description = (TextView) view.findViewById(R.id.obras_adapter_populares_description);

            // Alternation follows the speaker's pos field; for example pos 2 is shaded and pos 3
            // keeps the layout colour.
            if (speaker.pos % 2 == 0) {
                frame.setBackgroundColor(ContextCompat.getColor(context, R.color.alternategray));
            }

            // The name is used as the accessibility description of the photo.
            imgView.setContentDescription(speaker.nombre);

            // The image is requested only when Strings.isNullOrEmpty reports false for the URL.
            if (!Strings.isNullOrEmpty(speaker.foto_min)) {
                HttpRequest.setImageFromUrl(listener, imgView, speaker.foto_min, HttpRequest.CacheSizes.ORIGINAL);
            }

            titulo.setText(speaker.nombre);
            description.setText(speaker.descripcion_corta);
        }
    }
}
