/*
 * Lists diary chats as rows, each built fresh from a DiaryChat on every getView call and filled
 * with its name, short description, time and day label. getView looks up the previous item's day
 * number and passes it into the row. The row uses it to show a day header only where the day
 * changes. Each row also shades itself from the chat's own pos field.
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
import es.midetec.culturemapp.core.domain.DiaryChat;
import es.midetec.riabilbao.R;

import java.util.List;

public class DiaryChatAdapter extends ArrayAdapter<DiaryChat> {

    public DiaryChatAdapter(Context context, int textViewResourceId, List<DiaryChat> chats, RefreshIndicator imageLoader, int tipo){
        super(context, textViewResourceId, chats);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DiaryChat chat = super.getItem(position);

        // Position 0 has no predecessor, so it is compared against 0, and the first row shows a
        // header unless its day number is 0. For days 1, 1, 2 the headers land on positions 0 and
        // 2.
        int previous_dia = 0;
        if(position != 0)
            previous_dia = super.getItem(position - 1).getDiaNumber();

        // convertView is not reused, so every call inflates a new row.
        return new DiaryChatRow(super.getContext(),chat, previous_dia);
    }

    public class DiaryChatRow extends LinearLayout{
        public DiaryChatRow(Context context,DiaryChat diaChat, int previous_dia){
            super(context);

            View linearLayout = LinearLayout.inflate(context,R.layout.adapter_diarychats_line,this);
            LinearLayout frame = (LinearLayout)linearLayout.findViewById(R.id.obras_adapter_salas_frame);

            TextView dia_text = (TextView)linearLayout.findViewById(R.id.chats_adapter_line_day_text);
            TextView hora_text = (TextView)linearLayout.findViewById(R.id.chats_adapter_line_hora_text);

            ImageView star = (ImageView) linearLayout.findViewById(R.id.diarychats_adapter_starred);
            TextView titulo_text = (TextView)linearLayout.findViewById(R.id.obras_adapter_salas_titulo);
            TextView descripcion_text = (TextView)linearLayout.findViewById(R.id.obras_adapter_salas_autor);

            titulo_text.setText(diaChat.nombre);
            descripcion_text.setText(diaChat.descripcion_corta);
            hora_text.setText(diaChat.hora);
            // The day label is the localized "day" string, a space, then the chat's day text.
            dia_text.setText(getResources().getString(R.string.day) + " " + diaChat.dia_texto);

            // Rows are always new, so the header keeps the layout's default visibility unless this
            // branch shows it with the day text.
            if(previous_dia != diaChat.getDiaNumber()){
                View header = linearLayout.findViewById(R.id.diarychats_adapter_header);
                TextView header_text = (TextView)linearLayout.findViewById(R.id.diarychats_adapter_header_text);
                header.setVisibility(VISIBLE);
                header_text.setText(diaChat.dia_texto);
            }

            // Shading follows the chat's pos field, not the list position: even pos values get the
            // alternate gray, and odd ones keep the layout background.
            if(diaChat.pos % 2 ==0) {
                frame.setBackgroundColor(ContextCompat.getColor(context,R.color.alternategray));
            }
        }

    }

}
