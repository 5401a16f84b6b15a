/*
 * Callback that receives a numeric error identifier and a message text.
 */
package alnedex.backend;

public interface OnServiceErrorListener {
    void onServiceError(long idError, String msg);
}
