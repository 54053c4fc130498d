/*
 * A single object, built by the main activity, that gathers network checks, GPS, analytics, file
 * and map tile helpers. Its constructor creates every helper at once, so the GPS helper starts
 * listening for updates as soon as this object exists. Most methods pass straight through to one
 * helper. getFilesTiles and getFilesByPrefix also look up a folder on the activity and filter the
 * names they get back. Tile save and remove run in the background and report through a named
 * callback, while plain file save and remove run on the calling thread and throw on failure.
 */
package com.alretia.guiaypf.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alretia.guiaypf.MainActivity;

import java.util.ArrayList;

public class ActivityUtils {
    private MainActivity _activity;
    private ConnectivityManager _connection;
    private GPSLocation _gpsLocation;
    private Tracker _tracker;
    private FilesUtils _filesUtils;
    private TilesUtils _tilesUtils;

    public ActivityUtils(MainActivity activity) {
        this._activity = activity;
        // Looked up once and reused by every checkInternetConnection call.
        this._connection = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Creating GPSLocation registers for GPS updates straight away, and deactivateGPS is the
        // only method here that stops them.
        this._gpsLocation = new GPSLocation(activity);
        this._tracker = new Tracker(activity);
        this._filesUtils = new FilesUtils(activity);
        this._tilesUtils = new TilesUtils(activity);
    }

    /**
     * Returns true if either the Wi-Fi or the mobile network reports connected. A null
     * NetworkInfo, for a radio the device lacks, counts as not connected. Any exception is logged
     * and gives false.
     */
    public boolean checkInternetConnection() {
        boolean out = false;
        try {
            NetworkInfo wifi = _connection.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isWifi = (wifi != null) ? wifi.isConnected() : false;
            NetworkInfo mobile = _connection.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isMobile = (mobile != null) ? mobile.isConnected() : false;
            out = (isWifi || isMobile);
        } catch(Exception e) {
            this.getActivity().log("Problemas al chequear la conexion a internet: " + e.getLocalizedMessage());
        }
        return out;
    }

    /**
     * Reports whether the GPS provider is switched on in settings, not whether a fix exists.
     * Errors are logged and give false.
     */
    public boolean checkGPSConnection() {
        boolean out = false;
        try {
            out = this._gpsLocation.isActive();
        } catch(Exception e) {
            this.getActivity().log("Problemas al chequear la conexion de GPS: " + e.getLocalizedMessage());
        }
        return out;
    }

    /**
     * Gives "lat;lon", or an empty string while no location is known.
     */
    public String getGPSLocation() {
        return this._gpsLocation.getCoordinates();
    }

    public void deactivateGPS() {
        this._gpsLocation.deactivate();
    }

    public void trackEvent(String name) {
        this._tracker.sendEvent(name);
    }

    public void tracking(String category, String action, String label) {
        this._tracker.send(category, action, label);
    }

    public boolean createFolder(String path)
    {
        return this._filesUtils.createFolder(path);
    }

    public boolean existFile(String fileName){
        return this._filesUtils.existFile(fileName);
    }

    public ArrayList<String> getFilesList(String folder, String extension) {
        return this._filesUtils.getFilesList(folder, extension);
    }

    public void saveFileText(String fileName, String data) throws Exception
    {
        this._filesUtils.saveFileText(fileName, data);
    }

    public void saveFileImage(String url, String fileName) throws Exception {
        this._filesUtils.saveFileImage(url, fileName);
    }

    /**
     * Returns at once. The outcome reaches the JavaScript callback named by callback, not the
     * caller.
     */
    public void saveFileTile(String url, String fileName, String callback) throws Exception {
        this._tilesUtils.saveFileImage(url, fileName, callback);
    }

    public void removeFileTile(String fileName, String callback) throws Exception {
        this._tilesUtils.removeFileImage(fileName, callback);
    }

    public void removeFile(String fileName) throws Exception {
        this._filesUtils.removeFile(fileName);
    }

    /**
     * Returns bare file names ending in .png, with any letter case, and no folder part.
     */
    public ArrayList<String> getFilesTiles() {
        String folder = this.getActivity().getExternalTilesFolder();
        return this.getFilesList(folder, "png");
    }

    /**
     * The prefix match is case-sensitive, and exception must equal a whole name including ".js".
     * For example, prefix "datos_" with exception "datos_a.js" over [datos_a.js, datos_b.js,
     * otro.js] gives [datos_b.js].
     */
    public ArrayList<String> getFilesByPrefix(String prefix, String exception) {
        String folder = this.getActivity().getExternalDataFolder();
        ArrayList<String> files = this.getFilesList(folder, "js");
        ArrayList<String> out = new ArrayList<String>();
        for(int i = 0; i < files.size(); i++) {
            String file = files.get(i);
            if(file.startsWith(prefix) && !file.equals(exception)) {
                out.add(file);
            }
        }
        return out;
    }

    private MainActivity getActivity() { return this._activity; }
}
