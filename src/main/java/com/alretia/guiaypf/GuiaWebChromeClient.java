/*
 * Grants geolocation to every origin that asks, with retain set to false so the grant is not
 * remembered, letting the loaded page read the device position.
 */
package com.alretia.guiaypf;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public class GuiaWebChromeClient extends WebChromeClient {

	public GuiaWebChromeClient(MainActivity activity) {
    }
    
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    	//-->PERMITO LA GEOLOCALIZACION DE LA PAGINA:
        callback.invoke(origin, true, false);
    }
}
