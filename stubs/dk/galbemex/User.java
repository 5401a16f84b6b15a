package dk.galbemex;

/**
 * Stand-in for the AlneDex client SDK's user as the server tells of it.
 */
public class User {
	public int nUserID;
	public String szNickname = "";
	public String szUsername = "";
	public int nChannelID;
	public int uLocalSubscriptions;
}
