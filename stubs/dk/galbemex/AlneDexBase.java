package dk.galbemex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import dk.galbemex.events.CommandListener;
import dk.galbemex.events.ConnectionListener;

/**
 * Stand-in for the AlneDex client SDK's client. It talks to the stand-in radio server
 * (stubserver.RadioServer) over TCP, one line a message, tab-separated URL-encoded fields, and
 * raises what comes back as events on its reader thread. Sound devices are plain state.
 */
public class AlneDexBase {

	public static final int CLIENT_SNDOUTPUT_READY = 0x0002;
	public static final int CLIENT_SNDINPUT_VOICEACTIVATED = 0x0010;
	public static final int CLIENT_TX_VOICE = 0x0020;
	public static final int CLIENT_CONNECTED = 0x0400;

	private volatile int flags;
	private int soundOutputVolume = SoundLevel.SOUND_VOLUME_DEFAULT;
	private int soundInputGainLevel = SoundLevel.SOUND_GAIN_DEFAULT;
	private volatile int myUserID;
	private volatile int myChannelID;
	private int lastCmdID;
	private Socket socket;
	private PrintWriter out;
	private final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
	private ConnectionListener connectionListener;
	private CommandListener commandListener;

	protected AlneDexBase(boolean create_instance) {
	}

	public void setListeners(ConnectionListener connection, CommandListener command) {
		connectionListener = connection;
		commandListener = command;
	}

	/**
	 * Starts connecting; false when no address is given or a connection is already there.
	 * The outcome comes as onConnectSuccess or onConnectFailed.
	 */
	public synchronized boolean connect(final String szHostAddress, final int nTcpPort, int nUdpPort, boolean bEncrypted) {
		if (socket != null || szHostAddress == null || szHostAddress.isEmpty() || nTcpPort <= 0 || nTcpPort > 65535) {
			return false;
		}
		final Socket s;
		try {
			s = (bEncrypted ? SSLSocketFactory.getDefault() : SocketFactory.getDefault()).createSocket();
		} catch (IOException e) {
			return false;
		}
		socket = s;
		new Thread(new Runnable() {
			public void run() {
				read(s, new InetSocketAddress(szHostAddress, nTcpPort));
			}
		}, "AlneDexBase").start();
		return true;
	}

	public boolean disconnect() {
		return drop(socket);
	}

