/*
 * Holds one server connection's settings as public fields with defaults, plus accessors for the
 * volumes, nickname and subscribe flag. toString writes every field except password into a JSON
 * object, and parseJSON reads the same keys back into a new instance. A stored password is
 * therefore not restored by a round trip and stays empty.
 */
package alnedex.data;

import org.json.JSONObject;

/**
 * Settings for one server connection, stored as JSON through toString and parseJSON.
 */
public class AlneDex5Config {
    public String nickname = "guest";
    /**
     * Package-private; outside this package it is only read through getUnSubscribeFlag, and in
     * this class it is only set by parseJSON.
     */
    int subscribeUnsubscribeFlag = 0;
    int mf_volume = 100;

    public String servername = "";

    public String ipaddr = "";
    public int tcpport = 0;
    public int udpport = 0;

    public String username = "";
    public String password = "";

    public String channel = "";
    public String chanpasswd = "";

    public boolean rememberLastChannel = true;
    public boolean encrypted = false;
    public boolean public_server = false;

    public int masterVolume = 10000;
    public int microphoneGain = 10000;
    public String getNickName()
    {
        return nickname;
    }
    public int getUnSubscribeFlag()
    {
        return subscribeUnsubscribeFlag;
    }

    public int getMediaFileVolume() {
        return mf_volume;
    }

    public void setMediaFileVolume(int pVolume) {
        mf_volume = pVolume;
    }

    public int getMasterVolume() {
        return masterVolume;
    }
    public void setMasterVolume(int pVolume) {
        masterVolume = pVolume;
    }

    public int getMicrophoneGain() {
        return microphoneGain;
    }
    public void setMicrophoneGain(int pVolume) {
        microphoneGain = pVolume;
    }

    @Override
    public String toString()
    {
        // Stays an empty string if any put throws, since the catch below discards the error.
        String jsonString="";
        try {
            JSONObject json = new JSONObject();
            json.put("nickname", nickname);
            json.put("subscribeUnsubscribeFlag", subscribeUnsubscribeFlag);
            json.put("mf_volume", mf_volume);
            json.put("servername", servername);
            json.put("ipaddr", ipaddr);
            json.put("tcpport", tcpport);
            json.put("udpport", udpport);
            json.put("username", username);
            // No password key is written here; the keys go straight from username to channel.
            json.put("channel", channel);
            json.put("chanpasswd", chanpasswd);
            json.put("rememberLastChannel", rememberLastChannel);
            json.put("encrypted", encrypted);
            json.put("public_server", public_server);
            json.put("masterVolume", masterVolume);
            json.put("microphoneGain", microphoneGain);
            jsonString = json.toString();
        }
        catch (Exception e)
        {}

        return jsonString;
    }
    public static AlneDex5Config parseJSON(String jsonString)
    {
        // Starts from the field defaults, so any key not reached below keeps its default value.
        AlneDex5Config config = new AlneDex5Config();
        try {
            // Keys are read in order, and the first missing key, wrong type or unparsable input
            // throws; the catch keeps the values already assigned. For example, JSON lacking
            // mf_volume yields the parsed nickname and flag but a default volume of 100, empty
            // server fields and default later settings.
            JSONObject json = new JSONObject(jsonString);
            config.nickname=json.getString("nickname");

            config.subscribeUnsubscribeFlag = json.getInt("subscribeUnsubscribeFlag");
            config.mf_volume = json.getInt("mf_volume");

            config.servername=json.getString("servername");
            config.ipaddr=json.getString("ipaddr");
            config.tcpport=json.getInt("tcpport");
            config.udpport=json.getInt("udpport");
            config.username=json.getString("username");
            config.channel=json.getString("channel");
            config.chanpasswd=json.getString("chanpasswd");
            config.rememberLastChannel=json.getBoolean("rememberLastChannel");
            config.encrypted=json.getBoolean("encrypted");
            config.public_server=json.getBoolean("public_server");

            config.masterVolume= json.getInt("masterVolume");
            config.microphoneGain = json.getInt("microphoneGain");
        }
        catch (Exception e)
        {}

        return config;
    }
}
