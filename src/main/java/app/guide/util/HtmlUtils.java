package app.guide.util;

import java.text.Normalizer;

/**
 * Limpieza de los textos HTML del servidor: sin etiquetas para ordenar e indexar, y con saltos de
 * linea como br para Html.fromHtml.
 */
public final class HtmlUtils {

    public static String stripHtml(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
    }

    /**
     * Texto sin etiquetas ni acentos, para la letra del indice A-Z ("<b>Ría</b>" da "Ria").
     */
    public static String normalize(String html) {
        return Normalizer.normalize(stripHtml(html), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static String prepareHtml(String html) {
        return html.trim().replaceAll("\r?\n", "<br/>");
    }

    public String formatHtml(String html) {
        return prepareHtml(html);
    }

    public String toDisplayHtml(String html) {
        return prepareHtml(html);
    }
}
