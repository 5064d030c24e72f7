package com.privano.taxiz;

import android.util.Log;

/**
 * Debug trace for the free-service sheet, overlay and fonts: one log line per call.
 */
final class AgentDebug {
    private AgentDebug() {}

    static void log(String location, String message, String dataJson) {
        Log.d("AGENT_DEBUG", location + " " + message + " " + dataJson);
    }
}
