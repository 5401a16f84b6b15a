/*
 * Runs off the main thread to send a read receipt for a notification to the mobile_application
 * endpoint. The first parameter is a pipe-delimited message string; getMessageInformation picks
 * fields out of it, and these are joined with the phone number and device UUID from the shared
 * string replacer into the JSON data of the POST. The request is built the same way as the native
 * acknowledge, with credentials in the "mobile" header, and CPU and Wi-Fi locks are held around
 * it.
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

import org.json.JSONException;
import org.json.JSONObject;

import fenvovan.SURVIMQProvider;
import fenvovan.RALLEVELStringReplacer;

public class SendReadNotification extends AsyncTask<String, Void, Void> {

    protected Void doInBackground(String... params) {

        WakeDevice wc = new WakeDevice(MainApp.getAppContext());

        wc.startKeepCPUAlive();
        wc.startKeepWifiAlive();
        try {

            // If the message has fewer than five fields, the returned object lacks some keys, and
            // the get calls below then throw JSONException, so nothing is sent.
            JSONObject notificationInformation = getMessageInformation(params[0]);

            String server = SM.getUrlServer();
            URL url = new URL(server + "api/v2.12/?endpoint=mobile_application");
            Log.v("message read","Envoi accusé de lecture "+url.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if(server.substring(0,5).toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
                TLSSocketFactory sf = new TLSSocketFactory();
                ((HttpsURLConnection)connection).setSSLSocketFactory(sf);
            }
            RALLEVELStringReplacer stringReplacer = SURVIMQProvider.getProvider().GetStringReplacer();
            String vPhone = stringReplacer.getReplacedString("[phone]");

            JSONObject PageRead_param = new JSONObject();
            PageRead_param.put("phone", vPhone);
            PageRead_param.put("idevent", notificationInformation.get("idevent"));
            PageRead_param.put("message", notificationInformation.get("message"));
            PageRead_param.put("external_no", notificationInformation.get("external_no"));
            // The idlogpager field is sent under the name external_message_id.
            PageRead_param.put("external_message_id",  notificationInformation.get("idlogpager"));
            PageRead_param.put("device_id", stringReplacer.get("\\[uuid\\]"));
            PageRead_param.put("idmessage_recipient", notificationInformation.get("idmessage_recipient"));
            PageRead_param.put("iddept","");

            String urlParam = "action=mobile_send_read_notification&data="+URLEncoder.encode(PageRead_param.toString(), "UTF-8");

            JSONObject authentification_param = new JSONObject();
            authentification_param.put("phone", vPhone);
            authentification_param.put("device_id", stringReplacer.get("\\[uuid\\]"));
            authentification_param.put("activation_key", "");
            authentification_param.put("device_from_prod", "false");

            connection.setRequestMethod("POST");
            connection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            connection.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
            connection.setRequestProperty("client-type", "mobile");
            connection.setRequestProperty("mobile",authentification_param.toString());
            connection.setDoOutput(true);
            connection.setConnectTimeout(1000);

            DataOutputStream dStream = new DataOutputStream(connection.getOutputStream());
            dStream.writeBytes(urlParam);
            dStream.flush();
            dStream.close();

            // The status is not checked; this call makes the request go out and waits for the
            // reply headers before the body is read.
            connection.getResponseCode();

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder responseOutput = new StringBuilder();
            System.out.println("output===============" + br);
            String line = "";
            while ((line = br.readLine()) != null) {
                responseOutput.append(line);
            }
            br.close();

        } catch (MalformedURLException e) {
            Log.e("page_Read", "MalformedURLException exception ex= " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("page_Read", "IOException exception ex= " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("page_Read", "exception ex= " + e.getMessage());
            e.printStackTrace();
        }

        wc.stopKeepCPUAlive();
        wc.stopKeepWifiAlive();
        wc.Close();

        return null;
    }

    private JSONObject getMessageInformation(String message){
        // split takes a regex, so the pipe is escaped; trailing empty fields are dropped, e.g.
        // "a|b|c|d|e||" gives five fields.
        String[] messageInfo = message.split("\\|");
        JSONObject information = new JSONObject();

        try {
            // Fields 2 to 4 must exist; for "a|b|c|d" external_no is "c" and message "d", then
            // reading index 4 throws, the generic catch logs it, and the partly filled object is
            // returned.
            information.put("external_no", messageInfo[2]);
            information.put("message", messageInfo[3]);
            information.put("idlogpager", messageInfo[4]);
            // Fields 14 and 15 are optional: a message needs at least 15 fields for idevent and 16
            // for idmessage_recipient, otherwise each is "".
            information.put("idevent", messageInfo.length > 14 ? messageInfo[14]:"");
            information.put("idmessage_recipient", messageInfo.length > 15 ? messageInfo[15]:"");
        }
        catch (JSONException ex){
            Log.e("json exception", "exception ex= " + ex.getMessage());
        }
        catch (Exception ex){
            Log.e("getMessageInformation", "exception ex= " + ex.getMessage());
        }

        // No exception leaves this method; the caller gets whatever was put before a failure.
        return information;
    }
}
