/*
 * Exposes an android.os.Handler to callers through one getter.
 */
package app.config;

import android.os.Handler;

public interface HandlerProvider {
    public Handler getHandler();
}
