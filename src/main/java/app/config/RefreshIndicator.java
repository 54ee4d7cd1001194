/*
 * Lets code set and query whether a refresh is in progress.
 */
package app.config;

public interface RefreshIndicator {
    public void setRefreshing(boolean val);
    public boolean isRefreshing();
}
