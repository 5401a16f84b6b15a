/*
 * Connects a JalsaVik callback to a bound AlneDexService and relays the service's client events to
 * that callback. Init binds the service. Connect stores the server settings in the shared config
 * and raises a need-to-connect flag. CheckConnect registers this manager as listener and
 * reconnects, but only once the service is bound and a connection is wanted, so it runs from both
 * Connect and onServiceConnected. Connect also starts a countdown that beeps each minute and, when
 * it ends, reports expiry and disconnects. setSoundOutputMute lets phone-call handling drop the
 * link and restore it later without losing the wish to connect.
 */
package alnedex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.cauca.jalsavik.R;

import dk.galbemex.BannedUser;
import dk.galbemex.Channel;
import dk.galbemex.ClientErrorMsg;
import dk.galbemex.DesktopInput;
import dk.galbemex.FileTransfer;
import dk.galbemex.MediaFileInfo;
import dk.galbemex.RemoteFile;
import dk.galbemex.ServerProperties;
import dk.galbemex.SoundLevel;
import dk.galbemex.AlneDexBase;
import dk.galbemex.TextMessage;
import dk.galbemex.User;
import dk.galbemex.UserAccount;
import dk.galbemex.events.ClientListener;
import dk.galbemex.events.CommandListener;
import dk.galbemex.events.ConnectionListener;
import dk.galbemex.events.UserListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jalsavik.JalsaVikCallback;
import jalsavik.JalsaVikCallbackErrorMsg;
import jalsavik.JalsaVikCallbackEventMsg;

import alnedex.backend.OnServiceErrorListener;
import alnedex.backend.OnVoiceTransmissionToggleListener;
import alnedex.backend.AlneDexConnection;
import alnedex.backend.AlneDexConnectionListener;
import alnedex.backend.AlneDexService;
import alnedex.data.AlneDex5Config;
import alnedex.gui.CmdComplete;
import alnedex.gui.MediaButtonEventReceiver;