	private void read(Socket s, InetSocketAddress address) {
		BufferedReader in;
		try {
			s.connect(address, 5000);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			synchronized (this) {
				out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			}
		} catch (IOException e) {
			if (drop(s)) {
				connectionListener.onConnectFailed();
			}
			return;
		}
		flags |= CLIENT_CONNECTED;
		connectionListener.onConnectSuccess();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split("\t", -1);
				for (int i = 0; i < f.length; i++) {
					f[i] = URLDecoder.decode(f[i], "UTF-8");
				}
				handle(f);
			}
		} catch (IOException e) {
		}
		if (drop(s)) {
			connectionListener.onConnectionLost();
		}
	}

	/**
	 * Closes s; true when it was still this client's connection, that is when the end was not
	 * asked for by disconnect().
	 */
	private synchronized boolean drop(Socket s) {
		if (s == null) {
			return false;
		}
		try {
			s.close();
		} catch (IOException e) {
		}
		if (socket != s) {
			return false;
		}
		socket = null;
		out = null;
		flags &= ~CLIENT_CONNECTED;
		myUserID = 0;
		myChannelID = 0;
		users.clear();
		return true;
	}

	private void handle(String[] f) {
		if (f[0].equals("ERROR")) {
			ClientErrorMsg err = new ClientErrorMsg();
			err.nErrorNo = Integer.parseInt(f[2]);
			err.szErrorMsg = f[3];
			commandListener.onCmdError(Integer.parseInt(f[1]), err);
		} else if (f[0].equals("LOGGEDIN")) {
			myUserID = Integer.parseInt(f[2]);
			commandListener.onCmdMyselfLoggedIn(myUserID, new UserAccount());
		} else if (f[0].equals("CHANNEL")) {
			Channel channel = new Channel();
			channel.nChannelID = Integer.parseInt(f[1]);
			channel.szName = f[2];
			commandListener.onCmdChannelNew(channel);
		} else if (f[0].equals("TEXT")) {
			TextMessage msg = new TextMessage();
			msg.nMsgType = Integer.parseInt(f[1]);
			msg.nFromUserID = Integer.parseInt(f[2]);
			msg.nToUserID = Integer.parseInt(f[3]);
			msg.nChannelID = Integer.parseInt(f[4]);
			msg.szFromUsername = f[5];
			msg.szMessage = f[6];
			commandListener.onCmdUserTextMessage(msg);
		} else {
			int id = Integer.parseInt(f[1]);
			User user = users.get(id);
			if (user == null) {
				user = new User();
				user.nUserID = id;
				users.put(id, user);
			}
			user.szNickname = f[2];
			user.szUsername = f[3];
			int channelID = Integer.parseInt(f[4]);
			if (f[0].equals("LOGIN")) {
				commandListener.onCmdUserLoggedIn(user);
			} else if (f[0].equals("LOGOUT")) {
				users.remove(id);
				commandListener.onCmdUserLoggedOut(user);
			} else if (f[0].equals("JOINED")) {
				user.nChannelID = channelID;
				if (id == myUserID) {
					myChannelID = channelID;
				}
				commandListener.onCmdUserJoinedChannel(user);
			} else if (f[0].equals("LEFT")) {
				user.nChannelID = 0;
				if (id == myUserID) {
					myChannelID = 0;
				}
				commandListener.onCmdUserLeftChannel(channelID, user);
			}
		}
	}

	/**
	 * Sends one command; its id, or -1 when not connected.
	 */
	private synchronized int send(String command, Object... fields) {
		if (out == null) {
			return -1;
		}
		int cmdID = ++lastCmdID;
		StringBuilder line = new StringBuilder(command).append('\t').append(cmdID);
		try {
			for (Object field : fields) {
				line.append('\t').append(URLEncoder.encode(String.valueOf(field), "UTF-8"));
			}
		} catch (IOException e) {
			return -1;
		}
		out.println(line);
		return cmdID;
	}

	public int doLogin(String szNickname, String szUsername, String szPassword) {
		return send("LOGIN", szNickname, szUsername, szPassword);
	}

	/**
	 * Joins the channel of that name, made when new; the root channel when the name is empty.
	 */
	public int doJoinChannel(String szChannel, String szPassword) {
		return send("JOIN", szChannel, szPassword);
	}

	public int doTextMessage(TextMessage textmsg) {
		return send("TEXT", textmsg.nMsgType, textmsg.nToUserID, textmsg.szMessage, textmsg.szFromUsername);
	}

	public int doSubscribe(int nUserID, int uSubscriptions) {
		User user = users.get(nUserID);
		if (user == null) {
			return -1;
		}
		user.uLocalSubscriptions |= uSubscriptions;
		return nextCmdID();
	}

	public int doUnsubscribe(int nUserID, int uSubscriptions) {
		User user = users.get(nUserID);
		if (user == null) {
			return -1;
		}
		user.uLocalSubscriptions &= ~uSubscriptions;
		return nextCmdID();
	}

	private synchronized int nextCmdID() {
		return ++lastCmdID;
	}

	public int getMyUserID() {
		return myUserID;
	}

	public int getMyChannelID() {
		return myChannelID;
	}

	public int getFlags() {
		return flags;
	}

	public boolean initSoundOutputDevice(int nOutputDeviceID) {
		flags |= CLIENT_SNDOUTPUT_READY;
		return true;
	}

	public int getSoundOutputVolume() {
		return soundOutputVolume;
	}

	public boolean setSoundOutputVolume(int nVolume) {
		soundOutputVolume = nVolume;
		return true;
	}

	public int getSoundInputGainLevel() {
		return soundInputGainLevel;
	}

	public boolean setSoundInputGainLevel(int nLevel) {
		soundInputGainLevel = nLevel;
		return true;
	}

	public boolean enableVoiceTransmission(boolean bEnable) {
		flags = bEnable ? flags | CLIENT_TX_VOICE : flags & ~CLIENT_TX_VOICE;
		return true;
	}

	public boolean enableVoiceActivation(boolean bEnable) {
		flags = bEnable ? flags | CLIENT_SNDINPUT_VOICEACTIVATED : flags & ~CLIENT_SNDINPUT_VOICEACTIVATED;
		return true;
	}
}
