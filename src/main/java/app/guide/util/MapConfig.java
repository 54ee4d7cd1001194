package app.guide.util;

import com.valrorio.meridian.maps.MapOptions;

/**
 * Opciones con que la app muestra sus mapas.
 */
public class MapConfig {

    public static MapOptions createDefaultOptions() {
        return MapOptions.getDefaultOptions();
    }
}
