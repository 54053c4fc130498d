/*
 * Tells the MainActivity given at construction that a page finished loading by calling its onReady
 * on every onPageFinished; a null activity would fail there.
 */
package com.alretia.guiaypf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GuiaWebViewClient extends WebViewClient {

	private MainActivity _activity;
	
	public GuiaWebViewClient(MainActivity activity) {
		_activity = activity;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	//-->LA PAGINA ESTA LISTA:
        getActivity().onReady();
    }
    
    //-->SETTERS/GETTERS
    
    private MainActivity getActivity() {
    	return _activity;
    }
}
