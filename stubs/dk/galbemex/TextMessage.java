package dk.galbemex;

/**
 * Stand-in for the AlneDex client SDK's text message. Types: 1 user, 2 channel, 3 broadcast.
 */
public class TextMessage {
	public int nMsgType;
	public int nFromUserID;
	public String szFromUsername = "";
	public int nToUserID;
	public int nChannelID;
	public String szMessage = "";
}
