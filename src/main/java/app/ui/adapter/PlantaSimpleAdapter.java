/*
 * Renders works as list rows with photo, title and author, colouring them by list position in a
 * cycle of four. A supplied visit hides the plantas_adapter_gt view. It also reveals a check
 * overlay on works the visit already contains, matched by id. Unlike PlantaAdapter, these rows
 * never hide the date or subtitle views, which keep whatever the layout gives them.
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
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.List;

public class PlantaSimpleAdapter extends ArrayAdapter<Obra> {

    public RefreshIndicator imageLoader;
    public Visita visita;

    public PlantaSimpleAdapter(Context context, int textViewResourceId, List<Obra> obras, RefreshIndicator imageLoader, Visita visita){
        super(context, textViewResourceId, obras);
        this.imageLoader = imageLoader;
        this.visita = visita;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Obra obra = super.getItem(position);

        return new PlantaSimpleRow(super.getContext(),obra, visita, position);
    }

    public class PlantaSimpleRow extends LinearLayout {
        public PlantaSimpleRow(final Context context, final Obra obra, Visita visita, int position){
            super(context);

            View linearLayout = LinearLayout.inflate(context,R.layout.adapter_plantas_line,this);
            LinearLayout frame = (LinearLayout)linearLayout.findViewById(R.id.obras_adapter_salas_frame);
            View gt = linearLayout.findViewById(R.id.plantas_adapter_gt);
            View overlayChecked = linearLayout.findViewById(R.id.plantas_adapter_overlaychecked);

            // Without a visit nothing changes here. With one, the scan ends at the first plant
            // whose id equals this work's.
            if (visita != null){
                gt.setVisibility(GONE);
                for(Obra o : visita.plantas){
                    if(o.id.equals(obra.id)){
                        overlayChecked.setVisibility(VISIBLE);
                        break;
                    }
                }
            }

            ImageView imgview = (ImageView)linearLayout.findViewById(R.id.obras_adapter_populares_imgview);
            TextView titulo_text = (TextView)linearLayout.findViewById(R.id.obras_adapter_populares_titulo);
            TextView subtitulo_text = (TextView)linearLayout.findViewById(R.id.obras_adapter_populares_subtitulo);
            TextView fecha_text = (TextView)linearLayout.findViewById(R.id.obras_adapter_populares_fecha);
            // This is looked up by the same id as gt, so it is the very view a visit hides.
            ImageView marker = (ImageView)linearLayout.findViewById(R.id.plantas_adapter_gt);

            imgview.setContentDescription(obra.descripcion);
            // Only the first photo URL is loaded, and a null or empty list leaves the image as
            // inflated.
            List<String> fotos = obra.getFotoUrls();
            if(fotos != null && !fotos.isEmpty()){
               HttpRequest.setImageFromUrl(imageLoader, imgview,fotos.get(0), HttpRequest.CacheSizes.ORIGINAL);
            }
            titulo_text.setText(obra.titulo);
            subtitulo_text.setText(obra.autor);

            // position % 4 picks one of four colour pairs; position 5, for example, gives
            // row_1_background and row_1_text. A name without a matching colour resource gives id
            // 0 from getIdentifier, which getColor cannot resolve.
            int posColor = position % 4;
            String nombre_background = "row_"+posColor+"_background";
            String nombre_foreground = "row_"+posColor+"_text";

            int id_background = this.getResources().getIdentifier(nombre_background, "color", context.getPackageName());
            int id_foreground = this.getResources().getIdentifier(nombre_foreground, "color", context.getPackageName());

            frame.setBackgroundColor(ContextCompat.getColor(context,id_background));
            titulo_text.setTextColor(ContextCompat.getColor(context,id_foreground));

            // posColor 1 and 3 are the odd positions, and only those get the marker drawable.
            if(posColor == 1 || posColor == 3)
                marker.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.marker));
        }

    }

}
