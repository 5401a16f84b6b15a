/*
 * Empty subclass of the support library FileProvider, adding no behaviour.
 */
package com.talmetra.plugin;

public class FileProvider extends android.support.v4.content.FileProvider {

}
