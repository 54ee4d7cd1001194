/*
 * Lists Obra items, building one ObraItemView per position and keeping it in itemViews so later
 * getView calls for that position return the same view instead of rebuilding it. itemViews must
 * hold one slot per adapter item: the constructor fills it with nulls for the initial list, and
 * addAll resets it for the enlarged count. Each row shows image, title, author and year, hiding
 * author and year when they are null or empty, and image loads go through HttpRequest with the
 * shared RefreshIndicator.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.RefreshIndicator;

import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Implementacion del adapter usado en el modulo
public class ObraAdapter extends ArrayAdapter<Obra> {

    public RefreshIndicator listener;

    public List<ObraItemView> itemViews;


    public ObraAdapter(Context context, int textViewResourceId, List<Obra> objects, RefreshIndicator listener) {
        super(context, textViewResourceId, objects);
        this.listener = listener;

        // Null placeholders make itemViews the same size as the list, so get and set by position
        // in getView stay in range.
        itemViews = new ArrayList<ObraItemView>(objects.size());
        for (int i = 0; i < objects.size(); ++i) {
            itemViews.add(null);
        }
    }

    @Override
    public void addAll(Collection<? extends Obra> collection) {
        itemViews.clear();
        // getCount is read before super.addAll, so it is the old count; with 3 items and 2 added
        // this allocates 5 null slots before the adapter grows to 5, and cached rows are rebuilt
        // on next display.
        itemViews = new ArrayList<ObraItemView>(getCount() + collection.size());
        for (int i = 0; i < getCount() + collection.size(); ++i) {
            itemViews.add(null);
        }
        super.addAll(collection);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored; a cached view for this position is reused, otherwise one is
        // built and stored.
        ObraItemView itemView = itemViews.get(position);
        if (itemView == null) {
            Obra item = super.getItem(position);
            itemView = new ObraItemView(super.getContext(), item);
            itemViews.set(position, itemView);
        }
        return itemViews.get(position);
    }

    public class ObraItemView extends LinearLayout {

        public ObraItemView(Context context, Obra obra) {
            super(context);

            View view = LinearLayout.inflate(context, R.layout.adapter_plantas_line, this);

            // Rellenamos los datos de la vista
            ImageView imgView = (ImageView) view.findViewById(R.id.obras_adapter_populares_imgview);
            TextView titulo = (TextView) view.findViewById(R.id.obras_adapter_populares_titulo);
            TextView autor = (TextView) view.findViewById(R.id.obras_adapter_populares_subtitulo);
            TextView fecha = (TextView) view.findViewById(R.id.obras_adapter_populares_fecha);

            imgView.setContentDescription(obra.descripcion);

            if (obra.foto_min != null && !obra.foto_min.isEmpty()) {
                HttpRequest.setImageFromUrl(listener, imgView, obra.foto_min, HttpRequest.CacheSizes.ORIGINAL);
            }

            titulo.setText(obra.titulo);
            autor.setText(obra.autor);
            fecha.setText(obra.year);

            // Rows without an author or year collapse those lines with GONE so they take no space.
            if (obra.autor == null
                    || obra.autor.isEmpty()) {
                autor.setVisibility(View.GONE);
            }

            if (obra.year == null
                    || obra.year.isEmpty()) {
                fecha.setVisibility(View.GONE);
            }
        }
    }
}
