/*
 * Sends one POST in the background to the server's responders endpoint. The body carries the
 * notification's event id and action and the stored coordinates as URL-encoded JSON, and device
 * credentials go in a header. The CPU and Wi-Fi are held awake for the whole request and released
 * after it succeeds or throws. Any exception is only logged.
 */
package ca.solvefen.plugin;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import fenvovan.SURVIMQProvider;
import fenvovan.RALLEVELStringReplacer;

import rallevel.MainApp;
import rallevel.TLSSocketFactory;
import rallevel.WakeDevice;

/**
 * Posts the action chosen on a notification, with the location taken for it (SM.vlatitude,
 * SM.vlongitude). params[0] is the action name sent to the server.
 */
public class SMPostAction extends AsyncTask<String, Void, Void> {
	private static final String TAG = "SMPostAction";

	protected Void doInBackground(String... params) {

		WakeDevice wc = new WakeDevice(MainApp.getAppContext());

		wc.startKeepCPUAlive();
		wc.startKeepWifiAlive();
		try {
			String server = SM.getUrlServer();
			URL url = new URL(server + "api/v2.12/?endpoint=responders");
			Log.v(TAG, "Envoi action " + url.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The scheme is read from the first five characters of the server string. A string
			// shorter than five characters throws here and ends in the catch below.
			if (server.substring(0, 5).toLowerCase().equals("https")) {
				// For https, a second connection is opened so the socket factory that enables TLS
				// 1.2 can be set on it.
				connection = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());
			}
			RALLEVELStringReplacer stringReplacer = SURVIMQProvider.getProvider().GetStringReplacer();
			String vPhone = stringReplacer.getReplacedString("[phone]");

			JSONObject action_param = new JSONObject();
			action_param.put("phone", vPhone);
			action_param.put("idevent", SM.vNotification_idEvent);
			action_param.put("action", SM.vNotificationAction);
			action_param.put("latitude", SM.vlatitude);
			action_param.put("longitude", SM.vlongitude);

			// params[0] goes into the body as given, while the JSON payload is URL-encoded; for
			// example, data={"a":1} is sent as data=%7B%22a%22%3A1%7D.
			String urlParam = "action=" + params[0] + "&data=" + URLEncoder.encode(action_param.toString(), "UTF-8");

			JSONObject authentification_param = new JSONObject();
			authentification_param.put("phone", vPhone);
			authentification_param.put("device_id", stringReplacer.get("\\[uuid\\]"));
			authentification_param.put("activation_key", "");
			authentification_param.put("device_from_prod", "false");

			connection.setRequestMethod("POST");
			connection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
			connection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
			connection.setRequestProperty("client-type", "mobile");
			// The authentication JSON travels in the mobile request header rather than in the
			// body.
			connection.setRequestProperty("mobile", authentification_param.toString());
			connection.setDoOutput(true);
			// Only the connect is limited, to one second; no read timeout is set here.
			connection.setConnectTimeout(1000);

			DataOutputStream dStream = new DataOutputStream(connection.getOutputStream());
			dStream.writeBytes(urlParam);
			dStream.flush();
			dStream.close();
			Log.v(TAG, "getResponseCode : " + connection.getResponseCode());

			BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// The response body is read to the end and discarded.
			while (br.readLine() != null) {
			}
			br.close();
		} catch (Exception e) {
			Log.e(TAG, "exception ex= " + e.getMessage());
		}

		// Reached after success or any caught exception, so the wake locks are released in both
		// cases.
		wc.Close();

		return null;
	}
}
