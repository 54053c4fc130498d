/*
 * Hosts the WebView guide page and connects it to the device. Start-up runs in stages: onCreate
 * only starts the security step. onSecuritySuccess builds the layout, utils and JavaScript
 * interface, prepares folders and list files, registers the connectivity receiver and loads the
 * page with connection flags in its URL. onReady then marks the page ready, sends the start data
 * and starts a periodic connection check; pause cancels that timer, and resume rebuilds the files
 * and restarts it. Until onSecuritySuccess has run, getUtils() and getInterfaceDevice() return
 * null, which is why the lifecycle and key handlers test them.
 */
package com.alretia.guiaypf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alretia.guiaypf.utils.ActivityUtils;
import com.alretia.guiaypf.utils.Security;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	/**
	 * Period in milliseconds between connection checks in _applyCheckInterval; the first check
	 * runs at once.
	 */
	static int TIME_CHECK_CONNECTION = 5000;
	
	/**
	 * Folder layout under external storage: ypf-guia/ holds data/ for the list and user files and
	 * tiles/ for the tiles.
	 */
	static String STORAGE_FOLDER = "ypf-guia";
	static String DATA_FOLDER = "data";
	static String TILES_FOLDER = "tiles";
	
	/**
	 * Each list file defines a JavaScript variable named by its key; the names and keys are also
	 * sent to the page in the onStart JSON.
	 */
	static String TILES_FILE = "TilesList.js"; 
	static String TILES_KEY = "TILES_LIST";
	
	static String MAPS_FILE = "UserMapsList.js"; 
	static String MAPS_KEY = "MAPS_LIST";
	
	static String ROUTES_FILE = "UserRoutesList.js"; 
	static String ROUTES_KEY = "ROUTES_LIST";
	
	/**
	 * File-name prefixes that getFilesByPrefix uses to pick the user map and route files for the
	 * list files.
	 */
	public static String PREFIX_MAP_NAME = "UserMap"; 
	public static String PREFIX_ROUTE_NAME = "UserRoute"; 
	
	/**
	 * Public so GuiaJavaScriptInterface can load javascript: URLs into it; it is null until
	 * _initialize runs.
	 */
	public WebView browser;
	
	private GuiaJavaScriptInterface _interfaceDevice;
	private ActivityUtils _utils;
	private Timer _interval;
	private Security _security;
	private BroadcastReceiver _broadcastReceiver;
	/**
	 * Set in onReady; until then the connectivity receiver ignores broadcasts.
	 */
	private boolean _htmlReady = false;
	/**
	 * Lets onResume tell a return from pause apart from the first resume after creation.
	 */
	private boolean _paused = false;
	/**
	 * Connection states read just before the page loads; they are sent in the URL and again to
	 * notifyBrowserStart, so both agree.
	 */
	private boolean _internetConnection = false;
	private boolean _gpsConnection = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        log("Event: CREATE");
        
        // Nothing else is set up here; the rest waits for onSecuritySuccess.
        _applySecurity();
    }
        
    //-->SECURITY:
    
    private void _applySecurity() {
    	try {
	        _security = new Security(this);
	        _security.apply();
    	} catch(Exception e) {
    		// A failure is only logged, and no further start-up happens here.
    		log("Problemas al verificar la seguridad: "+e.getLocalizedMessage());
    	}
    }
    
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
    	// Forwards permission results to the Security object created in _applySecurity.
    	_security.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Order matters here. _initialize sets the browser, utils and interface that the later steps
     * use. The interface is added before the page loads, so its script can reach InterfaceDevice
     * from the start.
     */
    public void onSecuritySuccess() {
    	log("Event: SECURITY SUCCESS");
    	
    	//-->INICIALIZO:
    	_initialize();
    	
    	//-->CONFIGURO:
    	_setWebSettings();
    	
    	//-->RECEPTOR DE CAMBIOS DE CONEXION:
        _broadcastReceiver = new GuiaBroadcastReceiver(this);
        // Connectivity changes reach GuiaBroadcastReceiver, which forwards them only once the page
        // is ready; the receiver is unregistered in onDestroy.
        registerReceiver(_broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        //-->EXPONGO METODOS EN JS:
        browser.addJavascriptInterface(_interfaceDevice, "InterfaceDevice");
        
        //-->CARGO EL ARCHIVO:
        _loadHTML();
    }
    
    /**
     * Only logs. The layout is set only in _initialize, so after this the activity has no content
     * view.
     */
    public void onSecurityError() {
    	log("Event: SECURITY ERROR");
    }
        
    //-->INITIALIZE:
    
    private void _initialize() {
    	//-->CONFIGURACION BASICA:
    	setContentView(R.layout.activity_main);
    	
    	//-->BROWSER:
        browser = findViewById(R.id.webkit);
        
    	//-->UTILS:
        _utils = new ActivityUtils(this);
        
        //-->INTERFAZ DEVICE:
        _interfaceDevice = new GuiaJavaScriptInterface(this);
    
        //-->CARPETAS DE TRABAJO:
        _createFolders();
        
        //-->ARCHIVOS DE TRABAJO:
        _createAppFiles();
    }
    
    /**
     * The data and tiles folders are created only when createFolder reports true for the storage
     * folder. This also runs again on every resume after a pause.
     */
    private void _createFolders() {
    	if(getUtils().createFolder(getExternalStorageFolder())) {
    		//-->CREO LA CARPETA DONDE SE GUARDAN ARCHIVOS DE MAPAS/RUTAS:
			getUtils().createFolder(getExternalDataFolder());
    		
    		//-->CREO LA CARPETA DONDE SE GUARDAN LOS TILES:
    		getUtils().createFolder(getExternalTilesFolder());
    	}
    }
    
    /**
     * Rewrites all three list files from what is on storage, so each list matches storage at
     * start-up and after every resume.
     */
    private void _createAppFiles() {
    	//-->ARCHIVO DE TILES:
		_createTilesFile();
    	
    	//-->ARCHIVO DE MAPAS:
    	_createMapsFile();
    	
    	//-->ARCHIVO DE RUTAS:
    	_createRoutesFile();
    }
    
    private void _createTilesFile() {
    	//-->NOMBRE DEL ARCHIVO CON EL PATH:
    	String path =  getExternalTilesFolder() + TILES_FILE;
    	
        // A failure is only logged, so one bad list does not stop the maps and routes files from
        // being attempted.
        try {
    		//-->GENERO LA LISTA:
    		StringBuffer text = _makeTilesList();
    		
    		//-->GENERO EL ARCHIVO:
    		getUtils().saveFileText(path, text.toString());
    	} catch(Exception e) {
    		log("ERROR al generar el archivo '"+path+"': "+e.getLocalizedMessage());
    	}
    }
    
    /**
     * The output is one script line. Example: tiles a and b give var TILES_LIST = ["a","b"]; and
     * no tiles give var TILES_LIST = [];
     */
    private StringBuffer _makeTilesList() throws Exception {
		StringBuffer out = new StringBuffer();
		ArrayList<String> list = getUtils().getFilesTiles();
		
		//-->CABECERA:
		out.append("var "+TILES_KEY+" = [");
		
		//-->ITEMS:
	    for(int i=0; i<list.size();i++) {
	    	// A comma goes before every item but the first, so there is no trailing comma.
	    	if(i > 0) {
	    		out.append(",");
	    	}
	    	
	    	out.append("\""+list.get(i)+"\"");
	    }
	    
	    //-->CIERRE:
	    out.append("];");
	    
		return out;
    }

    private void _createMapsFile() {
    	//-->NOMBRE DEL ARCHIVO CON EL PATH:
    	String path =  getExternalDataFolder() + MAPS_FILE;
    	
        try {
    		//-->GENERO LA LISTA:
    		StringBuffer text = _makeMapsList(path);
    		
    		//-->GENERO EL ARCHIVO:
    		getUtils().saveFileText(path, text.toString());
    	} catch(Exception e) {
    		log("ERROR al generar el archivo '"+path+"': "+e.getLocalizedMessage());
    	}
    }
    
    /**
     * Uses the same format as the tiles list, with MAPS_KEY. The items are files starting with
     * UserMap, and MAPS_FILE is passed to getFilesByPrefix as well.
     */
    private StringBuffer _makeMapsList(String path) throws Exception {
		StringBuffer out = new StringBuffer();
		ArrayList<String> list = getUtils().getFilesByPrefix(PREFIX_MAP_NAME, MAPS_FILE);
		
		//-->CABECERA:
		out.append("var "+MAPS_KEY+" = [");
		
		//-->ITEMS:
	    for(int i=0; i<list.size();i++) {
	    	if(i > 0) {
	    		out.append(",");
	    	}
	    	
	    	out.append("\""+list.get(i)+"\"");
	    }
	    
	    //-->CIERRE:
	    out.append("];");
	    
		return out;
    }
    
    private void _createRoutesFile() {
    	//-->NOMBRE DEL ARCHIVO CON EL PATH:
    	String path =  getExternalDataFolder() + ROUTES_FILE;
    	
        try {
    		//-->GENERO LA LISTA:
    		StringBuffer text = _makeRoutesList(path);
    		
    		//-->GENERO EL ARCHIVO:
    		getUtils().saveFileText(path, text.toString());
    	} catch(Exception e) {
    		log("ERROR al generar el archivo '"+path+"': "+e.getLocalizedMessage());
    	}
    }
    
    /**
     * Same as the maps list, with the UserRoute prefix, ROUTES_FILE and ROUTES_KEY.
     */
    private StringBuffer _makeRoutesList(String path) throws Exception {
		StringBuffer out = new StringBuffer();
		ArrayList<String> list = getUtils().getFilesByPrefix(PREFIX_ROUTE_NAME, ROUTES_FILE);
		
		//-->CABECERA:
		out.append("var "+ROUTES_KEY+" = [");
		
		//-->ITEMS:
	    for(int i=0; i<list.size();i++) {
	    	if(i > 0) {
	    		out.append(",");
	    	}
	    	
	    	out.append("\""+list.get(i)+"\"");
	    }
	    
	    //-->CIERRE:
	    out.append("];");
	    
		return out;
    }
    
    //-->HTML MAIN FILE:
    
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void _setWebSettings() {
		//-->SETTINGS:
		WebSettings webSettings = browser.getSettings();			
		
		//-->FILE URL:
		webSettings.setAllowFileAccessFromFileURLs(false);
		// Script in file: URL pages may read neither other file URLs nor content from any other
		// origin.
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		
		//-->ENABLED DATABASE:
		webSettings.setDomStorageEnabled(true);
		// DOM storage and the database API stay available to the page's script.
		webSettings.setDatabaseEnabled(true);
		
		//-->VERSION PRIOR 4.4 IS REQUIRED THIS:
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    String databasePath = getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
		    webSettings.setDatabasePath(databasePath);
		}
		
		//-->SOFTWARE LAYER:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			browser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		//-->ZOOM DISABLED:
		webSettings.setSupportZoom(false);
		
		//-->GEOLOCATION:
		webSettings.setGeolocationEnabled(true);
		
		//-->SCRIPTING ACTIVATE:
		webSettings.setJavaScriptEnabled(true);
		
		//-->UTILIZO MI CHROMECLASS, JS Y SETTING LISTENERS:
		browser.setWebChromeClient(new GuiaWebChromeClient(this));
		browser.setWebViewClient(new GuiaWebViewClient(this));
	}
    
    /**
     * The states are read before the URL is built, since _getUrlParameters puts them in the query
     * string, and onReady later passes the same values to notifyBrowserStart.
     */
    private void _loadHTML() {
    	//-->ESTADO DE INTERNET Y GPS:
    	_internetConnection = getUtils().checkInternetConnection();
    	_gpsConnection = getUtils().checkGPSConnection();
    	
    	String params = _getUrlParameters();
    	String url = "file:///android_asset/www/GuiaYpf.html"+params;
    	
    	//-->CARGO:
        log("Load HTML => "+url);
        
        browser.loadUrl(url);
    }
    
    private String _getUrlParameters() {
    	String urlParams = getIntent().getDataString();
    
    	//-->INICIALIZO PARAMETROS:
    	if(urlParams == null) {
    		urlParams = "";
    	} else {
    		//-->DEFINO LOS PARAMETROS:
    		int pos = urlParams.indexOf("?");
    		
    		//-->SI EXISTEN, LO COMPLETO CON &:
    		if(pos != -1) {
    			// Everything after the first ? is kept as it is, with & in front so it joins the
    			// flag parameters.
    			urlParams = "&" + urlParams.substring(pos+1);
    		} else {
    			urlParams = "";
    		}
    	}
    	
    	//-->ARMO LA SECCION DE PARAMETROS:
    	urlParams = "?internet=" + (_internetConnection?"true":"false")
    			+ "&gps=" + (_gpsConnection?"true":"false")
    			+ urlParams;
    	
    	return urlParams;
    }
    
    //-->GETTERS/SETTERS:
    
    public boolean isHtmlReady() {
    	return _htmlReady;
    }
    
    public GuiaJavaScriptInterface getInterfaceDevice() {
    	return _interfaceDevice;
    }
    
    public ActivityUtils getUtils() {
    	return _utils;
    }
    
    public String getExternalStorageFolder() {
    	// Ends with a separator so names can be appended directly. The tiles and data folders
    	// follow the same form, and getDataFilePath relies on that for the data folder.
    	return Environment.getExternalStorageDirectory().toString() + File.separator
    			+ STORAGE_FOLDER + File.separator;
    }
    
    public String getExternalTilesFolder() {
    	return getExternalStorageFolder() + TILES_FOLDER + File.separator;
    }
    
    public String getExternalDataFolder() {
    	return getExternalStorageFolder() + DATA_FOLDER + File.separator;
    }
    
    //-->EVENTOS:
    
    public void onReady() {
    	log("Event: READY");
    	
    	//-->TRACKING:
    	getUtils().trackEvent("start");
    	
    	// Set before notifyBrowserStart, so from here on the receiver forwards connectivity
    	// changes.
    	_htmlReady = true;
    	
    	//-->NOTIFICO A HTML QUE ESTOY LISTO:
    	getInterfaceDevice().notifyBrowserStart(_internetConnection, _gpsConnection);
    	
    	//-->APLICO VALIDADORES DE CONEXION:
    	_applyCheckInterval();
    }
     
    @Override
    public void onStop() {
    	super.onStop();
    	
		log("Event: STOP");
    	
    	//-->TRACKING:
    	if(getUtils() != null) {
    		// getUtils() is null when security never succeeded, and tracking is skipped then.
    		getUtils().trackEvent("stop");
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
		log("Event: DESTROY");
    	
		//-->LIBERO EL RECEPTOR Y EL GPS:
		if(getUtils() != null) {
			// A non-null getUtils() means onSecuritySuccess ran, which is also when the receiver
			// was registered, so this unregister has a matching register.
			unregisterReceiver(_broadcastReceiver);
			getUtils().deactivateGPS();
		}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
		log("Event: PAUSE");
    	
		//-->SETEO TOGGLE DE PAUSED:
		_paused = true;
		
    	//-->CANCELO LOS INTERVALOS:
		if(_interval != null) {
			// A cancelled Timer cannot be scheduled again, which is why _applyCheckInterval always
			// makes a new one.
			_interval.cancel();
		}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
		log("Event: RESUME");
    	
    	// Skips the first resume after creation, since _paused starts false, and skips when
    	// start-up never finished. After a real pause it rebuilds the folders and list files and
    	// restarts the connection checks.
    	if(_paused && getUtils() != null) {
			_paused = false;
			
	    	//-->CARPETAS DE TRABAJO:
			_createFolders();
	        
	        //-->ARCHIVOS DE TRABAJO:
	        _createAppFiles();
			
	    	//-->APLICO VALIDADORES DE CONEXION:
	    	_applyCheckInterval();
    	}
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if(getInterfaceDevice() == null) {
    		return super.onKeyUp(keyCode, event);
    	}
    	
    	if(keyCode == KeyEvent.KEYCODE_MENU) {
    		getInterfaceDevice().notifyBrowserMenuButton();
    	} else if(keyCode == KeyEvent.KEYCODE_BACK) {
    		getInterfaceDevice().notifyBrowserBackButton();
    	}
    	
        // Returns true for every key once the interface exists, so Back does not close the
        // activity; the page decides what Back and Menu do.
        return true; 
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(getInterfaceDevice() == null) {
    		return super.onKeyDown(keyCode, event);
    	}
    	
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
           getInterfaceDevice().notifyBrowserZoomDown();
        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        	getInterfaceDevice().notifyBrowserZoomUp();
        }
        
        // Every key press is consumed once the interface exists; the volume keys are sent to the
        // page as zoom steps.
        return true; 
    }
    
    public void _applyCheckInterval() {
        // Makes a new Timer each time, since onPause cancels the old one. The task runs on the
        // timer thread with no delay and then every TIME_CHECK_CONNECTION ms, and the notify
        // methods move any page update to the UI thread.
        _interval = new Timer();
    	
    	_interval.schedule(new TimerTask() {
    	    @Override
    	    public void run() {
    	    	//-->VALIDO CONEXION A INTERNET:
    	    	getInterfaceDevice().notifyBrowserInternetConnection();
    	    	
    	    	//-->VALIDO CONEXION GPS:
    	    	getInterfaceDevice().notifyBrowserGPSConnection();
    	    }
	    }, 0, TIME_CHECK_CONNECTION);
    }
    
    //-->LOG:
    
    public void log(String value) {
		// Writes to standard output with a ---> prefix; used for every lifecycle event and every
		// JavaScript command.
		System.out.println("--->"+value);
	}
}
