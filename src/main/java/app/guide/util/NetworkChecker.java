/*
 * Reports whether the device has a connected, available active network, asking the
 * ConnectivityManager through the app's Context component; with no Context registered it returns
 * false.
 */
package app.guide.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import es.midetec.culturemapp.App;

public final class NetworkChecker {
    public static synchronized boolean isNetworkAvailable(){
        if(App.getComponent(Context.class)==null)
            return false;
        ConnectivityManager cm =  (ConnectivityManager) App.getComponent(Context.class).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }
}
