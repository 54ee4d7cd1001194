/*
 * Defines the fixed categories of analytics events as enums, and a tracker whose methods take
 * those categories plus free-text labels or values. Constructing the tracker logs its creation
 * through App's logger and then calls setup(). In the code shown, every method body other than the
 * constructor is empty, so tracking calls return without recording anything.
 */
package es.midetec.culturemapp.core.util;

import es.midetec.culturemapp.App;

public final class AnalyticsEventInfo {

    /**
     * Passed as the type argument of trackFicha and trackFichaWithLabel.
     */
    public enum TipoDeFicha {
        Planta, PlantaVisita, PlantaPersonalizada, PlantaZona, PlantaPlano, Zona, ZonaPlano, Visita, VisitaPersonalizada, AgendaAirheads, AgendaPartners, AgendaExecutive, AgendaCustom, PoiStartAndEngage, PoiAtmosphere, PoiHalls, Sponsors, Profile, Speaker, Info, News, Contest
    }

    public enum TipoVisita {
        Personalizada, Guiada
    }

    /**
     * Paired with a TipoVisita in trackVisit; the Progreso constants mark 25, 50, 75 and 100
     * percent steps between Iniciada and Finalizada.
     */
    public enum TipoEventoVisita {
        Iniciada, Progreso_25, Progreso_50, Progreso_75, Progreso_100, Finalizada
    }

    /**
     * Names such as AgendaAirheads repeat across several enums here, but each enum is its own
     * type, so a TipoPdf constant cannot be passed where a TipoCompartir or TipoRouting is
     * expected.
     */
    public enum TipoPdf {
        AgendaAirheads, AgendaPartners, AgendaExecutive, AgendaCustom
    }

    public enum TipoQA {
        AgendaAirheads, AgendaPartners, AgendaExecutive, AgendaCustom, General
    }

    public enum TipoSurvey  {
        AgendaAirheads, AgendaPartners, AgendaExecutive, AgendaCustom, General
    }

    public enum TipoCompartir {
        Planta, Zona, AgendaAirheads, AgendaPartners, AgendaExecutive, AgendaCustom
    }

    public enum TipoAudio {
        Planta, Zona
    }

    public enum TipoRouting {
        Planta, Zona, AgendaAirheads, AgendaPartners, AgendaExecutive, AgendaCustom, Sponsors, Poi
    }

    /**
     * The log call runs before setup(), so the creation message appears even if setup() later
     * throws; since the class is final, setup() cannot be overridden and a subclass cannot change
     * this order.
     */
    public AnalyticsEventInfo() {
        App.getLogger().log(AnalyticsEventInfo.class, "Creada clase para registrar los eventos");
        setup();
    }

    public void setup() {
    }

    public void flush() {
    }

    public <T> void registerClass(@SuppressWarnings("unused") Class<T> clazz) {
    }

    public void trackEvent(@SuppressWarnings("unused") String value) {

    }

    public void trackEventWithValue(@SuppressWarnings("unused") String type, @SuppressWarnings("unused") String value) {
    }

    public void trackFicha(@SuppressWarnings("unused") TipoDeFicha type, @SuppressWarnings("unused") String value) {
    }

    public void trackFichaWithLabel(@SuppressWarnings("unused") TipoDeFicha type, @SuppressWarnings("unused") String label, @SuppressWarnings("unused") String value) {
    }

    /**
     * Unlike the other tracking methods, this one also takes the distance as a float, next to the
     * label value.
     */
    public void trackVisit(@SuppressWarnings("unused") TipoVisita tipo, @SuppressWarnings("unused") TipoEventoVisita event, @SuppressWarnings("unused") String value, @SuppressWarnings("unused") float distance) {
    }

    public void trackShare(@SuppressWarnings("unused") TipoCompartir tipo, @SuppressWarnings("unused") String label) {
    }

    public void trackAudio(@SuppressWarnings("unused") TipoAudio tipo, @SuppressWarnings("unused") String label) {
    }

    public void trackRouting(@SuppressWarnings("unused") TipoRouting tipo, @SuppressWarnings("unused") String label) {
    }

    /**
     * Coordinates and precision are float rather than double, so callers holding double
     * coordinates must narrow them before calling.
     */
    public void trackLocation(@SuppressWarnings("unused") float latitude, @SuppressWarnings("unused") float longitude, @SuppressWarnings("unused") String mensaje, @SuppressWarnings("unused") float precission) {
    }

}
