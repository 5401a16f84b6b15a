package dk.galbemex.events;

import dk.galbemex.ClientErrorMsg;
import dk.galbemex.FileTransfer;
import dk.galbemex.MediaFileInfo;

/**
 * Stand-in for the AlneDex client SDK's client events; the stand-in raises onVoiceActivation.
 */
public interface ClientListener {
	void onInternalError(ClientErrorMsg clienterrormsg);
	void onVoiceActivation(boolean bVoiceActive);
	void onHotKeyToggle(int nHotKeyID, boolean bActive);
	void onHotKeyTest(int nVkCode, boolean bActive);
	void onFileTransfer(FileTransfer filetransfer);
	void onDesktopWindowTransfer(int sessionId, int remaining);
	void onStreamMediaFile(MediaFileInfo mediaFileInfo);
}
