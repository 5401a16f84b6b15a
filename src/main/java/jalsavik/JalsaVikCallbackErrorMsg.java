package jalsavik;

import org.json.JSONObject;

public class JalsaVikCallbackErrorMsg 
{
	
	public JalsaVikCallbackErrorMsg() {
		
	}

	/**
	 * return a common description for json callback error
	 */
	private static JSONObject getJsonObject(long idError)
	{
		JSONObject json = new JSONObject();
		try {
			json.put("idError", idError);
		} catch(Exception e) { }
		return json;
	}
	/**
	 * return json error object
	 *
	 * @param idError error identifier
	 * @param description error description
	 * @return the error as json
	 */
	public static JSONObject onError(long idError,String description) 
	{
		// The result always carries idError and description. A failed put is ignored and the
		// object is still returned.
		JSONObject json=getJsonObject(idError);
		try {
			json.put("description", description);	
		} catch(Exception e) {}
		return json;
	}
}
