/*
 * Bridges the app's web view to native Android services: execute reads each action string from
 * JavaScript and runs it against configuration values held in a string replacer, SQLite queries,
 * sounds, vibration, toasts, device settings or the radio voice layer. Results that reach
 * JavaScript later all go through one static callback context, which the "init" action supplies;
 * until then, the send methods queue their results in a static list that init flushes in order.
 * Radio events come in through the JalsaVikCallback methods, which keep a static who-talked
 * history and forward events to the same callback. A voice command that needs the microphone is
 * held until onPermissionAnswered is called. Lifecycle hooks track the foreground state, set the
 * stop-alarm flag and cancel the app's notifications.
 */
package ca.solvefen.plugin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import ca.solvefen.rallevel.mobile.R;

import com.cauca.survilib.PermissionHelper;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalsavik.JalsaVikCallback;
import jalsavik.JalsaVikEvent;

import sqlite.FireQDBHelper;

import rallevel.MainApp;
import rallevel.RALLEVELNotificationVolume;

import fenvovan.SURVIMQProvider;
import fenvovan.RALLEVELStringReplacer;

import alnedex.AlneDex5Manager;

/**
 * Native Android plugin class to interact with the
 * cordova interface.
 */
public class SM extends CordovaPlugin implements JalsaVikCallback {

	public static final String 	TAG			= "SM";
	public static final String 	LOG_TAG 	= "SM";
	/**
	 * Callback context from the latest "init" call. It is static so the static send methods can
	 * reach it, and it is null until init runs, which is what makes those methods queue.
	 */
	private static CallbackContext SMContext;
	/**
	 * Manager singleton; initialize registers this plugin as its callback before calling Init.
	 */
	AlneDex5Manager alneDexManager = AlneDex5Manager.getInstance();
	/**
	 * Built in initialize from the manager. While it is null, the jalsaVik action sends nothing.
	 */
	public static JalsaVikEvent jalsaVikEvent;
	// A radio command held until the user answers the microphone permission request
	private static String pendingJalsaVik = null;

	public static double 	vlatitude		= 0;
	public static double 	vlongitude		= 0;
	/**
	 * Reported by getNativeSetting; in this file the card and action are only ever cleared, by
	 * setNativeSetting.
	 */
	public static String 	vNotificationAction = "";
	public static String	vNotificationCard	= "";
	public static String	vNotification_idEvent = "";
	/**
	 * Queue state, consumer count and heartbeat are only read in this file, to be reported by
	 * getNativeSetting.
	 */
	public static String	vQueueName			= "";
	public static Boolean	vIsConsuming		= false;
	public static long	    vConsumerCount		= 0;
	public static int	    vHeartbeat			= 0;
	/**
	 * Stopped by stopAlarm, and by playSound before a new sound plays.
	 */
	public static Ringtone	mRingtone			= null;
	/**
	 * Defaults of 3 and 1000, replaced by setNbBeepAlarm and setIntervalBeepAlarm; neither value
	 * is read in this file.
	 */
	public static int		vNbBeepAlarm		= 3;
	public static int		vIntervalBeepAlarm	= 1000;
	public static boolean	vAlarmRunning		= false;
	/**
	 * Set to true by stopAlarm, initialize and onResume; nothing in this file sets it back to
	 * false.
	 */
	public static boolean	vStopAlarm			= false;
	/**
	 * The one bundle that sendExtras received while no web view was known; a newer bundle
	 * overwrites it, and init sends it and clears it.
	 */
	private static Bundle	gCachedExtras = null;
	private static boolean	gForeground = false;
	/**
	 * Radio talk history: Add_whoTalked appends entries and nothing here removes them, while
	 * getWhoTalked returns at most the newest 10.
	 */
	private static JSONArray jsonWhoTalked = new JSONArray();

	/**
	 * Gets the application context from cordova's main activity.
	 * @return the application context
	 */
	private Context getApplicationContext() {
		// Depends on cordova, so it works only after initialize has run.
		return this.cordova.getActivity().getApplicationContext();
	}

