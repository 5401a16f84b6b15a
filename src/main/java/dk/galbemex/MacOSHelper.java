/*
 * PlatformHelper subclass that adds only an empty public constructor.
 */
package dk.galbemex;

public class MacOSHelper extends PlatformHelper {

	public MacOSHelper() {}
}
