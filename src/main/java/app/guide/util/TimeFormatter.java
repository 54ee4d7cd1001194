package app.guide.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TimeFormatter {

    /**
     * Formats a duration in milliseconds as two-digit fields joined by ':', with the hours, minutes
     * and seconds each shown when asked for. The first field shown takes all the time above it,
     * so 3725000 ms without hours gives "62:05".
     */
    public static String formatDuration(int millis, boolean hours, boolean minutes, boolean seconds) {
        long rest = millis / 1000;
        long[] units = {3600, 60, 1};
        boolean[] shown = {hours, minutes, seconds};
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < units.length; i++) {
            if (shown[i]) {
                long value = rest / units[i];
                rest %= units[i];
                fields.add(String.format(Locale.ROOT, "%02d", value));
            }
        }
        return String.join(":", fields);
    }
}
