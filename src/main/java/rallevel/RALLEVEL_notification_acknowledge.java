/*
 * Runs off the main thread to tell the server that a notification was received natively, by
 * POSTing an acknowledge action to the responders endpoint. The first parameter is the recipient
 * message id; the phone number and device UUID come from the shared string replacer, which needs
 * its init to have run. CPU and Wi-Fi locks are held around the request and released after it,
 * whether it succeeds or an exception is caught and logged.
 */
package rallevel;

import android.os.AsyncTask;
import android.util.Log;

import ca.solvefen.plugin.SM;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import fenvovan.SURVIMQProvider;
import fenvovan.RALLEVELStringReplacer;

//=======================================================================================
// Classe permettant d'envoier l'information de réception détecté de notification en mode 
// mobile natif
//=======================================================================================
public class RALLEVEL_notification_acknowledge extends AsyncTask<String, Void, Void> {

    protected Void doInBackground(String... params) {

        WakeDevice wc = new WakeDevice(MainApp.getAppContext());

        wc.startKeepCPUAlive();
        wc.startKeepWifiAlive();
        try {
            // Only the first parameter is read; calling with none throws, the generic catch logs
            // it, and nothing is sent.
            String idmessage_recipient = params[0];

            String server = SM.getUrlServer();
            // The server string is prefixed directly, so it must end with "/" for the path to
            // form.
            URL url = new URL(server + "api/v2.12/?endpoint=responders");

            Log.v("notification_ack","Envoi acknowledge natif android "+url.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A server string shorter than five characters throws here, so the request is skipped;
            // only https connections get the custom TLS socket factory.
            if(server.substring(0,5).toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
                TLSSocketFactory sf = new TLSSocketFactory();
                ((HttpsURLConnection)connection).setSSLSocketFactory(sf);
            }
            RALLEVELStringReplacer stringReplacer = SURVIMQProvider.getProvider().GetStringReplacer();
            // Running the replacer over the literal "[phone]" yields the stored phone number;
            // before init the table is empty and the text "[phone]" is sent unchanged.
            String vPhone = stringReplacer.getReplacedString("[phone]");

            JSONObject ack_param = new JSONObject();
            ack_param.put("phone", vPhone);
            ack_param.put("origin", "android native acknowledge");
            ack_param.put("idevent", SM.vNotification_idEvent);
            ack_param.put("idmessage_recipient", idmessage_recipient);

            // The JSON text is URL-encoded as UTF-8, so the body holds ASCII only.
            String urlParam = "action=acknowledge_native&data="+URLEncoder.encode(ack_param.toString(), "UTF-8");

            JSONObject authentification_param = new JSONObject();
            authentification_param.put("phone", vPhone);
            // The escaped key equals TAGUUID; if it has no entry, get returns null and JSONObject
            // drops the device_id key.
            authentification_param.put("device_id", stringReplacer.get("\\[uuid\\]"));
            authentification_param.put("activation_key", "");
            authentification_param.put("device_from_prod", "false");

            connection.setRequestMethod("POST");
            connection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            connection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            connection.setRequestProperty("client-type", "mobile");
            connection.setRequestProperty("mobile", authentification_param.toString());
            connection.setDoOutput(true);
            // Only connecting is bounded, at one second; no read timeout is set, so reading the
            // reply can block without limit.
            connection.setConnectTimeout(1000);

            DataOutputStream dStream = new DataOutputStream(connection.getOutputStream());
            dStream.writeBytes(urlParam);
            dStream.flush();
            dStream.close();
            Log.v("acknowledge", "https getResponseCode ");
            // getResponseCode sends the request and waits for the status; for a status of 400 or
            // more, getInputStream below throws IOException, which is logged.
            int responseCode = connection.getResponseCode();
            Log.v("notification_ack", "https getResponseCode : " + responseCode);

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder responseOutput = new StringBuilder();
            System.out.println("output===============" + br);
            String line = "";
            while ((line = br.readLine()) != null) {
                responseOutput.append(line);
            }
            br.close();

        } catch (MalformedURLException e) {
            Log.e("notification_ack", "MalformedURLException exception ex= " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("notification_ack", "IOException exception ex= " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("notification_ack", "exception ex= " + e.getMessage());
            e.printStackTrace();
        }

        // Release runs after every caught exception; Close repeats both stops, which do nothing
        // once the locks are no longer held.
        wc.stopKeepCPUAlive();
        wc.stopKeepWifiAlive();
        wc.Close();

        return null;
    }
}
