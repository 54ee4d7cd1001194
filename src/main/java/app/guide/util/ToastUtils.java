package app.guide.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages for the user. The four names show the same long toast.
 */
public final class ToastUtils {
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String message) {
        show(context, message);
    }

    public static void showErrorToast(Context context, String message) {
        show(context, message);
    }

    public static void showAlert(Context context, String message) {
        show(context, message);
    }
}
