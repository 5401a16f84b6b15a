package dk.galbemex.events;

/**
 * Stand-in for the AlneDex client SDK's connection events.
 */
public interface ConnectionListener {
	void onConnectSuccess();
	void onConnectFailed();
	void onConnectionLost();
	default void onMaxPayloadUpdate(int payload_size) {}
}
