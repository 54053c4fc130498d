/*
 * Bridges the WebView page and the device: page script calls the @JavascriptInterface methods, and
 * results and device events go back as calls on the page's DeviceInterface object. Every outbound
 * call goes through executeJS, which moves to the UI thread and then loads a javascript: URL,
 * dropping the call while a text field is focused. File saves and deletes run in AsyncTasks and
 * answer through onOperationSuccess or onOperationError with the caller's callback name, after
 * getDataFilePath confines the path to the data folder. Internet and GPS flags are cached here,
 * seeded by notifyBrowserStart, so the page hears only of changes. Large texts can be sent in
 * pieces with beginWrite, write and endWrite, in that order.
 */
package com.alretia.guiaypf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.alretia.guiaypf.utils.ActivityUtils;

import java.io.File;
import java.io.IOException;

public class GuiaJavaScriptInterface {
	private MainActivity _activity;
	/**
	 * Holds only the most recent toast, so cancelToast dismisses that one; earlier toasts can no
	 * longer be reached.
	 */
	private Toast _toast = null;
	/**
	 * Last internet and GPS states sent to the page; the notify methods compare against these so
	 * they send only changes, and notifyBrowserStart overwrites both.
	 */
	private boolean _internetConnection = false;
	private boolean _gpsConnection = false;
	/**
	 * Buffer for chunked writes; it is null until beginWrite runs, so write and endWrite need
	 * beginWrite first.
	 */
	private StringBuffer _textToSave = null;
	
	public GuiaJavaScriptInterface(MainActivity activity) {
		_activity = activity;
    }
    
	@JavascriptInterface
    public void showToast(String text) {
		_toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
    	_toast.show();
	}
	
	@JavascriptInterface
	public void cancelToast() {
		if(_toast != null) {
			_toast.cancel();
		}
	}
		
	@JavascriptInterface
	public void showDialog(String title, String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(title);
		dialog.setPositiveButton("OK", null);
		dialog.setMessage(msg);
		dialog.show();
	}
	
