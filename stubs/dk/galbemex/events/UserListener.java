package dk.galbemex.events;

import dk.galbemex.DesktopInput;
import dk.galbemex.MediaFileInfo;
import dk.galbemex.User;

/**
 * Stand-in for the AlneDex client SDK's user events; the stand-in raises onUserStateChange.
 */
public interface UserListener {
	void onUserStateChange(User user);
	void onUserVideoCapture(int nUserID, int nStreamID);
	void onUserMediaFileVideo(int nUserID, int nStreamID);
	void onUserDesktopWindow(int nUserID, int nStreamID);
	void onUserDesktopCursor(int nUserID, DesktopInput desktopInput);
	void onUserDesktopInput(int nUserID, DesktopInput desktopinput);
	void onUserRecordMediaFile(int nUserID, MediaFileInfo mediaFileInfo);
	void onUserAudioBlock(int nUserID, int nStreamType);
}
