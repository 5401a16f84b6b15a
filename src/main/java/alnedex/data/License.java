/*
 * Holds the registration name and key as public string constants.
 */
package alnedex.data;

public class License {

    public static final String REGISTRATION_NAME = "Example User";
	public static final String REGISTRATION_KEY = "YOUR_REGISTRATION_KEY";

}