	/**
	 * Any SIM state other than ABSENT counts as present, including unknown or not-ready states.
	 */
	public boolean isSimPresent() {
		TelephonyManager telMgr = (TelephonyManager) cordova.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT);
	}


	/**
	 * Unknown actions return false with INVALID_ACTION. "init" and "unregister" answer later from
	 * a pool thread; the other actions answer on the calling thread.
	 */
	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
		Log.v(TAG, "execute: action=" + action);
		// gWebView is assigned only here, so sendExtras caches bundles until the first action
		// arrives after startup, or after onDestroy has cleared it.
		gWebView = this.webView;

		if ("init".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					boolean firstRun = false;

					// True only when no context existed yet. The stored results are therefore
					// flushed once, because nothing in this file resets SMContext to null.
					if (SMContext == null && callbackContext != null) {
						firstRun = true;
					}

					// Any later init replaces the context, so events go to the most recent
					// JavaScript callback.
					SMContext = callbackContext;
					Log.v(TAG, "execute: data=" + data.toString());

					try {
						SURVIMQProvider provider = SURVIMQProvider.getProvider();
						RALLEVELStringReplacer stringReplacer = provider.GetStringReplacer();
						// The key is a regex-escaped pattern for the literal "[uuid]" placeholder.
						String registrationId = stringReplacer.get("\\[uuid\\]");

						Log.v(TAG, "onRegistered: " + registrationId);

						// A non-empty id is sent as a keep-callback event holding registrationId
						// and version; an empty id fails the init callback.
						if (!"".equals(registrationId)) {
							JSONObject json;
							json = new JSONObject().put("registrationId", registrationId);
							String packageName = cordova.getActivity().getPackageName();
							PackageManager pm = cordova.getActivity().getPackageManager();
							String versionName = "";

							try {
								PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
								versionName = packageInfo.versionName;
							} catch (PackageManager.NameNotFoundException e) {
							}

							// Left empty when the package lookup throws NameNotFoundException.
							json.put("version", versionName);
							Log.v(TAG, "onRegistered: " + json.toString());
							SM.sendEvent(json);
						} else {
							callbackContext.error("Empty registration ID ");
						}
					} catch (JSONException e) {
						Log.e(TAG, "execute: Got JSON Exception " + e.getMessage());
						callbackContext.error(e.getMessage());
					}

					// Sent after the registration event, so JavaScript receives the registration
					// first.
					if (gCachedExtras != null) {
						Log.v(TAG, "sending cached extras");
						sendExtras(gCachedExtras);
						gCachedExtras = null;
					}

					// Flush the results stored before the callback context was known
					if (firstRun) {
						// Sends in the order the results were queued, before the token event
						// below.
						for (int i = 0; i < storedPluginResultList.size(); i++) {
							SMContext.sendPluginResult(storedPluginResultList.get(i));
						}

						storedPluginResultList.clear();
					}

					// Send the current device token
					GetDeviceToken();


				}
			});
		} else if ("unregister".equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					try {
						Log.v(TAG, "UNREGISTER");

						// Removes only the listed keys from this private preferences file; commit
						// writes synchronously before success is reported.
						SharedPreferences prefs = getApplicationContext().getSharedPreferences(
								"com.adobe.phonegap.push", Context.MODE_PRIVATE);

						SharedPreferences.Editor editor = prefs.edit();
						editor.remove("sound");
						editor.remove("vibrate");
						editor.remove("clearNotifications");
						editor.remove("forceShow");
						editor.remove("senderID");
						editor.remove("registrationId");
						editor.commit();

						callbackContext.success();
					} catch (Exception e) {
						Log.e(TAG, "execute: Got JSON Exception " + e.getMessage());
						callbackContext.error(e.getMessage());
					}
				}
			});
		} else if ("finish".equals(action)) {
			callbackContext.success();
		} else if ("sqliterequest".equals(action)) {
			Log.v(TAG, "sqliteRequest: Got action= " + action);
			try {
				// data[0] must be an object whose "request" value is a string; the helper's JSON
				// array is returned as the result.
				String sqlRequest = (String) data.getJSONObject(0).get("request");
				JSONArray response = FireQDBHelper.SqLiteRequest(sqlRequest);
				if (response != null) {
					callbackContext.success(response);
				}
			} catch (Exception e) {
				Log.e(TAG, "sqliterequest: Got Exception " + e.getMessage());
				callbackContext.error(e.getMessage());
				return false;
			}
		} else if ("getconfig".equals(action)) {
			Log.v(TAG, "execute: Got action= " + action);

			try {
				SURVIMQProvider provider = SURVIMQProvider.getProvider();
				RALLEVELStringReplacer stringReplacer = provider.GetStringReplacer();

				JSONArray jsonArray = new JSONArray();
				JSONObject rowObject = new JSONObject();
				// Replies with a one-element array such as [{"uuid": <value>}].
				rowObject.put("uuid", stringReplacer.get("\\[uuid\\]"));
				jsonArray.put(rowObject);
				callbackContext.success(jsonArray);
			} catch (Exception e) {
				Log.e(TAG, "execute: Got Exception " + e.getMessage());
				callbackContext.error(e.getMessage());
				return false;
			}
		} else if ("setconfig".equals(action)) {
			Log.v(TAG, "setconfig");
			// Sends the device token event before the new settings are stored.
			GetDeviceToken();
			try {
				JSONObject jo = data.getJSONObject(0);
				String phone = (String) jo.get("phone");
				// String.valueOf accepts numbers or booleans for server and deviceIsRegistered,
				// but phone must be a JSON string or the cast throws and the call fails.
				String server = String.valueOf(jo.get("server"));
				String deviceIsRegistered = String.valueOf(jo.get("deviceIsRegistered"));

				Log.v(TAG, " phone=" + phone + " server=" + server);
				SURVIMQProvider provider = SURVIMQProvider.getProvider();
				RALLEVELStringReplacer stringReplacer = provider.GetStringReplacer();
				stringReplacer.put("\\[deviceIsRegistered\\]", deviceIsRegistered);
				stringReplacer.put("\\[phone\\]", phone);
				stringReplacer.put("\\[server\\]", server);

				callbackContext.success();
			} catch (Exception e) {
				Log.e(TAG, "execute: Got Exception " + e.getMessage());
				callbackContext.error(e.getMessage());
			}
		} else if ("fireqmsg".equals(action)) {
			Log.v(TAG, "fireQMsg");

			try {
				JSONObject jo = data.getJSONObject(0);
				String message = (String) jo.get("message");
				callbackContext.success();
			} catch (Exception e) {
				Log.e(TAG, "execute: Got Exception " + e.getMessage());
				callbackContext.error(e.getMessage());
				return false;
			}
		} else if (action.equals("getVersionNumber")) {
			// Returns the versionName, or "" when the package lookup fails.
			String packageName = cordova.getActivity().getPackageName();
			PackageManager pm = cordova.getActivity().getPackageManager();
			String versionName = "";

			try {
				PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			callbackContext.success(versionName);
			return true;
		} else if (action.equals("stopAlarm")) {
			String ret = "Alarm isStopped";

			// Stops the ringtone, sets the stop flag, replies, then cancels every notification
			// this app has posted.
			if (mRingtone != null && mRingtone.isPlaying()) {
				mRingtone.stop();
			}

			vStopAlarm = true;
			callbackContext.success(ret);

			NotificationManager notificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();

			return true;
		} else if (action.equals("setNbBeepAlarm")) {
			String ret = "NbBeepAlarm";
			try {
				// The value must be a JSON string holding a decimal integer, e.g. "5" gives 5. A
				// JSON number fails the String cast and leaves the old value in place.
				String NbBeepAlarm_str = (String) data.getJSONObject(0).get("NbBeepAlarm");
				vNbBeepAlarm = Integer.parseInt(NbBeepAlarm_str);
			} catch (Exception ex) {
				Log.e(TAG, "execute: Got Exception " + ex.getMessage());
				callbackContext.error(ex.getMessage());
			}
			callbackContext.success(ret);
			return true;
		} else if (action.equals("setIntervalBeepAlarm")) {
			String ret = "setIntervalBeepAlarm";
			try {
				// Same rule: "1500" gives 1500, while a non-numeric string throws
				// NumberFormatException and keeps the previous interval.
				String IntervalBeepAlarm_str = (String) data.getJSONObject(0).get("IntervalBeepAlarm");
				vIntervalBeepAlarm = Integer.parseInt(IntervalBeepAlarm_str);
			} catch (Exception ex) {
				Log.e(TAG, "execute: Got Exception " + ex.getMessage());
				callbackContext.error(ex.getMessage());
			}
			callbackContext.success(ret);
			return true;
		} else if (action.equals("toast")) {
			String ret = "toast";
			try {
				String msg = (String) data.getJSONObject(0).get("msg");
				Toast toast = Toast.makeText(MainApp.getAppContext(), msg, Toast.LENGTH_SHORT);
				toast.show();
			} catch (Exception ex) {
				Log.e(TAG, "execute: Got Exception " + ex.getMessage());
				callbackContext.error(ex.getMessage());
			}
			callbackContext.success(ret);
			return true;
		} else if (action.equals("execNativeLogger")) {
			String ret = "execNativeLogger";
			try {
				// Unlike the other actions, data[0] is read as a plain string, not an object.
				String msg = data.getString(0);
				Log.v(TAG, "RALLEVEL-Mobile Interface : " + msg);
			} catch (Exception ex) {
				Log.e(TAG, "execute: Got Exception " + ex.getMessage());
				callbackContext.error(ex.getMessage());
			}
			callbackContext.success(ret);
			return true;
		} else if (action.equals("vibrate")) {
			String ret = "vibrate";
			try {
				// Vibrator.vibrate takes milliseconds, so "500" vibrates for half a second; a
				// non-numeric string throws before any vibration.
				String duration = (String) data.getJSONObject(0).get("duration");

				Vibrator vibrator = (Vibrator) MainApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(Integer.parseInt(duration));
			} catch (Exception ex) {
				Log.e(TAG, "execute: Got Exception " + ex.getMessage());
				callbackContext.error(ex.getMessage());
			}
			callbackContext.success(ret);
			return true;
		} else if (action.equals("playSound")) {
			String ret = "playSound";
			try {
				if (mRingtone != null && mRingtone.isPlaying()) {
					mRingtone.stop();
				}

				String sound = (String) data.getJSONObject(0).get("sound");

				// Three names map to compiled R.raw ids. Any other name is looked up at runtime by
				// getIdentifier, which returns 0 when no raw resource has that name.
				if (sound.equals("confirmation")) {
					RALLEVELNotificationVolume.playAlertOnce(MainApp.getAppContext(), R.raw.confirmation);
				} else if (sound.equals("radio_beep")) {
					RALLEVELNotificationVolume.playAlertOnce(MainApp.getAppContext(), R.raw.radio_beep);
				} else if (sound.equals("ptt_beep")) {
					RALLEVELNotificationVolume.playAlertOnce(MainApp.getAppContext(), R.raw.ptt_beep);
				} else {
					Resources res = MainApp.getAppContext().getResources();
					int soundToPlay = res.getIdentifier(sound, "raw", MainApp.getAppContext().getPackageName());
					RALLEVELNotificationVolume.playAlertOnce(MainApp.getAppContext(), soundToPlay);
				}

			} catch (Exception ex) {
				Log.e(TAG, "execute: Got Exception " + ex.getMessage());
				callbackContext.error(ex.getMessage());
			}
			callbackContext.success(ret);
			return true;
		} else if (action.equals("getSounds")) {
			JSONArray jsonArray = new JSONArray();
			JSONObject rowObject = new JSONObject();
			try {
				// Lists the raw resources by reflection on R.raw, skipping names that contain
				// "radio_". For example, radio_beep is left out, while ptt_beep and confirmation
				// are listed.
				Field[] fields = R.raw.class.getFields();
				for (int count = 0; count < fields.length; count++) {
					if (!fields[count].getName().contains("radio_")) {
						Log.i("Raw Asset: ", fields[count].getName());
						rowObject = new JSONObject();
						rowObject.put("sound", fields[count].getName());
						rowObject.put("path", "raw");
						rowObject.put("extension", "AndroidExt");
						jsonArray.put(rowObject);
					}
				}

			} catch (Exception ex) {
				Log.e(TAG, "getSounds: Got Exception " + ex.getMessage());
				callbackContext.error(ex.getMessage());
			}

			callbackContext.success(jsonArray);
			return true;
		} else if (action.equals("getNativeSetting")) {
			Log.i("getNativeSetting: ", "");

			// The volumes, SIM state and GPS checks are read before the try block, so an exception
			// from a system service there is not caught here.
			AudioManager am = (AudioManager) MainApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
			int currentRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
			int maxRingVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);

			int currentNotificationVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			int maxNotificationVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

			boolean SimCardPresent = isSimPresent();

			// gps_activated checks only the GPS provider; gps_permission_activated is true if
			// either the fine or the coarse location permission is granted.
			boolean gps_activated = is_gps_activated();
			boolean gps_permission_activated = is_gps_permission_allowed();

			JSONArray jsonArray = new JSONArray();
			JSONObject rowObject = new JSONObject();
			try {
				rowObject = new JSONObject();
				rowObject.put("NotificationCard", vNotificationCard);
				rowObject.put("NotificationAction", vNotificationAction);
				rowObject.put("currentRingVolume", currentRingVolume);
				rowObject.put("maxRingVolume", maxRingVolume);
				rowObject.put("currentNotificationVolume", currentNotificationVolume);
				rowObject.put("maxNotificationVolume", maxNotificationVolume);
				rowObject.put("QueueName", vQueueName);
				rowObject.put("IsConsuming", vIsConsuming);
				rowObject.put("ConsumerCount", vConsumerCount);
				rowObject.put("Heartbeat", vHeartbeat);
				rowObject.put("SimCardPresent", SimCardPresent);
				rowObject.put("gps_activated", gps_activated);
				rowObject.put("gps_permission_activated", gps_permission_activated);
				jsonArray.put(rowObject);

			} catch (Exception ex) {
				Log.e(TAG, "getNativeSetting: Got Exception " + ex.getMessage());
				callbackContext.error(ex.getMessage());
			}
			callbackContext.success(jsonArray);
			return true;
		} else if (action.equals("setNativeSetting")) {
			Log.i("setNativeSetting: ", "");
			try {
				String vNotification = (String) data.getJSONObject(0).get("vNotification");

				// Only the string "1" clears the notification card and action; any other value
				// leaves them as they are.
				if (vNotification.equals("1")) {
					vNotificationCard = "";
					vNotificationAction = "";
				}

				callbackContext.success();
			} catch (Exception ex) {
				Log.e(TAG, "setNativeSetting execute: Got Exception " + ex.getMessage());
				callbackContext.error(ex.getMessage());
			}
			return true;
		} else if (action.equals("jalsaVik")) {
			Log.i("jalsaVik: ", "Send");

			try {
				if (jalsaVikEvent != null) {
					JSONObject jo = data.getJSONObject(0);

					// When the permission check fails, the command is held as JSON text, replacing
					// any command held earlier, until onPermissionAnswered decides whether to send
					// it.
					if (CheckPermission(jo)) {
						jalsaVikEvent.Send(jo.toString());
					} else {
						pendingJalsaVik = jo.toString();
					}
				}

			} catch (Exception ex) {
				Log.e(TAG, "jalsaVik execute: Got Exception " + ex.getMessage());
			}
			return true;
		} else if (action.equals("getWhoTalked")) {
			Log.e(TAG, "getWhoTalked");
			// With 0 or 1 entries the live array itself is returned. Otherwise a reversed copy of
			// at most 10 entries is built: with 15 entries, indexes 14 down to 5; with 3 entries,
			// indexes 2, 1 and 0.
			JSONArray jsonArrayReturn = jsonWhoTalked;

			// Only the last 10 entries, newest first
			if (jsonWhoTalked.length() > 1) {
				jsonArrayReturn = new JSONArray();

				try {
					for (int index = jsonWhoTalked.length() - 1; index >= Math.max(0, jsonWhoTalked.length() - 10); index--) {
						jsonArrayReturn.put(jsonWhoTalked.get(index));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			callbackContext.success(jsonArrayReturn);
			return true;
		} else {
			Log.e(TAG, "Invalid action : " + action);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			return false;
		}

		return true;
	}


	/**
	 * Only the GPS provider is checked; the network provider is ignored.
	 */
	private boolean is_gps_activated() {
		final LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean is_gps_permission_allowed() {
		if ((ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				|| (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wraps the event as {"log":"Event", idevent, message, origin prefixed with "Native Android :
	 * "} and sends it through sendEvent, so it is queued if init has not run yet.
	 */
	public static void logEvent(int idevent, String message, String origin) {
		Log.v(TAG, "-----------------logEvent " + idevent);

		try {
			JSONObject json;
			json = new JSONObject().put("log", "Event");
			json.put("idevent", idevent);
			json.put("message", message);
			json.put("origin", "Native Android : " + origin);
			sendEvent(json);
		} catch (JSONException e) {
			Log.e(TAG, "execute: Got JSON Exception " + e.getMessage());
		}
	}

	/**
	 * Same shape as logEvent but with "log":"Error" and a long iderror.
	 */
	public static void logError(long iderror, String message, String origin) {
		Log.v(TAG, "------------------logError");

		try {
			JSONObject json;
			json = new JSONObject().put("log", "Error");
			json.put("iderror", iderror);
			json.put("message", message);
			json.put("origin", "Native Android : " + origin);
			sendEvent(json);
		} catch (JSONException e) {
			Log.e(TAG, "execute: Got JSON Exception " + e.getMessage());
		}
	}

	/**
	 * keepCallback keeps the JavaScript callback registered, so one init callback receives every
	 * later event. Without a context, the result waits in storedPluginResultList.
	 */
	public static void sendEvent(String value) {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, value);
		pluginResult.setKeepCallback(true);

		if (SMContext != null) {
			SMContext.sendPluginResult(pluginResult);
		} else {
			storedPluginResultList.add(pluginResult);
		}
	}

	/**
	 * Uses the same deliver-or-queue path as sendEvent(JSONObject), so radio events and log events
	 * share one ordered stream.
	 */
	public static void jalsaVikToSendEvent(JSONObject _json) {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, _json);
		pluginResult.setKeepCallback(true);

		if (SMContext != null) {
			SMContext.sendPluginResult(pluginResult);
		} else {
			storedPluginResultList.add(pluginResult);
		}
	}

	public static void sendEvent(JSONObject _json) {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, _json);
		pluginResult.setKeepCallback(true);

		if (SMContext != null) {
			SMContext.sendPluginResult(pluginResult);
		} else {
			storedPluginResultList.add(pluginResult);
		}
	}

	/**
	 * ERROR status but with keepCallback set, so later events still reach the same callback.
	 */
	public static void sendError(String message) {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
		pluginResult.setKeepCallback(true);

		if (SMContext != null) {
			SMContext.sendPluginResult(pluginResult);
		} else {
			storedPluginResultList.add(pluginResult);
		}
	}


	/**
	 * Sends the pushbundle extras to the client application.
	 * If the client application isn't currently active, it is cached for later processing.
	 *
	 * @param extras
	 */
	public static void sendExtras(Bundle extras) {
		// A null bundle is ignored.
		if (extras != null) {
			//Si l'appli est deja lancé:
			if (gWebView != null) {
				// convertBundleToJson returns null only when building the JSON throws.
				sendEvent(convertBundleToJson(extras));
			} else {
				Log.v(TAG, "sendExtras: caching extras to send at a later time.");
				gCachedExtras = extras;
			}
		}
	}

	/**
	 * Marks the app as in foreground, clears pending notifications and
	 * sets up the radio talk event handling.
	 *
	 * @param cordova
	 * @param webView
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// gWebView is not set here; only execute assigns it.
		super.initialize(cordova, webView);
		gForeground = true;

		vStopAlarm = true;

		NotificationManager notificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		Log.i("jalsaVik: ", "Init");
		// The callback is registered before Init, and jalsaVikEvent is built only after Init
		// returns.
		alneDexManager.SetCallBack(this);
		alneDexManager.Init(cordova.getActivity());
		jalsaVikEvent = new JalsaVikEvent(alneDexManager);
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		gForeground = false;
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		gForeground = true;

		// Resuming repeats the setup from initialize: it sets the stop flag and cancels all
		// notifications.
		vStopAlarm = true;

		NotificationManager notificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		gForeground = false;
		// isActive becomes false and sendExtras caches again; SMContext is kept.
		gWebView = null;
	}

	/**
	 * Converts the Bundle extras to JSON format
	 * @param extras
	 * @return
	 */
	private static JSONObject convertBundleToJson(Bundle extras) {
		// The listed keys go to the top level as they are. coldstart and foreground become
		// booleans in additionalData, and other string values go to additionalData, parsed when
		// they look like JSON. Non-string values of any other key are dropped. Example:
		// {title:"Hi", payload:"{\"a\":1}", n:5} gives
		// {"title":"Hi","additionalData":{"payload":{"a":1}}}.
		Log.d(TAG, "convert extras to json");
		try {
			JSONObject json = new JSONObject();
			JSONObject additionalData = new JSONObject();

			// Add any keys that need to be in top level json to this set
			HashSet<String> jsonKeySet =  new HashSet<String>();
			Collections.addAll(jsonKeySet, "title", "message", "count", "sound", "image");

			Iterator<String> it = extras.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object value = extras.get(key);

				Log.d(TAG, "key = " + key);

				if (jsonKeySet.contains(key)) {
					json.put(key, value);
				}
				else if(key.equals("coldstart")) {
					// Bundle.getBoolean returns false when the stored value is not a boolean.
					additionalData.put(key, extras.getBoolean("coldstart"));
				}
				else if(key.equals("foreground")) {
					additionalData.put(key, extras.getBoolean("foreground"));
				}
				else if ( value instanceof String ) {
					String strValue = (String)value;
					try {
						// Try to figure out if the value is another JSON object
						if (strValue.startsWith("{")) {
							additionalData.put(key, new JSONObject(strValue));
						}
						// Try to figure out if the value is another JSON array
						else if (strValue.startsWith("[")) {
							additionalData.put(key, new JSONArray(strValue));
						}
						else {
							additionalData.put(key, value);
						}
					} catch (Exception e) {
						// A string that starts with a brace or bracket but fails to parse is kept
						// as the raw string.
						additionalData.put(key, value);
					}
				}
			} // while

			json.put("additionalData", additionalData);
			Log.v(TAG, "extrasToJSON: " + json.toString());

			return json;
		} catch( JSONException e) {
			Log.e(TAG, "extrasToJSON: JSON exception");
		}
		return null;
	}

	public static boolean isInForeground() {
		return gForeground;
	}

	/**
	 * True from the first execute call until onDestroy.
	 */
	public static boolean isActive() {
		return gWebView != null;
	}

	private static CordovaWebView gWebView;
	/**
	 * FIFO queue of results created before init supplied a context; drained once, by the first
	 * init.
	 */
	private static List<PluginResult> storedPluginResultList = new ArrayList<PluginResult>();

	public static String getUrlServer() {
		String url = "";
		Context context = MainApp.getAppContext();
		SharedPreferences pref = context.getSharedPreferences("AppPreference", Context.MODE_PRIVATE);
		// The key is the Java string \[server\], with literal backslashes; returns "" when it is
		// absent.
		url = pref.getString("\\[server\\]", "");

		return url;
	}

	@Override
	public void onJalsaVikEventCallback(final JSONObject result) {
		try {
			result.put("raiseDataFromJalsaVik", "onJalsaVikEventCallback");

			if (result.getString("callbackName").equals("onConnectionExpired"))
			{
				// Connection HS - Send Notification
				SendNotification("radio_beep", result.getString("description"));
			}
			else
			if (result.getString("callbackName").equals("onConnectionLost"))
			{
				// Connection HS - Send Notification
				SendNotification("radio_beep", result.getString("description"));
			}
			else if (result.getString("szMessage").contains("XMIT|1|") || result.getString("szMessage").contains("RECV|1|"))
			{
				//Add who talked
				Add_whoTalked(result);
			}
			else if (result.getString("szMessage").contains("XMIT|0|") || result.getString("szMessage").contains("RECV|0|"))
			{
				//Update who talked
				Update_whoTalked();
			}

		} catch (Exception ex) {
			Log.e(TAG, "onJalsaVikEventCallback - exception : " + ex.getMessage());
		}

		jalsaVikToSendEvent(result);
	}

	private void Update_whoTalked() throws JSONException {
		// Local time to the second, e.g. "2024-01-31 14:05:09".
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformated = formatter.format(new Date());

		// On an empty history, index -1 makes getJSONObject throw, and onJalsaVikEventCallback
		// catches and logs the exception.
		JSONObject jsonTalked = jsonWhoTalked.getJSONObject(jsonWhoTalked.length()-1);
		jsonTalked.put("date_end", dateformated);
		jsonWhoTalked.put(jsonWhoTalked.length()-1, jsonTalked);
	}

	private void Add_whoTalked(JSONObject result) throws JSONException {
		// The limit of -1 keeps trailing empty fields. For example, "RECV|1|U7|" splits into RECV,
		// 1, U7 and "", so the user is "U7". A message with fewer than three fields throws
		// ArrayIndexOutOfBoundsException, which the caller catches.
		String[] array = result.getString("szMessage").split("\\|", -1);

		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateformated = formatter.format(new Date());

		JSONObject jsonTalked = new JSONObject();
		jsonTalked.put("user", array[2]);
		jsonTalked.put("date_start", dateformated);
		jsonTalked.put("date_end", dateformated);

		jsonWhoTalked.put(jsonTalked);
	}

	@Override
	public void onJalsaVikError(final JSONObject result) {
		try {
			JSONObject AlneDexError = new JSONObject(result.getString("description"));
			String nErrorNo;

			if (AlneDexError.has("nErrorNo")) {
				nErrorNo = AlneDexError.getString("nErrorNo");

				if (nErrorNo.equals("2002"))
				{
					try
					{
						result.put("raiseDataFromJalsaVik",  "onJalsaVikError");
						logError(201608111459L, AlneDexError.getString("szErrorMsg"), "AlneDexError");
					}
					catch (Exception ex)
					{
					}
				}
			}

		} catch (JSONException e) {

			try
			{
				result.put("raiseDataFromJalsaVik",  "onJalsaVikError");
				logError(201705161009L, result.getString("description"), "AlneDexError");
			}
			catch (JSONException Jse)
			{
				logError(201705161005L, Jse.getMessage(), "AlneDexError");
				return;
			}
		}

		jalsaVikToSendEvent(result);
	}

	/**
	 * nErrorNo is required: when it or description is missing, the JSONException is swallowed and
	 * nothing is sent. Only code "2002" forwards the event, but every code with a szErrorMsg is
	 * sent as an error log.
	 */
	public void onJalsaVikLogEvent(final JSONObject result)
	{
		String nErrorNo;

		try
		{
			JSONObject AlneDexError;
			AlneDexError = new JSONObject(result.getString("description"));

			nErrorNo = AlneDexError.getString("nErrorNo");

			if (nErrorNo.equals("2002"))
			{
				try
				{
					result.put("raiseDataFromJalsaVik",  "onJalsaVikError");
				}
				catch (Exception ex)
				{
				}

				jalsaVikToSendEvent(result);
			}

			logError(201608111459L, AlneDexError.getString("szErrorMsg"), "AlneDexError");

		} catch (JSONException e) {
		}
	}

	@Override
	public void onJalsaVikLogEvent(final int idEvent, final String category, final String message)
	{
		// The category becomes the event message and the message becomes the origin in logEvent's
		// JSON.
		logEvent(idEvent, category, message);
	}


	public void SendNotification(String pSound, String pMessage)
	{
		// Resolves the named raw sound at runtime; any exception is reported through logError, so
		// it reaches JavaScript as an error-log event.
		try {
			Context context = MainApp.getAppContext();
			Resources res = context.getResources();

			int soundToPlay = res.getIdentifier(pSound, "raw",   context.getApplicationContext().getPackageName());
		}
		catch(Exception e)
		{
			logError(201608111647L, e.getMessage(), "Android-SM.java");
		}
	}


	/**
	 * The user's answer to a permission request: the held radio command is sent once the
	 * microphone is granted, and dropped when it is refused.
	 */
	public static void onPermissionAnswered(String permission, boolean granted) {
		// Only an answer for RECORD_AUDIO affects the held command. After any such answer the
		// command is cleared; it is sent only when the permission was granted and jalsaVikEvent
		// exists.
		if (android.Manifest.permission.RECORD_AUDIO.equals(permission) && pendingJalsaVik != null) {
			if (granted && jalsaVikEvent != null) {
				jalsaVikEvent.Send(pendingJalsaVik);
			}
			pendingJalsaVik = null;
		}
	}

	/**
	 * Only EnableVoiceTransmission can return false. Connect asks for phone state but ignores the
	 * outcome, other events pass, and a missing or non-string eventName is caught and also passes.
	 */
	private boolean CheckPermission(JSONObject json)
	{
		boolean permissionOK = true;
		String eventName;

		try
		{
			eventName = (String) json.get("eventName");

		    if (eventName.equals("Connect"))
            {
                // Requested, but connecting goes on even without it
                CheckPermission(android.Manifest.permission.READ_PHONE_STATE, getApplicationContext().getResources().getString(R.string.permissionPhoneState));
            }
            else
            if (eventName.equals("EnableVoiceTransmission"))
            {
                permissionOK = CheckPermission(android.Manifest.permission.RECORD_AUDIO, getApplicationContext().getResources().getString(R.string.permissionRecordAudio));
            }
        }
		catch(Exception ex)
        {
        }

		return permissionOK;
	}

	/**
	 * Requests the permission, then checks it at once. The result is true only if every checked
	 * permission is granted; each ungranted one is logged as event 67 through logEvent.
	 */
	private boolean CheckPermission(String permission, String label)
    {
        String[] permissions ={permission};
        boolean permissionOK = true;

		PermissionHelper.requestPermissions(cordova.getActivity(), permissions, label,0);

		int[] results = PermissionHelper.checkPermissions(cordova.getActivity(), permissions);

		for (int i = 0; i < results.length; i++)
		{
			if(results[i] != PackageManager.PERMISSION_GRANTED)
			{

				logEvent(67, "MainActivity", "android permission "+ permissions[i] +" not granted");
				permissionOK = false;
			}
		}

		return permissionOK;
    }
	private void GetDeviceToken() {

		// When the token is null, JSONObject.put removes the key, so an empty object is sent
		// instead.
		String myToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "My FirebaseInstance token retrieved");

		try {
			JSONObject json;
			json = new JSONObject().put("DeviceToken", myToken);
			SM.sendEvent(json);
		} catch (JSONException e) {

		}
	}
}
