/*
 * Tests the work-list adapters by building rows directly with getView and a null parent. One test
 * checks the section letters of the alphabetical list when rows are built from the bottom up. The
 * other checks that a row exists for a work added in a second addAll.
 */
package app.ui.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObraAlphaAdapterTest {

    /**
     * Uses the title as the id too, so rows can be told apart by their title alone.
     */
    private static Obra obra(String titulo) {
        Obra obra = new Obra();
        obra.id = titulo;
        obra.titulo = titulo;
        return obra;
    }

    @Test
    public void aRowShowsItsLetterOnlyWhenThePreviousRowHasAnotherWhicheverRowIsBuiltFirst() {
        // Resource 0 and a null last argument are enough for these rows.
        ObraAlphaAdapter adapter = new ObraAlphaAdapter(App.getComponent(Context.class), 0, new ArrayList<Obra>(), null);
        adapter.addAll(Arrays.asList(obra("Arco"), obra("Ástil"), obra("Barco")));

        // Subiendo por la lista: la fila 2 se construye antes que la 1
        TextView b = adapter.getView(2, null, null).findViewById(R.id.textSection);
        TextView a2 = adapter.getView(1, null, null).findViewById(R.id.textSection);
        TextView a1 = adapter.getView(0, null, null).findViewById(R.id.textSection);

        assertEquals("B", b.getText().toString());
        // "Ástil" falls in the same section as "Arco", so the accented letter does not start a new
        // section and the header is hidden.
        assertEquals(View.GONE, a2.getVisibility());
        assertEquals("A", a1.getText().toString());
        // There are two sections, A and B, and section 1 ("B") starts at position 2.
        assertArrayEquals(new Object[] {"A", "B"}, adapter.getSections());
        assertEquals(2, adapter.getPositionForSection(1));
    }

    @Test
    public void theWorksListBuildsARowForWorksAddedAfterOthers() {
        ObraAdapter adapter = new ObraAdapter(App.getComponent(Context.class), 0, new ArrayList<Obra>(), null);
        adapter.addAll(Arrays.asList(obra("Arco")));
        // The second addAll appends after the first, so "Barco" is at position 1.
        adapter.addAll(Arrays.asList(obra("Barco")));

        TextView titulo = adapter.getView(1, null, null).findViewById(R.id.obras_adapter_populares_titulo);
        assertEquals("Barco", titulo.getText().toString());
    }
}
