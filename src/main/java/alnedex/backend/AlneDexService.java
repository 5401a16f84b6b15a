/*
 * Owns one AlneDex client for the service's life and chains its session steps: reconnect connects
 * to the configured server, a successful connect sends the login, and a successful login joins the
 * configured channel. Client events are posted to the main looper, where the user and channel maps
 * are updated and the registered listeners are called in registration order. Errors the user
 * should hear of go to the single error listener. Voice-transmission changes go to the toggle
 * listener.
 */
package alnedex.backend;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cauca.jalsavik.R;

import dk.galbemex.AlneDex5;
import dk.galbemex.AlneDexBase;
import dk.galbemex.Channel;
import dk.galbemex.ClientErrorMsg;
import dk.galbemex.TextMessage;
import dk.galbemex.User;
import dk.galbemex.UserAccount;
import dk.galbemex.events.ClientListener;
import dk.galbemex.events.CommandListener;
import dk.galbemex.events.ConnectionListener;
import dk.galbemex.events.UserListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import alnedex.AlneDex5ReporterIdError;
import alnedex.data.AlneDex5Config;

/**
 * Holds the AlneDex client: connects, logs in and joins the configured channel, keeps the users
 * and channels the server tells of, and hands the client's events to the registered listeners
 * on the main thread.
 */
public class AlneDexService extends Service implements ConnectionListener, CommandListener {
    private static final String TAG = "AlneDexService";
    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the service is created and
     * after it is destroyed. Code without a binding reads it here.
     */
    private static AlneDexService instance;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlneDexBase ttclient;
    /**
     * Holds defaults until onBind parses the intent's config extra or setConfig replaces it.
     * Reconnect and the login and join steps read it when they run.
     */
    private AlneDex5Config config = new AlneDex5Config();
    /**
     * Id of the last login command, so onCmdError can tell a failed login from other command
     * errors.
     */
    private int loginCmdId;
    /**
     * Keyed by user id. The posted event handlers change it on the main thread, and resetState
     * changes it from the caller's thread.
     */
    private final Map<Integer, User> users = new HashMap<>();
    /**
     * Keyed by channel id. onCmdChannelNew fills it, and it is emptied together with the users
     * map.
     */
    private final Map<Integer, Channel> channels = new HashMap<>();
    /**
     * Copy-on-write lists let a listener register or unregister during a dispatch loop without
     * disturbing it, since the loop sees the list as it was when it began. addIfAbsent keeps a
     * listener from being called twice for one event.
     */
    private final CopyOnWriteArrayList<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CommandListener> commandListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<UserListener> userListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ClientListener> clientListeners = new CopyOnWriteArrayList<>();
    private OnServiceErrorListener serviceErrorListener;
    private OnVoiceTransmissionToggleListener voiceTransmissionToggleListener;

    public class LocalBinder extends Binder {
        public AlneDexService getService() {
            return AlneDexService.this;
        }
    }

    /**
     * The running service, for the media button receiver; null when none runs.
     */
    public static AlneDexService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ttclient = new AlneDex5();
        ttclient.setListeners(this, this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind replaces the whole config with the one parsed from the intent's extra.
        config = AlneDex5Config.parseJSON(intent.getStringExtra("TeamTalk5Config"));
        return binder;
    }

    @Override
    public void onDestroy() {
        resetState();
        instance = null;
        super.onDestroy();
    }

    public AlneDexBase getTTInstance() {
        return ttclient;
    }

    public Map<Integer, User> getUsers() {
        return users;
    }

    public Map<Integer, Channel> getChannels() {
        return channels;
    }

    public void setConfig(AlneDex5Config config) {
        this.config = config;
    }

    /**
     * Drops any connection and connects to the configured server; false when the client can't
     * start connecting.
     */
    public boolean reconnect() {
        // Disconnecting and emptying the maps first keeps users and channels of an earlier session
        // from mixing with the new one.
        resetState();
        Log.d(TAG, "connecting to " + config.ipaddr + ":" + config.tcpport);
        return ttclient.connect(config.ipaddr, config.tcpport, config.udpport, config.encrypted);
    }

    public void resetState() {
        ttclient.disconnect();
        users.clear();
        channels.clear();
    }

    public boolean enableVoiceTransmission(boolean enable) {
        boolean done = ttclient.enableVoiceTransmission(enable);
        if (voiceTransmissionToggleListener != null) {
            // Reports the client's actual transmit flag after the call, not the requested value,
            // so a refused toggle reports the unchanged state.
            voiceTransmissionToggleListener.onVoiceTransmissionToggle((ttclient.getFlags() & AlneDexBase.CLIENT_TX_VOICE) != 0);
        }
        return done;
    }

    public boolean enableVoiceActivation(boolean enable) {
        boolean done = ttclient.enableVoiceActivation(enable);
        for (ClientListener listener : clientListeners) {
            // Unlike the transmit toggle, listeners get the requested value even when done is
            // false.
            listener.onVoiceActivation(enable);
        }
        return done;
    }

    public void setOnServiceErrorListener(OnServiceErrorListener listener) {
        serviceErrorListener = listener;
    }

