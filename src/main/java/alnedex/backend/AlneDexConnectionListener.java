/*
 * Callback pair fired when the AlneDexService connection is established or lost.
 */
package alnedex.backend;

public interface AlneDexConnectionListener
{
    void onServiceConnected(AlneDexService service);
    void onServiceDisconnected(AlneDexService service);
}
