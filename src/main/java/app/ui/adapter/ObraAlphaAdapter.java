/*
 * Shows works in an A–Z list grouped by the first letter of the title, and serves as a
 * SectionIndexer for fast scrolling. buildIndex walks the works list once and records where each
 * section first appears. It then stores the sorted letters, which getSections and
 * getPositionForSection read. Each row repeats the section test against its predecessor to decide
 * whether to show a letter header. Headers therefore appear at every change of letter, while the
 * index points to each letter's first appearance.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.config.RefreshIndicator;
import app.guide.util.HtmlUtils;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ObraAlphaAdapter extends ArrayAdapter<Obra> implements SectionIndexer {
    /**
     * Maps a section letter to the first position where it occurs. Insertion order is kept, though
     * buildIndex sorts the keys anyway.
     */
    public HashMap<String, Integer> sectionPositions = new LinkedHashMap<String, Integer>();
    /**
     * Sorted section letters; getPositionForSection indexes into this array.
     */
    public String[] sections;
    public RefreshIndicator imageLoader;
    public List<Obra> obras;

    public ObraAlphaAdapter(Context context, int textViewResourceId, List<Obra> obras, RefreshIndicator imageLoader){
        super(context, textViewResourceId, obras);
        this.imageLoader = imageLoader;
        this.obras = obras;
        this.buildIndex();
    }

    @Override
    public void addAll(Collection<? extends Obra> collection) {
        // obras becomes a copy of the incoming collection before indexing, so buildIndex walks
        // only the new items. sectionPositions is not emptied here; clear() does that. Letters
        // already indexed therefore keep their earlier positions.
        this.obras = new ArrayList<Obra>(collection);
        this.buildIndex();
        super.addAll(collection);
    }

    @Override
    public void clear() {
        // The index map, the local list and the adapter data are all emptied. The sections array
        // keeps its last contents until the next buildIndex.
        this.sectionPositions.clear();
        this.obras.clear();
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Obra obra = super.getItem(position);

        return new ObraAlphaRow(super.getContext(),obra, position);
    }

    public class ObraAlphaRow extends LinearLayout {
        public ObraAlphaRow(final Context context, final Obra obra, int pos){
            super(context);

            View linearLayout = LinearLayout.inflate(context,R.layout.adapter_plantas_az_line,this);
            LinearLayout frame = (LinearLayout)linearLayout.findViewById(R.id.obras_adapter_salas_frame);
            ImageView imgview = (ImageView)linearLayout.findViewById(R.id.obras_adapter_populares_imgview);
            TextView titulo_text = (TextView)linearLayout.findViewById(R.id.obras_adapter_populares_titulo);
            TextView subtitulo_text = (TextView)linearLayout.findViewById(R.id.obras_adapter_populares_subtitulo);
            TextView fecha_text = (TextView)linearLayout.findViewById(R.id.obras_adapter_populares_fecha);
            ImageView gt = (ImageView)linearLayout.findViewById(R.id.plantas_adapter_gt);

            imgview.setContentDescription(obra.descripcion);
            List<String> fotos = obra.getFotoUrls();
            if(fotos != null && !fotos.isEmpty()){
                HttpRequest.setImageFromUrl(imageLoader, imgview,fotos.get(0), HttpRequest.CacheSizes.ORIGINAL);
            }

            titulo_text.setText(obra.titulo);
            subtitulo_text.setText(obra.autor);

            // A missing or empty year hides the date view, and a missing or empty author hides the
            // subtitle after its text was set.
            if(obra.year != null && !obra.year.equals("")){
                fecha_text.setText(obra.year);
            }
            else{
                fecha_text.setVisibility(GONE);
            }

            if(obra.autor == null || obra.autor.isEmpty()){
                subtitulo_text.setVisibility(View.GONE);
            }

            TextView sectionView = (TextView)linearLayout.findViewById(R.id.textSection);

            // The section is recomputed for this row and its neighbour on every bind, not read
            // from the index.
            String section = sectionOf(obra);

            // If there is no header before current position or the section
            // changes in previous position, display it.
            if (pos == 0) {
                sectionView.setText(section);
            } else if (!section.equals(sectionOf(getItem(pos - 1)))) {
                sectionView.setText(section);
            } else {
                sectionView.setVisibility(View.GONE);
            }

        }

    }

    // A work's section letter: the first of its title without accents, or # without a title
    private static String sectionOf(Obra obra) {
        if (obra.titulo != null && !obra.titulo.equals("")) {
            return HtmlUtils.normalize(obra.titulo).substring(0, 1).toUpperCase(App.getLocale());
        }
        return "#";
    }

    public final void buildIndex() {
        // Only the first index of each section is stored. If the works' sections come out R, A, R,
        // the map holds R→0 and A→1.
        for (int i = 0; i < obras.size(); i++) {

            String section = sectionOf(obras.get(i));

            if (!sectionPositions.containsKey(section))
                sectionPositions.put(section, i);
        }
        Set<String> sectionHash = sectionPositions.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionHash);
        // Natural String order, so that example gives [A, R]. "#" sorts before any letter because
        // its code point is lower.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];

        sectionList.toArray(sections);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An index outside sections returns position 0 instead of throwing.
        try {
            return sectionPositions.get(sections[sectionIndex]);
        } catch(ArrayIndexOutOfBoundsException ex) {
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
