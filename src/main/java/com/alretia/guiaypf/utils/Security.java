/*
 * Requests the coarse and fine location and the external storage read and write runtime
 * permissions on API 23 and later. It tells the activity the outcome through onSecuritySuccess or
 * onSecurityError. apply starts the process. When a request is made, the activity must pass its
 * onRequestPermissionsResult on to this object, which then reports. On older versions, or when
 * every permission is already granted, success is reported at once.
 */
package com.alretia.guiaypf.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.alretia.guiaypf.MainActivity;

/**
 * Security - Seguridad Android (sdk 23+)
 * Activa la configuracion basica de seguridad de la app.
 */
public class Security {
    /**
     * The request code that tags this request. Results carrying any other code are ignored.
     */
    private static final int REQUEST_OK = 255;
    private static final int SECURITY_VERSION = 23;
    private static String[] PERMISSIONS = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private MainActivity _activity;

    public Security(MainActivity activity) {
        this._activity = activity;
    }

    /**
     * Aplica los permisos de la aplicacion.
     *
     * Si ya estan concedidos se llama al metodo MainActivity.onSecuritySuccess.
     *
     */
    public void apply()
    {
        // The && short-circuits, so on versions below 23 the permission check is never made.
        if (Build.VERSION.SDK_INT >= SECURITY_VERSION  && !this._hasPermissions()) {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, REQUEST_OK);
        } else {
            this.getActivity().onSecuritySuccess();
        }
    }

    /**
     * Verifica si existen todos los permisos necesarios.
     *
     * @return true: tiene todos los permisos, false: falta un permiso.
     */
    private boolean _hasPermissions()
    {
        // Stops at the first permission that is not granted.
        boolean out = true;
        for (String permission: PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
            {
                out = false;
                break;
            }
        }
        return out;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_OK) {
            if(this._checkPermissions(requestCode, grantResults))
            {
                this.getActivity().onSecuritySuccess();
            } else {
                this.getActivity().onSecurityError();
            }
        }
    }

    public boolean _checkPermissions(int requestCode, int[] grantResults)
    {
        // Needs one result per requested permission. An empty array, which Android returns when
        // the request is interrupted, counts as failure.
        boolean out = (grantResults.length == PERMISSIONS.length);
        if(out)
        {
            for(int i = 0; i < grantResults.length; i++)
            {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                    out = false;
                    break;
                }
            }
        }
        return out;
    }

    private MainActivity getActivity() {
        return this._activity;
    }
}
