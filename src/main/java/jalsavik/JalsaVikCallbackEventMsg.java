/*
 * Builds JSON objects that describe events, through one static factory per event. Each factory
 * starts from getJsonObject, which stores the event's name under "callbackName", and then adds its
 * own fields. Exceptions thrown while adding fields are swallowed, so a factory returns whatever
 * it had built before the exception. User and TextMessage values are copied field by field into
 * flat keys or into nested objects.
 */
package jalsavik;

import dk.galbemex.TextMessage;
import dk.galbemex.User;

import org.json.JSONObject;

public class JalsaVikCallbackEventMsg 
{
	
	public JalsaVikCallbackEventMsg() {
		
	}

	/**
	 * return a common description for json callback message
	 */
	private static JSONObject getJsonObject(String callbackName)
	{
		JSONObject json = new JSONObject();
		try {
			// A receiver can tell the returned objects apart by the "callbackName" key.
			json.put("callbackName", callbackName);			
		} catch(Exception e) { }
		return json;
	}
	/**
	 * return user object
	 */
	private static JSONObject getUserObject(User user)
	{
		JSONObject json = null;
		// For a null user this returns null. In onCmdUserTextMessage, putting a null value removes
		// the key, so "fromUser" or "toUser" is then simply absent.
		if(user != null) { // User may be null for some events
			try {
				json = new JSONObject();
				json.put("nUserID", user.nUserID);
				json.put("szNickname", user.szNickname);
			} catch(Exception e) {}
		}
		return json;
	}
	/**
	 * return json object
	 *
	 * @param voiceTransmissionEnabled
	 * @return the event as json
	 */
	public static JSONObject onVoiceTransmissionToggle(boolean voiceTransmissionEnabled)
	{
		JSONObject json=getJsonObject("onVoiceTransmissionToggle");
		try {
			json.put("voiceTransmissionEnabled", voiceTransmissionEnabled);			
		} catch(Exception e) {}
		return json;
	}
	
	public static JSONObject onConnectionState(boolean connectionState)
	{
		JSONObject json=getJsonObject("onConnectionState");
		try {
			json.put("connectionState", connectionState);			
		} catch(Exception e) {}
		return json;
	}
			
	public static JSONObject onConnectionExpired(User pUser,boolean connectionState,String pMessage)
	{
		JSONObject json=getJsonObject("onConnectionExpired");
		try {
			json.put("connectionState", connectionState);
			// If pUser is null, the NullPointerException thrown here is caught. The result then
			// holds only "callbackName" and "connectionState", with no user fields and no
			// "description".
			json.put("nUserID", pUser.nUserID);
			json.put("szNickname", pUser.szNickname);
			json.put("description",pMessage);
		} catch(Exception e) {}
		return json;
	}
	
	public static JSONObject onConnectionLost(boolean connectionState,String pMessage)
	{
		JSONObject json=getJsonObject("onConnectionLost");
		try {
			json.put("connectionState", connectionState);
			json.put("description",pMessage);
		} catch(Exception e) {}
		return json;
	}
	
	public static JSONObject onLoginState(boolean loginState)
	{
		JSONObject json=getJsonObject("onLoginState");
		try {
			json.put("loginState", loginState);			
		} catch(Exception e) {}
		return json;
	}
	
	public static JSONObject onCmdUserLogged(User user,boolean isLoggedIn)
	{
		JSONObject json=getJsonObject("onCmdUserLogged");
		try {
			json.put("isLoggedIn", isLoggedIn);
			// The user is read directly, not through getUserObject. A null user therefore stops
			// the object after "isLoggedIn". onCmdUserJoinChannel behaves the same way.
			json.put("nUserID", user.nUserID);
			json.put("szNickname", user.szNickname);
			json.put("uLocalSubscriptions", user.uLocalSubscriptions);
		} catch(Exception e) {}
		return json;
	}
	
	public static JSONObject onCmdUserJoinChannel(User user,boolean isJoinChannelIn)
	{
		JSONObject json=getJsonObject("onCmdUserJoinChannel");
		try {
			json.put("isJoinChannelIn", isJoinChannelIn);
			json.put("nUserID", user.nUserID);
			json.put("szNickname", user.szNickname);
			json.put("uLocalSubscriptions", user.uLocalSubscriptions);
		} catch(Exception e) {}
		return json;
	}
		
	public static JSONObject onCmdUserTextMessage(TextMessage textmessage,User fromUser,User toUser)
	{
		JSONObject json=getJsonObject("onCmdUserTextMessage");
		try {
			json.put("nMsgType", textmessage.nMsgType);
			json.put("szFromUsername", textmessage.szFromUsername);
			json.put("nChannelID", textmessage.nChannelID);
			json.put("szMessage", textmessage.szMessage);
			
			// Unlike the other events, the users go in as nested objects holding only nUserID and
			// szNickname, so uLocalSubscriptions is not included here.
			json.put("fromUser", getUserObject(fromUser));
			json.put("toUser", getUserObject(toUser));
		} catch(Exception e) {}
		return json;
	}
	

}