// LA CLASSE MANAGER PERMET D-ENCAPSULER TOUTES LES FONCTION D-UTILISATION DU TEAMTALKSERVICE
public abstract class AlneDex5Manager implements AlneDexConnectionListener, ConnectionListener, CommandListener,
        UserListener, ClientListener, OnVoiceTransmissionToggleListener,
        OnServiceErrorListener {

    /**
     * The class is abstract, so the single shared instance is an anonymous subclass that supplies
     * onUserDesktopInput, which the class body does not implement. It is built when the class
     * loads, and every getInstance call returns it, so the plugin code and PhoneCallReceiver act
     * on the same state.
     */
    private static AlneDex5Manager ourInstance = new AlneDex5Manager() {
        // IMPLEMENTATION VIDE DE onUserDesktopInput
        @Override
        public void onUserDesktopInput(int nUserID, DesktopInput desktopinput) {

        }
    };

    // DECLARE SUR LA  VARIABLE TAG POUR AFFICHAGE
    private static String TAG = "TeamTalk5Manager";
    // DEFINITION DE LA VARIABLE IDEVENTPERMISSIONNOTGRANTED
    private  static int idEventPermissionNotGranted = 67;
    // DEFINITION DE LA VARIABLE IDEVENTPERMISSIONUSERRESULT
    private static int idEventPermissionUserResult = 68;
    // VARIABLE CONTEXT CONTENANT LE CONTEXTE DE L-ACTIVITE CORDOVA
    private Context mContext = null;
    // VARIABLE BOOLEENNE DEFINISSANT SI LA CONNECTION DOIT ETRE FAITE
    private boolean mNeedToConnect = false;
    // DELAI DE LA DECONNECTION
    private int mDisconnectTimeout = 0;
    // TIMER POUR LA DECONNECTION
    private CountDownTimer ExpirationTimer = null;
    // MEDIA PLAYER DEFINI POUR JOUER LES DIVER TON POUR LEPLUGIN
    private MediaPlayer mMediaPlayer = null;
    // SERVICE ALNEDEX
    private AlneDexService ttservice;
    // CLIENT ALNEDEX
    private AlneDexBase ttclient;
    // CALLBACK CORDOVA RECEVANT LES EVENEMENTS ET ERREURS
    private JalsaVikCallback mAlneDexCordovaCallback;
    //VARIABLE LIEE POUR CONNECTION AU SERVICE ALNEDEX
    private AlneDexConnection mConnection;
    /**
     * Set in Init and used when the service binds and unbinds, to register and unregister the
     * media button receiver.
     */
    AudioManager audioManager;
    ComponentName mediaButtonEventReceiver;
    /**
     * Set only by onServiceConnected, and only while still null and the client already reports a
     * channel id above zero.
     */
    Channel curchannel;

    //REFERENCE POUR TOUTES LES COMMANDE LIEE A AU SERVICE TEAMTARK
    SparseArray<CmdComplete> activecmds = new SparseArray<>();

    /**
     * CONFIGURATION DE ALNEDEX ENREGISTREE ICI POUR REUTILISATION
     */
    private AlneDex5Config mAlneDex5Config = new AlneDex5Config();

    // Constructeur privé (singleton)
    private AlneDex5Manager() {
    }

    // RETOUR DE L-INSTANCE DEFINIE
    public static AlneDex5Manager getInstance() {
        return ourInstance;
    }

    /**
     * Init pour récupérer le context et se lier au service AlneDex
     * @param context
     */
    public void Init(Context context)
    {
        // Récupérer le context de CORDOVA
        this.mContext = context;

        // récupére le service Audio
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // associe l'audio à la réception
        mediaButtonEventReceiver = new ComponentName(mContext.getPackageName(), MediaButtonEventReceiver.class.getName());

        // acces au service ALNEDEX utilisé pour les demande de CONNECT
        Intent i = new Intent(mContext.getApplicationContext(), AlneDexService.class);

        // initialise les paramètre de connection et les insere dans L-INTENT
        // The config is serialized as it stands now; Connect fills its fields only later, so this
        // extra carries whatever the config held at Init time.
        i.putExtra("TeamTalk5Config", mAlneDex5Config.toString());    // la met aprés d-un intent

        // This manager is passed as the listener, so the binding result arrives at
        // onServiceConnected and onServiceDisconnected below.
        mConnection = new AlneDexConnection(this);

        Log.d(TAG,"Binding AlneDex service");

        // BIND_AUTO_CREATE starts the service if needed. If bindService returns false, ttservice
        // is never set, so Connect only records settings and CheckConnect does nothing.
        if(!mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE))
        {
            // The callback must already be set with SetCallBack before Init, or this bind failure
            // is not reported anywhere.
            if(mAlneDexCordovaCallback != null)
            {
                // Ajouter l'erreur en retour pour position du probléme
                mAlneDexCordovaCallback.onJalsaVikError(JalsaVikCallbackErrorMsg.onError(AlneDex5ReporterIdError.FailedToBindToTTService.getValue(), "Failed to bind to AlneDex service"));
            }
        }
        else
        {
            // Close checks this flag so it unbinds only a connection that was actually bound.
            mConnection.setBound(true);
        }
    }//FIN DE L'INITIALISATION
    /**
     * RETOURNE UN USER DEPUIS SON NICKNAME
     */
    public User getUserFromNickName(String nickName) {
        // Scans the service's user map in its iteration order and returns the first user whose
        // nickname matches. If no user matches, the result is null. If ttservice is still null,
        // the resulting exception is reported and null is returned.
        User retUser = null;
        try {
            Map<Integer, User> currentusers = ttservice.getUsers();

            //FLUX LES USER
            for (Map.Entry<Integer, User> entry : currentusers.entrySet())
            {
                User user = entry.getValue();
                // The match is exact and case-sensitive. A null nickName never equals a value, so
                // it simply finds no user. A user whose szNickname is null throws here, and the
                // catch below reports that.
                if(user.szNickname.equals(nickName))
                {
                    return user;
                }
            }
        }catch (Exception ex)
        {
            // The error text sent is ex.getMessage(), which can be null for exceptions raised
            // without a message.
            reportException(AlneDex5ReporterIdError.alneDexManagerEx_getUserFromNickName.getValue(), ex);
        }
        return retUser;
    }//FIN DE GET USER FROM NICKNAME

    /**
     * Récupère un utilisateur depuis son identifiant
     * @param idUser
     * @return
     */
    public User getUserFromId(int idUser) {
        User retUser = null;

        try {
            Map<Integer, User> currentusers = ttservice.getUsers();
            // Map.get returns null for an id not in the map, so unknown ids give null without
            // reaching the catch.
            retUser = currentusers.get(idUser);
        } catch (Exception ex) {
            reportException(AlneDex5ReporterIdError.alneDexManagerEx_getUserFromId.getValue(), ex);
        }
        return retUser;
    }//FIN DE GET USER FROM ID

    public User createUser(int nUserID, String szNickname) {
        User user = new User();
        user.nUserID = nUserID;
        user.szNickname = szNickname;
        return user;
    }

    /**
     * The sender and channel ids are overwritten with the client's own, so callers only fill in
     * the other message fields. ttclient is set in onServiceConnected, so this needs the service
     * bound first.
     */
    public boolean SendTextMessage(TextMessage textmsg) {

        // utilise la méssagboxALNEDEX pour échanger des messages
        textmsg.nChannelID = ttclient.getMyChannelID();
        textmsg.nFromUserID = ttclient.getMyUserID();

        // récupére l'identifiant
        int cmdid = ttclient.doTextMessage(textmsg);
        // A command id above zero means the client accepted the command. The id is recorded in
        // activecmds with its kind, and a rejected send returns false with nothing recorded.
        if (cmdid > 0) {
            activecmds.put(cmdid, CmdComplete.CMD_COMPLETE_TEXTMSG);
            return true;
        }
        return false;
    }

    public void SetCallBack(JalsaVikCallback alneDexCordovaCallback) {
        mAlneDexCordovaCallback = alneDexCordovaCallback;
    }

    /**
     * Disconnect runs first, so listeners are removed and the countdown is cancelled before
     * unbinding. mContext and mConnection are both set in Init, so a non-null mContext means
     * mConnection exists.
     */
    public void Close() {
        Disconnect();
        if (mContext != null && mConnection.isBound()) {
            Log.d(TAG,"Unbinding AlneDex service");
            mContext.unbindService(mConnection);
            mConnection.setBound(false);
        }
    }

    /**
     * The settings go into the shared config object, which CheckConnect hands to the service
     * through setConfig before reconnecting.
     */
    public void Connect(String ipaddr, int tcpport, int udpport, boolean encrypted, String userName, String password, String nickname, int pExpiration) {
        mAlneDex5Config.ipaddr = ipaddr;
        mAlneDex5Config.tcpport = tcpport;
        mAlneDex5Config.udpport = udpport;
        mAlneDex5Config.encrypted = encrypted;
        mAlneDex5Config.username = userName;
        mAlneDex5Config.password = password;
        mAlneDex5Config.nickname = nickname;
        // pExpiration is in minutes. For example, 30 gives 30 * 60 * 1000 = 1,800,000 ms. The int
        // product stays in range only up to 35791 minutes.
        mDisconnectTimeout = pExpiration * 60 * 1000;

        // The flag is raised before CheckConnect. If the service is not bound yet,
        // onServiceConnected sees the flag later and connects then.
        mNeedToConnect = true;
        CheckConnect();

        try
        {
            // A new Connect starts its own countdown in place of the earlier one
            if(ExpirationTimer != null)
            {
                ExpirationTimer.cancel();
            }
            /************************************************************************************************************* */
            // Vérifie après une certaine période de temps , que l'utilsateur se déconnecte
            /************************************************************************************************************* */
            ExpirationTimer = new CountDownTimer(mDisconnectTimeout, 60000) {
                // The timer runs for mDisconnectTimeout ms with a 60000 ms interval, so onTick
                // fires about once a minute and onFinish fires once at the end. A zero timeout
                // leaves nothing to count, and Android's CountDownTimer then goes straight to
                // onFinish, which disconnects at once.
                @Override
                public void onTick(long millisUntilFinished) {
                    try
                    {
                        // The beep is skipped during any phone call.
                        TelephonyManager telephony = (TelephonyManager) AlneDex5Manager.this.mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                        // Emission d-un bip si aucun appel téléphonique n-est actif
                        if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            Resources res = AlneDex5Manager.this.mContext.getApplicationContext().getResources();
                            // getIdentifier looks up the raw resource by name at run time. If
                            // MediaPlayer.create cannot build a player, the calls below throw, and
                            // the catch logs the error, so the tick ends without a beep.
                            int soundToPlay = res.getIdentifier("radio_single_beep", "raw", AlneDex5Manager.this.mContext.getApplicationContext().getPackageName());
                            // Each tick creates a fresh player and releases the one before; the
                            // field keeps only the newest, which is the one onFinish stops.
                            if (AlneDex5Manager.this.mMediaPlayer != null) {
                                AlneDex5Manager.this.mMediaPlayer.release();
                            }
                            AlneDex5Manager.this.mMediaPlayer = MediaPlayer.create(AlneDex5Manager.this.mContext, soundToPlay);
                            AlneDex5Manager.this.mMediaPlayer.setLooping(false);
                            AlneDex5Manager.this.mMediaPlayer.setVolume(10f, 10f);
                            AlneDex5Manager.this.mMediaPlayer.start();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("SM", "KeepAlive error: " + e.getMessage());
                    }
                }

                //FINITION DE LA TACHE LORSQU'ELLE SE TERMINE
                @Override
                public void onFinish() {
                    try
                    {
                        // Stops the most recent beep player before expiry handling runs, so a beep
                        // still sounding does not continue after the disconnect.
                        if (AlneDex5Manager.this.mMediaPlayer != null) {
                            AlneDex5Manager.this.mMediaPlayer.stop();
                        }
                        ExpirationDeconnection();
                    }
                    catch (Exception e)
                    {
                        Log.e("SM", "Expiration onFinsih error : " + e.getMessage());
                    }
                }
            /* FIN DE LA TACHE */
            }.start();
        }
        catch (Exception e)
        {
            Log.e("SM", "Manage expiration of radio listening" + e.getMessage());
        }
    }

    /**
     * Clears the need-to-connect flag so a later bind or unmute does not reconnect. It resets the
     * service and removes every listener that CheckConnect registered, and it still works when the
     * service was never bound.
     */
    public void Disconnect() {
        mNeedToConnect = false;
        if(ttservice != null) {
            ttservice.resetState();
            ttservice.setOnVoiceTransmissionToggleListener(null);
            ttservice.unregisterConnectionListener(this);
            ttservice.unregisterCommandListener(this);
            ttservice.unregisterUserListener(this);
            ttservice.unregisterClientListener(this);
            ttservice.setOnServiceErrorListener(null);
        }
        // Logged-out and disconnected states are sent on every call, whether or not a connection
        // existed.
        if(mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onLoginState(false));
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onConnectionState(false));
        }

        // A mute from setSoundOutputMute passes through here too, so a phone call also stops the
        // countdown. Unmuting goes through CheckConnect, which does not restart it.
        if(ExpirationTimer != null)
        {
           ExpirationTimer.cancel();
        }

    }

    public boolean EnableVoiceTransmission(boolean enable) {
        // Returns false when the service is not bound, as well as when the service refuses the
        // change.
        if(ttservice != null) {
            return ttservice.enableVoiceTransmission(enable);
        }
        return false;
    }

    public void DoUnsubscribe(int nUserID, int unsubscribeFlag) {
        // Needs ttclient from onServiceConnected. Only accepted commands, those with an id above
        // zero, are recorded as unsubscribe commands.
        int cmdid = ttclient.doUnsubscribe(nUserID, unsubscribeFlag);
        if(cmdid > 0) {
            activecmds.put(cmdid, CmdComplete.CMD_COMPLETE_UNSUBSCRIBE);
        }
    }

    public void DoSubscribe(int nUserID, int subscribeFlag) {
        // Same pattern as DoUnsubscribe, recording accepted commands as subscribe commands.
        int cmdid = ttclient.doSubscribe(nUserID, subscribeFlag);
        if(cmdid > 0) {
            activecmds.put(cmdid, CmdComplete.CMD_COMPLETE_SUBSCRIBE);
        }
    }

    private void setCurrentChannel(Channel channel) {
        curchannel = channel;
    }
    /**
     * Called from the countdown's onFinish. Our own user is looked up by the configured nickname
     * while the service still holds its user list. The expiry event is sent before Disconnect
     * sends its logged-out and disconnected events.
     */
    void ExpirationDeconnection()
    {
        try
        {
            // The lookup may give null when no user has that nickname, and that null is passed on
            // in the expiry event as it is.
            User user = getUserFromNickName(mAlneDex5Config.nickname);

            if (mAlneDexCordovaCallback != null)
            {
                mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onConnectionExpired(user, false, mContext.getString(R.string.radio_expiration)));
            }

            Disconnect();
            mDisconnectTimeout = 0;
        }
        catch (Exception e)
        {
            Log.e("SM", "Manage expiration of radio listening" + e.getMessage());
        }
    }

    /**
     * Both Connect and onServiceConnected call this, and it acts only once the service is bound
     * and a connection is wanted, so whichever of the two comes second starts the connection. The
     * listeners are registered here, as Disconnect (a mute included) removes them; the config is
     * pushed before reconnect so the latest settings are used.
     */
    private void CheckConnect(){
        // Both conditions are needed. ttservice is null until the service binds, and
        // mNeedToConnect is false until Connect runs or after Disconnect.
        if(ttservice != null && mNeedToConnect) {
            ttservice.setOnServiceErrorListener(this);
            ttservice.registerConnectionListener(this);
            ttservice.registerCommandListener(this);
            ttservice.registerUserListener(this);
            ttservice.registerClientListener(this);
            ttservice.setOnVoiceTransmissionToggleListener(this);
            // The config is pushed before reconnect, so the reconnect uses the latest settings
            // from Connect.
            ttservice.setConfig(mAlneDex5Config);
            // A false return from reconnect is reported as ErrConnection with the localized error
            // text.
            if(!ttservice.reconnect()) {
                if(mAlneDexCordovaCallback != null) {
                    mAlneDexCordovaCallback.onJalsaVikError(JalsaVikCallbackErrorMsg.onError(AlneDex5ReporterIdError.ErrConnection.getValue(), mContext.getResources().getString(R.string.err_connection)));
                }
            }
        }
    }

    /**
     * Does nothing when no callback is set, so errors raised before SetCallBack are lost.
     */
    public void reportException(long idError, Exception ex) {

        if (mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikError(JalsaVikCallbackErrorMsg.onError(idError, ex.getMessage()));
        }
    }

    /**
     * COUPE LA CONNECTION EN GARDANT LE BESOIN DE CONNECTION (MUTE),
     * OU RECONNECTE SI BESOIN (UNMUTE)
     * @param outputMute
     */
    public void setSoundOutputMute(boolean outputMute) {
        // Disconnect clears mNeedToConnect, so its earlier value is saved and restored. Example: a
        // call rings while connected, the flag stays true, and when the phone goes idle the unmute
        // branch reconnects. If no connection was wanted, the flag stays false and unmuting does
        // nothing.
        if(outputMute) {
            boolean oldNeedToConnect = mNeedToConnect;
            Disconnect();
            mNeedToConnect = oldNeedToConnect;
        }
        else {
            // CheckConnect re-registers the listeners and reconnects only when the service is
            // bound and a connection is still wanted.
            CheckConnect();
        }
    }
    @Override
    public void onInternalError(ClientErrorMsg clienterrormsg) {
        if (mAlneDexCordovaCallback != null) {
            // The error text has the form "noError=<number> msg=<text>", carrying the library's
            // own error number and message.
            mAlneDexCordovaCallback.onJalsaVikError(JalsaVikCallbackErrorMsg.onError(AlneDex5ReporterIdError.alneDexInternalLibError.getValue(), "noError="+String.valueOf(clienterrormsg.nErrorNo)+" msg="+clienterrormsg.szErrorMsg));
        }
    }

    /**
     * Empty handlers like this one leave their event unreported to the callback.
     */
    @Override
    public void onVoiceActivation(boolean bVoiceActive) {

    }

    @Override
    public void onHotKeyToggle(int nHotKeyID, boolean bActive) {

    }

    @Override
    public void onHotKeyTest(int nVkCode, boolean bActive) {

    }

    @Override
    public void onFileTransfer(FileTransfer filetransfer) {

    }

    @Override
    public void onDesktopWindowTransfer(int sessionId, int remaining) {

    }

    @Override
    public void onStreamMediaFile(MediaFileInfo mediaFileInfo) {

    }

    @Override
    public void onCmdError(int cmdId, ClientErrorMsg errmsg) {
        if(mAlneDexCordovaCallback != null) {
            try {
                // Every value is put as a string, including the numeric ids. If building the JSON
                // fails, the error is only logged and nothing reaches the callback.
                JSONObject json = new JSONObject();
                json.put("cmdId", String.valueOf(cmdId));
                json.put("nErrorNo", String.valueOf(errmsg.nErrorNo));
                json.put("szErrorMsg", String.valueOf(errmsg.szErrorMsg));
                mAlneDexCordovaCallback.onJalsaVikError(JalsaVikCallbackErrorMsg.onError(AlneDex5ReporterIdError.onCmdError.getValue(), json.toString()));
            } catch (JSONException e) {
                Log.e("SM", "extrasToJSON: JSON exception");
            }
        }
    }

    @Override
    public void onCmdSuccess(int cmdId) {

    }

    @Override
    public void onCmdProcessing(int cmdId, boolean complete) {

    }

    @Override
    public void onCmdMyselfLoggedIn(int my_userid, UserAccount useraccount) {
        // Login state is reported separately from connection state. onConnectSuccess sends only
        // the connection state.
        if(mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onLoginState(true));
        }
    }

    @Override
    public void onCmdMyselfLoggedOut() {
        if(mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onLoginState(false));
        }
    }

    @Override
    public void onCmdMyselfKickedFromChannel() {

    }

    @Override
    public void onCmdMyselfKickedFromChannel(User user) {

    }

    @Override
    public void onCmdUserLoggedIn(User user) {
        if(mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onCmdUserLogged(user, true));
        }
    }

    @Override
    public void onCmdUserLoggedOut(User user) {
        if(mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onCmdUserLogged(user, false));
        }
    }

    @Override
    public void onCmdUserUpdate(User user) {

    }

    @Override
    public void onCmdUserJoinedChannel(User user) {
        if(mAlneDexCordovaCallback != null) {
            // Joins and leaves both use onCmdUserJoinChannel, told apart by the boolean. The
            // channel id of a leave is not passed on.
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onCmdUserJoinChannel(user, true));
        }
    }

    @Override
    public void onCmdUserLeftChannel(int channelid, User user) {
        if(mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onCmdUserJoinChannel(user, false));
        }
    }

    @Override
    public void onCmdUserTextMessage(TextMessage textmessage) {
        if(mAlneDexCordovaCallback != null) {
            // Both ids are resolved through the service's user map. An id not found there is
            // replaced with a placeholder User that has an empty nickname, so the event always
            // carries two users.
            User fromUser = getUserFromId(textmessage.nFromUserID);
            User toUser = getUserFromId(textmessage.nToUserID);

            if(fromUser == null) {
                fromUser = createUser(textmessage.nFromUserID, "");
            }

            if(toUser == null) {
                toUser = createUser(textmessage.nToUserID, "");
            }

            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onCmdUserTextMessage(textmessage, fromUser, toUser));
        }
    }

    @Override
    public void onCmdChannelNew(Channel channel) {

    }

    @Override
    public void onCmdChannelUpdate(Channel channel) {

    }

    @Override
    public void onCmdChannelRemove(Channel channel) {

    }

    @Override
    public void onCmdServerUpdate(ServerProperties serverproperties) {

    }

    @Override
    public void onCmdFileNew(RemoteFile remotefile) {

    }

    @Override
    public void onCmdFileRemove(RemoteFile remotefile) {

    }

    @Override
    public void onCmdUserAccount(UserAccount useraccount) {

    }

    @Override
    public void onCmdBannedUser(BannedUser banneduser) {

    }

    @Override
    public void onConnectSuccess() {
        if(mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onConnectionState(true));
        }
    }

    /**
     * A failed connect sends both logged-out and disconnected states, the same pair that
     * Disconnect sends.
     */
    @Override
    public void onConnectFailed() {
        if(mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onLoginState(false));
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onConnectionState(false));
        }
    }

    @Override
    public void onConnectionLost() {
        if(mAlneDexCordovaCallback != null) {
            // The connection-lost event with its localized text goes first, then logged-out and
            // disconnected states.
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onConnectionLost(false,mContext.getString(R.string.radio_connection_lost)));
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onLoginState(false));
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onConnectionState(false));
        }
    }

    @Override
    public void onMaxPayloadUpdate(int payload_size) {

    }

    @Override
    public void onVoiceTransmissionToggle(boolean voiceTransmissionEnabled) {
        if (mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikEventCallback(JalsaVikCallbackEventMsg.onVoiceTransmissionToggle(voiceTransmissionEnabled));
        }
    }

    /**
     * The service's error id and message are passed through to the callback unchanged.
     */
    @Override
    public void onServiceError(long idErrorMonitor, String message) {

        if (mAlneDexCordovaCallback != null) {
            mAlneDexCordovaCallback.onJalsaVikError(JalsaVikCallbackErrorMsg.onError(idErrorMonitor, message));
        }
    }

    @Override
    public void onServiceConnected(AlneDexService alneDexService) {
        ttservice = alneDexService;

        // The client instance is taken from the service. ttclient stays null until this point, so
        // commands sent before binding cannot run.
        ttclient = ttservice.getTTInstance();

        // The flags are read once here. The check below calls initSoundOutputDevice(0) only when
        // the CLIENT_SNDOUTPUT_READY bit is clear, and reports an error only if that call fails.
        int flags = ttclient.getFlags();

        int mychannel = ttclient.getMyChannelID();
        if(curchannel == null && mychannel > 0) {
            // Map.get may return null if the service has no channel under that id, in which case
            // curchannel stays null.
            setCurrentChannel(ttservice.getChannels().get(mychannel));
        }

        // SI LA SORTIE SON N-EST PAS PRETE (FLAG 2), ON L-INITIALISE
        if( ((flags & AlneDexBase.CLIENT_SNDOUTPUT_READY) == 0) && !ttclient.initSoundOutputDevice(0)) {
            if (mAlneDexCordovaCallback != null) {
                mAlneDexCordovaCallback.onJalsaVikError(JalsaVikCallbackErrorMsg.onError(AlneDex5ReporterIdError.err_init_sound_output.getValue(), mContext.getResources().getString(R.string.err_init_sound_output)));
            }
        }

        // Registered each time the service connects, and undone in onServiceDisconnected.
        audioManager.registerMediaButtonEventReceiver(mediaButtonEventReceiver);

        // Voice activation is turned off each time the service connects.
        ttservice.enableVoiceActivation(false);

        int mastervol = mAlneDex5Config.getMasterVolume();
        int gain = mAlneDex5Config.getMicrophoneGain();

        // Config levels are applied only while the client is still at its default. A level already
        // changed on the client is kept when the service binds again.
        if(ttclient.getSoundOutputVolume() == SoundLevel.SOUND_VOLUME_DEFAULT) {
            ttclient.setSoundOutputVolume(mastervol);
        }

        if(ttclient.getSoundInputGainLevel() == SoundLevel.SOUND_GAIN_DEFAULT) {
            ttclient.setSoundInputGainLevel(gain);
        }

        // Runs last, so a Connect issued before binding completed takes effect now, with listeners
        // registered and sound set up.
        CheckConnect();
    }

    @Override
    public void onServiceDisconnected(AlneDexService alneDexService) {
        // Only the media button receiver is released here. ttservice and ttclient keep their
        // references.
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonEventReceiver);
    }

    @Override
    public void onUserStateChange(User user) {

    }

    @Override
    public void onUserVideoCapture(int nUserID, int nStreamID) {

    }

    @Override
    public void onUserMediaFileVideo(int nUserID, int nStreamID) {

    }

    @Override
    public void onUserDesktopWindow(int nUserID, int nStreamID) {

    }

    @Override
    public void onUserDesktopCursor(int nUserID, DesktopInput desktopInput) {

    }

    @Override
    public void onUserRecordMediaFile(int nUserID, MediaFileInfo mediaFileInfo) {

    }

    @Override
    public void onUserAudioBlock(int nUserID, int nStreamType) {

    }

    public void DoSetSpeakerVolume(int nVolume) {
        // The config is updated even when the service is not bound. onServiceConnected then
        // applies the stored level if the client is still at its default volume.
        mAlneDex5Config.setMasterVolume(nVolume);
        if(ttclient != null) {
            ttclient.setSoundOutputVolume(nVolume);
        }
    }
    public void DoSetMicroVolume(int nVolume) {
        // Same as the speaker volume: the gain is stored in the config and sent to the client only
        // when one exists.
        mAlneDex5Config.setMicrophoneGain(nVolume);
        if(ttclient != null) {
            ttclient.setSoundInputGainLevel(nVolume);
        }
    }

}
