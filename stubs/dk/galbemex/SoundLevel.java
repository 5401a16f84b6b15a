package dk.galbemex;

/**
 * Stand-in for the AlneDex client SDK's sound levels.
 */
public class SoundLevel {
	public static final int SOUND_VOLUME_DEFAULT = 1000;
	public static final int SOUND_GAIN_DEFAULT = 1000;
}
