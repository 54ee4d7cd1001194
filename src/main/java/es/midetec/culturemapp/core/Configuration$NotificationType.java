package es.midetec.culturemapp.core;

/**
 * Ordinals follow declaration order; inserting or reordering constants shifts them.
 */
public enum Configuration$NotificationType {
    Bluetooth,
    Beacon,
    Badge,
    Badge_info,
    Badge_list
}