	@JavascriptInterface
	public void closeApp(String title, String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(title);
		// Nothing closes until the user presses OK, which kills this process by its own pid and
		// then exits the VM with status 1.
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				android.os.Process.killProcess(android.os.Process.myPid());
		        System.exit(1);
			}
		});
		dialog.setMessage(msg);
		dialog.show();
	}
	
	@JavascriptInterface
    public void exitApp() {
		// Moves the whole task to the background without finishing the activity, so returning
		// shows the same loaded page unless the system has ended it meanwhile.
		getActivity().moveTaskToBack(true);
	}
	
	@JavascriptInterface
	public void beginWrite() {
		// Makes a new buffer on every call, discarding any unfinished earlier write sequence.
		_textToSave = new StringBuffer(); 
	}
	
	@JavascriptInterface
	public void write(String text) {
		// Chunks are appended in call order, so the page must send them in sequence.
		_textToSave.append(text);
	}
	
	/**
	 * Saves the collected chunks through the same asynchronous path as saveToFile. The buffer is
	 * not cleared, so another endWrite without beginWrite saves the same text again.
	 */
	@JavascriptInterface
	public void endWrite(String callback, String path) {
		//-->GUARDO EL ARCHIVO:
		saveToFile(callback, path, _textToSave.toString());
	}
	
	@JavascriptInterface
	public void saveToFile(String callback, String path, String text) {
		// Makes a new AsyncTask per call, since an AsyncTask instance can run only once. Arguments
		// go in the order SaveToFile reads them: path, text, callback.
		SaveToFile saveToFile = new SaveToFile();
		saveToFile.execute(path, text, callback);
	}
	
	@JavascriptInterface
	public void removeFile(String callback, String path) {
		// Arguments go in the order RemoveFile reads them: path, then callback.
		RemoveFile removeFile = new RemoveFile();
		removeFile.execute(path, callback);
	}
	
    @JavascriptInterface
    public void saveTile(String callback, String url, String path) {
    	// Only exceptions raised while starting the request reach onOperationError here; the
    	// callback name is handed to getUtils() together with the url and path.
    	try {
    		//-->ENVIO LA SOLICITUD PARA DESCARGAR EL TILE:
	        getUtils().saveFileTile(url, path, callback);
    	} catch(Exception e) {
        	applyOnError(callback, e);
        }
    }
    
    @JavascriptInterface
    public void removeTile(String callback, String path) {
    	try {
    		//-->ENVIO LA SOLICITUD PARA ELIMINAR EL TILE:
	        getUtils().removeFileTile(path, callback);
    	} catch(Exception e) {
        	applyOnError(callback, e);
        }
    }
    
    @JavascriptInterface
    public void calculateGPSLocation() {
    	try {
    		// The JSON is wrapped in single quotes so it arrives as a string literal, and the
    		// fixed name calculateGPSLocation serves as the callback because the page passes none.
    		String json = getUtils().getGPSLocation();
    		
    		applyOnSuccess("calculateGPSLocation", "'"+json+"'");
    	} catch(Exception e) {
        	applyOnError("calculateGPSLocation", e);
        }
    }
    
    @JavascriptInterface
    public void tracking(String nameScreen, String nameEvent, String params) {
		getUtils().tracking(nameScreen, nameEvent, params);
    }
	
    //-->NOTIFY BROWSER EVENTS:
    
    @JavascriptInterface
    public void notifyBrowserInternetConnection() {
    	// Example: the cached flag is false and the check now returns true, so the flag becomes
    	// true and onInternetConnection('1') is sent. The next tick, still true, sends nothing.
    	boolean newValue = getUtils().checkInternetConnection();
    	
    	if(_internetConnection != newValue) {
	    	_internetConnection = newValue;
	    	
	    	executeJS("onInternetConnection('"+(newValue?"1":"0")+"')");
    	}
    }
    
    @JavascriptInterface
    public void notifyBrowserGPSConnection() {
    	// Follows the same change-only rule as the internet check and sends onGPSConnection('1')
    	// or onGPSConnection('0').
    	boolean newValue = getUtils().checkGPSConnection();
    	
    	if(_gpsConnection != newValue) {
	    	_gpsConnection = newValue;
	    	
	    	executeJS("onGPSConnection('"+(newValue?"1":"0")+"')");
    	}
    }
    
    /**
     * Seeds the cached flags with the values the page already received in its load URL, so the
     * first timer tick reports only real changes. It then sends the folder and list-file settings
     * as a JSON string.
     */
    public void notifyBrowserStart(boolean internet, boolean gps) {
    	_internetConnection = internet;
    	_gpsConnection = gps;
    	
    	// Built by plain concatenation, with folder paths and names inserted as they are. The page
    	// receives it as a single-quoted string, and the maps and routes entries both point at the
    	// data folder.
    	String json = "{";
        json += "\"folders\": {";
	        json += "\"data\":\""+getActivity().getExternalDataFolder()+"\"";
	        json += ",\"tiles\":\""+getActivity().getExternalTilesFolder()+"\"";
	        json += ",\"maps\":\""+getActivity().getExternalDataFolder()+"\"";
	        json += ",\"routes\":\""+getActivity().getExternalDataFolder()+"\"";
        json += "}";
        
        json += ",\"tiles\": {";
	        json += "\"fileName\": \""+MainActivity.TILES_FILE+"\"";
	        json += ",\"key\": \""+MainActivity.TILES_KEY+"\"";
        json += "}";
        
        json += ",\"maps\": {";
	        json += "\"fileName\": \""+MainActivity.MAPS_FILE+"\"";
	        json += ",\"key\": \""+MainActivity.MAPS_KEY+"\"";
	        json += ",\"prefixName\": \""+MainActivity.PREFIX_MAP_NAME+"\"";
        json += "}";
        
        json += ",\"routes\": {";
	        json += "\"fileName\": \""+MainActivity.ROUTES_FILE+"\"";
	        json += ",\"key\": \""+MainActivity.ROUTES_KEY+"\"";
	        json += ",\"prefixName\": \""+MainActivity.PREFIX_ROUTE_NAME+"\"";
        json += "}";
        
    	json += "}";
    
    	executeJS("onStart('"+json+"')");
    }
    
    public void notifyBrowserMenuButton() {
    	executeJS("onMenuButton()");
    }
    
    public void notifyBrowserBackButton() {
    	executeJS("onBackButton()");
    }
    
    public void notifyBrowserZoomDown() {
    	executeJS("onZoomDown()");
    }
    
    public void notifyBrowserZoomUp() {
    	executeJS("onZoomUp()");
    }
       
    //-->NOTIFY OPERATION EVENTS:
    
    public void applyOnSuccess(String callback, String param) {
    	// param is inserted raw as the second argument, so callers pass a ready JavaScript
    	// literal. Example: callback save1 with param '' gives onOperationSuccess('save1','').
    	executeJS("onOperationSuccess('"+callback+"',"+param+")");
    }
    
	public void applyOnError(String callback, Exception e) {
		// Backslashes are doubled before single quotes are escaped, so the added backslashes are
		// not doubled again. Example: it's becomes it\'s. A null message becomes the text null
		// through String.valueOf.
		String message = String.valueOf(e.getLocalizedMessage()).replace("\\", "\\\\").replace("'", "\\'");
		executeJS("onOperationError('"+callback+"','"+message+"')");
    }
	
    //-->EXECUTE JAVASCRIPT:
	
	public void executeJS(final String command) {
		// Posts to the UI thread because WebView may only be used there, while the callers include
		// AsyncTask workers and the connection Timer thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_executeJS(command);
			}
		});
	}

	private void _executeJS(String command) {
		getActivity().log("Execute "+command);
		
		// While the hit-test target is a text input, commands are dropped, not queued. A null
		// hit-test result counts as not editing.
		WebView browser = getActivity().browser;
		
		//-->NO EJECUTO MIENTRAS EL FOCO ESTA EN UN CAMPO DE TEXTO:
		if (browser.getHitTestResult() == null || browser.getHitTestResult().getType() != WebView.HitTestResult.EDIT_TEXT_TYPE) {
			// Every command is a method on the page's DeviceInterface object. Example:
			// onBackButton() becomes javascript:DeviceInterface.onBackButton().
			String op = "javascript:"+"DeviceInterface."+command;
			
			browser.loadUrl(op);
		}
	}
	
	//-->SETTERS/GETTERS:
    
	private MainActivity getActivity() {
		return _activity;
	}
	
	private ActivityUtils getUtils() {
		return getActivity().getUtils();
	}
	
	/**
	 * Both paths are made canonical, so .. segments and links are resolved before the prefix test.
	 * Example: ../x resolves outside the base and throws. An empty path resolves to the base
	 * itself and also fails, because the test needs base plus a separator.
	 */
	private String getDataFilePath(String path) throws IOException {
		String folder = getActivity().getExternalDataFolder();
		File base = new File(folder).getCanonicalFile();
		File file = new File(base, path).getCanonicalFile();
		
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid path");
		}
		
		// Returns the plain concatenation, not the canonical file; this relies on the data folder
		// ending with a separator.
		return folder + path;
	}
	
	//-->ASYNCHRONOUS TASKS:
	
	private class SaveToFile extends AsyncTask<String, Void, Void>
    {
		@Override
        protected Void doInBackground(String... params) 
        {
    		// Params arrive in the order saveToFile passes them: path, text, callback.
    		String path = params[0].toString();
    		String text = params[1].toString();
    		String callback = params[2].toString();
    		
    		// Runs on the AsyncTask worker thread, and both outcomes reach the page through
    		// executeJS. A rejected path throws before anything is written.
    		try {
    			//-->GUARDO EL ARCHIVO:
				getUtils().saveFileText(getDataFilePath(path), text);
	    		   		
				//-->ENVIO EL CALLBACK DE EXITO:
	    		applyOnSuccess(callback, "''");
    		} catch(Exception e) {
				applyOnError(callback, e);
    		}
    		
        	return null;
        }
    }
	
	private class RemoveFile extends AsyncTask<String, Void, Void>
    {
		@Override
        protected Void doInBackground(String... params) 
        {
    		String path = params[0].toString();
    		String callback = params[1].toString();
    		
    		try {
    			// On success the page gets the original relative path back as a quoted string, so
    			// it can tell which file was removed.
    			getUtils().removeFile(getDataFilePath(path));
    			
    			//-->ENVIO EL CALLBACK DE EXITO:
	    		applyOnSuccess(callback, "'" + path + "'");
    		} catch(Exception e) {
				applyOnError(callback, e);
    		}
    		
        	return null;
        }
    }
}
