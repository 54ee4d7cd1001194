/*
 * Holds two enums of named constants, agenda kinds and notification kinds, with no fields or
 * behaviour of their own.
 */
package es.midetec.culturemapp.core;

public final class Configuration {

    public enum AgendaType {
        Unknown,
        Airheads,
        Partners,
        Executives,
        Custom
    }

    public enum NotificationType {
        Bluetooth,
        Beacon,
        Badge,
        Badge_info,
        Badge_list
    }
}
