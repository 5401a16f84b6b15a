package jalsavik;

import org.json.JSONObject;

/**
 * Listener for log lines, for JSON error objects and for JSON event objects.
 */
public interface JalsaVikCallback 
{
	public void onJalsaVikLogEvent(int level,String tag, String message);
	public void onJalsaVikError(JSONObject jsonerr);
	public void onJalsaVikEventCallback(JSONObject jsonEvent);
}
