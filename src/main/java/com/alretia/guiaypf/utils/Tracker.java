/*
 * Sends Google Analytics events through EasyTracker. The public methods log, then post the work to
 * the UI thread with runOnUiThread. The private methods make the EasyTracker calls and log
 * failures instead of throwing.
 */
package com.alretia.guiaypf.utils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.alretia.guiaypf.MainActivity;

public class Tracker
{
    private MainActivity _activity;

    public Tracker(MainActivity activity)
    {
        this._activity = activity;
    }

    /**
     * Returns before the event is sent, because the work runs later on the UI thread.
     */
    public void sendEvent(final String name)
    {
        this.getActivity().log("Tracking event: " + name);
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Tracker.this._sendEvent(name);
            }
        });
    }

    private void _sendEvent(String name)
    {
        try {
            // Only "start" and "stop" do anything. Any other name is logged by sendEvent and
            // otherwise ignored.
            if(name.equals("stop")) {
                // activityStart and activityStop tell EasyTracker when the activity becomes
                // visible and when it stops, for its session tracking.
                EasyTracker.getInstance(this.getActivity().getApplicationContext()).activityStop(this.getActivity());
            } else if(name.equals("start")) {
                EasyTracker.getInstance(this.getActivity().getApplicationContext()).activityStart(this.getActivity());
            }
        } catch(Exception e) {
            this.getActivity().log("Problemas de tracking '" + name + "': " + e.getLocalizedMessage());
        }
    }

    public void send(final String category, final String action, final String label)
    {
        this.getActivity().log("Tracking: '" + category + "' - '" + action + "' - '" + label + "'");
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Tracker.this._send(category, action, label);
            }
        });
    }

    private void _send(String category, String action, String label) {
        try {
            // Every event is sent with a fixed value of 1.
            EasyTracker.getInstance(this.getActivity().getApplicationContext())                  // Centro de tracking
                .send(MapBuilder.createEvent(category, action, label, 1L).build()); // Evento por categoria, accion, etiqueta y valor
        } catch (Exception e) {
            this.getActivity().log("Problemas de tracking: " + e.getLocalizedMessage());
        }
    }

    private MainActivity getActivity() { return this._activity; }
}
