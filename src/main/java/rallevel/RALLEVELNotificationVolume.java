/*
 * Plays a raw resource once on the notification stream at maximum volume. The stream's earlier
 * volume is kept in static state so setVolumeOriginal can put it back. Only one player exists at a
 * time: each new alert releases the previous one, and stopPlayer releases it on demand.
 */
package rallevel;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays a raw sound once on the notification stream at full volume, and puts back the volume it
 * replaced.
 */
public class RALLEVELNotificationVolume {
    private static final String TAG = "RALLEVELNotifVolume";
    private static MediaPlayer player;
    /**
     * -1 means no volume is saved.
     */
    private static int originalVolume = -1;

    public static void playAlertOnce(Context context, int rawId) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A volume is saved only when none is. With a volume of 3, a first alert saves 3 and
        // raises the stream to its maximum, and a second alert before restoring keeps 3 rather
        // than saving the maximum.
        if (originalVolume < 0) {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
        stopPlayer();
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId));
            player.setLooping(false);
            // prepare blocks until the sound is loaded. A failure here is only logged, and the
            // volume stays raised.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "playAlertOnce: " + e.getMessage());
        }
    }

    public static void setVolumeOriginal(Context context) {
        if (originalVolume >= 0) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, originalVolume, 0);
            // Reset so a later alert saves the volume current at that time.
            originalVolume = -1;
        }
    }

    public static void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
