/*
 * Settings holder; passing true enables AGC with gain 8000, otherwise false and 0.
 */
package dk.galbemex;

public class AudioConfig {
	public AudioConfig() {
	}
	public AudioConfig(boolean set_defaults) {
		if(set_defaults)
		{
			bEnableAGC = true;
			nGainLevel = 8000;
		}
	}
	public boolean bEnableAGC;
	public int nGainLevel;
}
