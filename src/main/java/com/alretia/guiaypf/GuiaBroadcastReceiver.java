/*
 * Forwards each broadcast it receives (MainActivity registers it for connectivity changes) to the
 * JavaScript interface's internet check, but only once MainActivity reports the page ready.
 */
package com.alretia.guiaypf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GuiaBroadcastReceiver extends BroadcastReceiver {

	private MainActivity _activity;
	
	public GuiaBroadcastReceiver(MainActivity activity) {
		_activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(getActivity().isHtmlReady()) {
        	getActivity().getInterfaceDevice().notifyBrowserInternetConnection();
        }
    }
    
    //-->SETTERS/GETTERS
    
    private MainActivity getActivity() {
    	return _activity;
    }
}
