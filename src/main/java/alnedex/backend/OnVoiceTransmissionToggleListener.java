/*
 * Callback that receives the new on or off state of voice transmission.
 */
package alnedex.backend;

public interface OnVoiceTransmissionToggleListener {
    void onVoiceTransmissionToggle(boolean on);
}
