package es.midetec.culturemapp.core;

/**
 * Declaration order fixes the ordinals; Unknown is ordinal 0.
 */
public enum Configuration$AgendaType {
    Unknown,
    Airheads,
    Partners,
    Executives,
    Custom
}
