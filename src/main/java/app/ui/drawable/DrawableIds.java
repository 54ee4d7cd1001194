/*
 * Holds fixed int constants with drawable-style names for other code to reference. The first
 * twelve are compile-time constants set in their declarations. above_shadow and below_shadow are
 * assigned in a static initializer, so they are not compile-time constants and are read from this
 * class at run time.
 */
package app.ui.drawable;

public final class DrawableIds {

    public static final int notification_bg = 2131230969;
    public static final int notification_bg_low = 2131230970;
    public static final int notification_bg_low_normal = 2131230971;
    public static final int notification_bg_low_pressed = 2131230972;
    public static final int notification_bg_normal = 2131230973;
    public static final int notification_bg_normal_pressed = 2131230974;
    public static final int notification_icon_background = 2131230975;
    public static final int notification_template_icon_bg = 2131230976;
    public static final int notification_template_icon_low_bg = 2131230977;
    public static final int notification_tile_bg = 2131230978;
    public static final int notify_panel_notification_icon_bg = 2131230979;
    public static final int notification_action_background = 2131230968;
    public static final int above_shadow;
    public static final int below_shadow;

    static {
        above_shadow = 2131230818;
        below_shadow = 2131230823;
    }

}
