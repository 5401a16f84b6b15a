/*
 * Parses a JSON command string and calls the AlneDex5Manager method chosen by its "eventName"
 * field. A name that matches none of the branches does nothing. Any exception is caught and
 * printed inside Send, so the caller never sees a failure: this covers input that is not a JSON
 * object, a missing or mistyped key, and exceptions from the manager.
 */
package jalsavik;

import dk.galbemex.TextMessage;
import dk.galbemex.User;

import org.json.JSONObject;
import org.json.JSONTokener;

import alnedex.AlneDex5Manager;

public class JalsaVikEvent 
{
	private AlneDex5Manager mAlneDex5Manager;
	
	public JalsaVikEvent(AlneDex5Manager alneDex5Manager) {
	
		mAlneDex5Manager = alneDex5Manager;
	}
	
	public void Send(String event) 
	{
		// Without a manager, every command is ignored.
		if(mAlneDex5Manager == null) return;
		
		try {
			JSONObject json = (JSONObject) new JSONTokener(event).nextValue();
			
			String eventName=(String) json.get("eventName");
			
			// Names are compared exactly and case-sensitively, so "doUnsubscribe" and
			// "dosubscribe" must be sent with exactly this casing.
			if (eventName.equals("Connect")) {
				// All eight keys are required. If any one is missing, an exception is thrown
				// before Connect is called.
				mAlneDex5Manager.Connect(json.getString("ipaddr"), 
											json.getInt("tcpport"), 
											json.getInt("udpport"), 
											json.getBoolean("encrypted"), 
											json.getString("userName"), 
											json.getString("password"), 
											json.getString("nickName"), 
											json.getInt("expiration"));
			}
			else if (eventName.equals("Disconnect")) {
				mAlneDex5Manager.Disconnect();		
			}
			else if (eventName.equals("SendTextMessage")) {
				TextMessage textmsg = new TextMessage();
				
				textmsg.nMsgType = json.getInt("nMsgType");
				textmsg.szFromUsername = json.getString("szFromUsername");
				textmsg.szMessage = json.getString("szMessage");
				// The recipient is optional. If the nickname does not resolve to a user, nToUserID
				// keeps whatever value TextMessage was created with.
				if(json.has("szToUsername")){
					String szToUsername = json.getString("szToUsername");
					User user = mAlneDex5Manager.getUserFromNickName( szToUsername ); 
					if( user != null){
						textmsg.nToUserID = user.nUserID;
					}
				}
				mAlneDex5Manager.SendTextMessage(textmsg);		
			}
			else if (eventName.equals("EnableVoiceTransmission")) {
				mAlneDex5Manager.EnableVoiceTransmission(json.getBoolean("tx"));
			}
			else if(eventName.equals("doUnsubscribe")){
				mAlneDex5Manager.DoUnsubscribe(json.getInt("nUserID"),json.getInt("unsubscribeFlag"));
			}
			else if(eventName.equals("dosubscribe")){
				mAlneDex5Manager.DoSubscribe(json.getInt("nUserID"), json.getInt("subscribeFlag"));
			}
			else if(eventName.equals("SetSpeakerVolume")){
				mAlneDex5Manager.DoSetSpeakerVolume(json.getInt("volume"));
			}
			else if(eventName.equals("SetMicroVolume")){
				mAlneDex5Manager.DoSetMicroVolume(json.getInt("volume"));
			}
		} catch (Exception e) {e.printStackTrace();}
	}
}