    public void setOnVoiceTransmissionToggleListener(OnVoiceTransmissionToggleListener listener) {
        voiceTransmissionToggleListener = listener;
    }

    public void registerConnectionListener(ConnectionListener listener) {
        connectionListeners.addIfAbsent(listener);
    }

    public void unregisterConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void registerCommandListener(CommandListener listener) {
        commandListeners.addIfAbsent(listener);
    }

    public void unregisterCommandListener(CommandListener listener) {
        commandListeners.remove(listener);
    }

    public void registerUserListener(UserListener listener) {
        userListeners.addIfAbsent(listener);
    }

    public void unregisterUserListener(UserListener listener) {
        userListeners.remove(listener);
    }

    public void registerClientListener(ClientListener listener) {
        clientListeners.addIfAbsent(listener);
    }

    public void unregisterClientListener(ClientListener listener) {
        clientListeners.remove(listener);
    }

    private void reportError(AlneDex5ReporterIdError id, int message) {
        // With no error listener set, the error is dropped. The message is a string resource id,
        // resolved to text here.
        if (serviceErrorListener != null) {
            serviceErrorListener.onServiceError(id.getValue(), getString(message));
        }
    }

    // The client's events come on its reader thread: each is handed on on the main thread.

    @Override
    public void onConnectSuccess() {
        // The login is sent from the event thread before listeners hear of the connect, and its id
        // is kept for onCmdError.
        loginCmdId = ttclient.doLogin(config.nickname, config.username, config.password);
        handler.post(() -> {
            for (ConnectionListener listener : connectionListeners) {
                listener.onConnectSuccess();
            }
        });
    }

    @Override
    public void onConnectFailed() {
        handler.post(() -> {
            // The error listener hears of the failure before the connection listeners do.
            reportError(AlneDex5ReporterIdError.service_text_con_failed, R.string.service_text_con_failed);
            for (ConnectionListener listener : connectionListeners) {
                listener.onConnectFailed();
            }
        });
    }

    @Override
    public void onConnectionLost() {
        handler.post(() -> {
            // The maps are emptied before any listener runs, so a listener reading getUsers or
            // getChannels finds them empty.
            users.clear();
            channels.clear();
            reportError(AlneDex5ReporterIdError.service_text_con_lost, R.string.service_text_con_lost);
            for (ConnectionListener listener : connectionListeners) {
                listener.onConnectionLost();
            }
        });
    }

    @Override
    public void onCmdError(int cmdId, ClientErrorMsg errmsg) {
        handler.post(() -> {
            // Only the login command raises a user-facing error, but every command error still
            // reaches the command listeners.
            if (cmdId == loginCmdId) {
                reportError(AlneDex5ReporterIdError.service_text_cmderr_login, R.string.service_text_cmderr_login);
            }
            for (CommandListener listener : commandListeners) {
                listener.onCmdError(cmdId, errmsg);
            }
        });
    }

    @Override
    public void onCmdMyselfLoggedIn(int my_userid, UserAccount useraccount) {
        // The join is chained to the login reply and sent before listeners are told of the login.
        ttclient.doJoinChannel(config.channel, config.chanpasswd);
        handler.post(() -> {
            for (CommandListener listener : commandListeners) {
                listener.onCmdMyselfLoggedIn(my_userid, useraccount);
            }
        });
    }

    @Override
    public void onCmdUserLoggedIn(User user) {
        handler.post(() -> {
            // A second login with the same user id replaces the stored user.
            users.put(user.nUserID, user);
            for (CommandListener listener : commandListeners) {
                listener.onCmdUserLoggedIn(user);
            }
        });
    }

    @Override
    public void onCmdUserLoggedOut(User user) {
        handler.post(() -> {
            // Removal is by id, so logging out a user who was never stored changes nothing.
            users.remove(user.nUserID);
            for (CommandListener listener : commandListeners) {
                listener.onCmdUserLoggedOut(user);
            }
        });
    }

    @Override
    public void onCmdUserJoinedChannel(User user) {
        handler.post(() -> {
            for (CommandListener listener : commandListeners) {
                listener.onCmdUserJoinedChannel(user);
            }
            // User listeners hear of the state change only after every command listener has
            // handled the join.
            for (UserListener listener : userListeners) {
                listener.onUserStateChange(user);
            }
        });
    }

    @Override
    public void onCmdUserLeftChannel(int channelid, User user) {
        handler.post(() -> {
            for (CommandListener listener : commandListeners) {
                listener.onCmdUserLeftChannel(channelid, user);
            }
            for (UserListener listener : userListeners) {
                listener.onUserStateChange(user);
            }
        });
    }

    @Override
    public void onCmdUserTextMessage(TextMessage textmessage) {
        handler.post(() -> {
            for (CommandListener listener : commandListeners) {
                listener.onCmdUserTextMessage(textmessage);
            }
        });
    }

    @Override
    public void onCmdChannelNew(Channel channel) {
        handler.post(() -> {
            // Stored by channel id, so a repeated id replaces the earlier channel.
            channels.put(channel.nChannelID, channel);
            for (CommandListener listener : commandListeners) {
                listener.onCmdChannelNew(channel);
            }
        });
    }
}
