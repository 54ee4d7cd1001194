package es.midetec.riabilbao.core.domain;

import es.midetec.culturemapp.core.domain.BaseDomain;

/**
 * Placemarks de las seis islas del juego, uno por nivel.
 */
public class GamePlacemarks extends BaseDomain {

    public String island_1;
    public String island_2;
    public String island_3;
    public String island_4;
    public String island_5;
    public String island_6;
}
