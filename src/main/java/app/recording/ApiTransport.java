/*
 * Sends POST requests to the console URL from AppConfig and reads their JSON answers, using the
 * platform's default TLS context when it can be had. post builds the connection, sets the API key
 * and SDK version headers and then the caller's own, writes the body, and reads the answer only on
 * status 200.
 */
package app.recording;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import pro.userx.server.model.request.BaseApiRequest;

/**
 * Base of the tasks that talk to the console.
 */
public class ApiTransport {
    public final Context context;
    public SSLContext cloudSslContext;

    public ApiTransport(Context context) {
        this.context = context;
        try {
            // If the default context cannot be got, the field stays null and applySsl leaves each
            // connection with its own default socket factory.
            cloudSslContext = SSLContext.getDefault();
        } catch (Exception e) {
            UserXLog.logException("ApiTransport", e);
        }
    }

    public void applySsl(HttpURLConnection connection, SSLContext sslContext) {
        // Plain HTTP connections and a null context are left as they are.
        if (connection instanceof HttpsURLConnection && sslContext != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    /**
     * POSTs the body to the console's path and returns its JSON answer; throws for any answer but
     * 200.
     */
    public JSONObject post(String path, String contentType, Map<String, String> headers, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getC3ConsoleUrl() + path).openConnection();
        applySsl(connection, cloudSslContext);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Api-Key", PrefsStore.getApiKey());
        connection.setRequestProperty("Sdk-Version", String.valueOf(BaseApiRequest.SDK_VERSION_CODE));
        // Caller headers are set after the fixed ones, so a header with the same name replaces the
        // fixed value.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.setDoOutput(true);
        try {
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();
            int responseCode = connection.getResponseCode();
            // Any other status, 201 or 204 included, throws ApiException before the answer is
            // read.
            if (responseCode != 200) {
                throw new ApiException("Console answered " + responseCode + " to " + path);
            }
            return ApiJson.readJson(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
