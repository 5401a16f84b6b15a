package dk.galbemex;

/**
 * Stand-in for the AlneDex client SDK's error message of a command.
 */
public class ClientErrorMsg {
	public int nErrorNo;
	public String szErrorMsg = "";
}
