/*
 * Renders Info entries as rows showing a photo, address, phone, city and postcode, plus
 * HTML-formatted opening hours and fees. Each getView builds a new InfoRow with the context stored
 * at construction. The row loads the photo through HttpRequest and the shared RefreshIndicator.
 * When both coordinates are present, tapping the map icon starts navigation in the Google Maps
 * app.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.RefreshIndicator;
import app.guide.util.HtmlTagHandler;
import app.guide.util.HtmlUtils;
import es.midetec.culturemapp.core.domain.Info;
import es.midetec.culturemapp.core.util.HttpRequest;
import es.midetec.riabilbao.R;

import java.util.List;

public class InfoAdapter extends ArrayAdapter<Info> {

    public RefreshIndicator imageLoader;
    public Context context;

    public InfoAdapter(Context context, int textViewResourceId, List<Info> infos, RefreshIndicator imageLoader){
        super(context, textViewResourceId, infos);
        this.imageLoader = imageLoader;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Info info = super.getItem(position);
        return new InfoRow(context,info);
    }

    public class InfoRow extends LinearLayout {
        public InfoRow(Context cx, final Info info){
            super(cx);

            View view = LinearLayout.inflate(cx, R.layout.adapter_info, this);

        /* ELEMENTOS */
            ImageView foto = (ImageView)view.findViewById(R.id.foto);
            ImageView google_maps = (ImageView)view.findViewById(R.id.google_maps);
            TextView direccion = (TextView)view.findViewById(R.id.direccion);
            TextView tlf = (TextView)view.findViewById(R.id.tlf);
            TextView ciudad_cp = (TextView)view.findViewById(R.id.ciudad_cp);
            TextView descripcion_horarios = (TextView)view.findViewById(R.id.descripcion_horarios);
            TextView descripcion_tarifas = (TextView)view.findViewById(R.id.descripcion_tarifas);

        /* ACCIONES */

            if(info.foto != null && !info.foto.isEmpty())
                HttpRequest.setImageFromUrl(imageLoader, foto, info.foto, HttpRequest.CacheSizes.ORIGINAL);

            // Both descriptions go through HtmlUtils.prepareHtml before parsing. On API 24 and up
            // the flags overload is used in compact mode. Older releases use the overload that
            // takes an image getter and a tag handler, here none and an HtmlTagHandler. A null
            // description leaves the view's text as inflated.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                if(info.descripcion_horarios != null) {
                    descripcion_horarios.setText(Html.fromHtml(HtmlUtils.prepareHtml(info.descripcion_horarios),Html.FROM_HTML_MODE_COMPACT));
                }
            } else {
                if(info.descripcion_horarios != null) {
                    descripcion_horarios.setText(Html.fromHtml(HtmlUtils.prepareHtml(info.descripcion_horarios), null, new HtmlTagHandler()));
                }
            }

            // The fees text follows the same version split and null rule as the hours.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                if(info.descripcion_tarifas != null) {
                    descripcion_tarifas.setText(Html.fromHtml(HtmlUtils.prepareHtml(info.descripcion_tarifas),Html.FROM_HTML_MODE_COMPACT));
                }
            } else {
                if(info.descripcion_tarifas != null) {
                    descripcion_tarifas.setText(Html.fromHtml(HtmlUtils.prepareHtml(info.descripcion_tarifas), null, new HtmlTagHandler()));
                }
            }


            // These fields are set as given, without the null checks the HTML fields get.
            direccion.setText(info.direccion);
            tlf.setText(info.tlf);
            ciudad_cp.setText(info.ciudad_cp);

            // Without both coordinates no listener is attached, so the icon does nothing. For
            // latitude 43.26 and longitude -2.93 the URI becomes google.navigation:q=43.26,-2.93.
            if(info.google_maps_latitud != null && info.google_maps_longitud != null) {
                google_maps.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri gmmIntentUri = Uri.parse("google.navigation:q="+ info.google_maps_latitud + "," + info.google_maps_longitud);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // resolveActivity returns null when no installed app handles this intent.
                        // The tap is then ignored instead of throwing ActivityNotFoundException.
                        if (mapIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                            view.getContext().startActivity(mapIntent);
                        }
                    }
                });
            }

        }

    }



}
