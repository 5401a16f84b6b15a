package dk.galbemex.events;

import dk.galbemex.BannedUser;
import dk.galbemex.Channel;
import dk.galbemex.ClientErrorMsg;
import dk.galbemex.RemoteFile;
import dk.galbemex.ServerProperties;
import dk.galbemex.TextMessage;
import dk.galbemex.User;
import dk.galbemex.UserAccount;

/**
 * Stand-in for the AlneDex client SDK's command events. The stand-in server raises those with
 * no body here; the others keep the SDK's names and do nothing unless overridden.
 */
public interface CommandListener {
	void onCmdError(int cmdId, ClientErrorMsg errmsg);
	void onCmdMyselfLoggedIn(int my_userid, UserAccount useraccount);
	void onCmdUserLoggedIn(User user);
	void onCmdUserLoggedOut(User user);
	void onCmdUserJoinedChannel(User user);
	void onCmdUserLeftChannel(int channelid, User user);
	void onCmdUserTextMessage(TextMessage textmessage);
	void onCmdChannelNew(Channel channel);
	default void onCmdSuccess(int cmdId) {}
	default void onCmdProcessing(int cmdId, boolean complete) {}
	default void onCmdMyselfLoggedOut() {}
	default void onCmdMyselfKickedFromChannel() {}
	default void onCmdMyselfKickedFromChannel(User user) {}
	default void onCmdUserUpdate(User user) {}
	default void onCmdChannelUpdate(Channel channel) {}
	default void onCmdChannelRemove(Channel channel) {}
	default void onCmdServerUpdate(ServerProperties serverproperties) {}
	default void onCmdFileNew(RemoteFile remotefile) {}
	default void onCmdFileRemove(RemoteFile remotefile) {}
	default void onCmdUserAccount(UserAccount useraccount) {}
	default void onCmdBannedUser(BannedUser banneduser) {}
}
