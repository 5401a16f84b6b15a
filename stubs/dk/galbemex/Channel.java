package dk.galbemex;

/**
 * Stand-in for the AlneDex client SDK's channel: its id and name (path).
 */
public class Channel {
	public int nChannelID;
	public String szName = "";
}
