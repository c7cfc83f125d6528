/*
 * Sends a form-encoded POST, or a GET with the parameters appended to the URL, reads the whole
 * response as UTF-8 text and parses it into a JSONObject. The stream, text and result live in
 * static fields shared by all instances, so concurrent calls would overwrite one another's data.
 * Network, read and parse failures are caught and logged, and the method then returns null.
 */
package np.com.softwel.kura_csm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    static InputStream inputStream = null;
    static JSONObject jsonObject = null;
    static String jsonText = "";

    public JSONParser() {}

    public JSONObject makeHttpRequest(String url, String method,
                                       List<NameValuePair> params) {

        // Making HTTP request
        try {

            // Any method string other than "POST" or "GET" sends nothing, leaving the stream from
            // an earlier call, already closed, so the read below fails and the result is null.
            if("POST".equals(method)){
                // request method is POST
                // defaultHttpClient
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                inputStream = httpEntity.getContent();

            }
            else if("GET".equals(method)){
                // request method is GET
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String paramString = URLEncodedUtils.format(params, "utf-8");
                // Parameters are UTF-8 encoded and joined with "&", so a name "id" with value 5
                // gives url?id=5.
                url += "?" + paramString;
                final HttpGet httpGet = new HttpGet(url);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                inputStream = httpEntity.getContent();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Cleared first so a failed request or read does not leave the previous response's
            // text to be parsed.
            jsonText = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "utf-8"), 8);
            StringBuilder stringBuilder = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            // Drops any text before the first brace, so "xx{\"a\":1}" becomes "{\"a\":1}\n"; a
            // body with no brace makes indexOf return -1 and substring throw, leaving jsonText
            // empty.
            jsonText = stringBuilder.toString().substring(stringBuilder.indexOf("{"));
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //try to parse the string to a JSON object
        try {
            jsonObject = null;
            // Reset to null first so a failed parse returns null rather than the previous call's
            // object.
            jsonObject = new JSONObject(jsonText);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        return jsonObject;
    }
}
