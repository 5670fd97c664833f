package app.recording;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

import pro.userx.server.model.request.UploadAppIconRequest;
import pro.userx.server.model.response.Status;

/**
 * Sends the app's icon to the console; once it is taken, it is not asked for again.
 */
public class UploadIconTask extends ApiTransport {

    public UploadIconTask(Context context) {
        super(context);
    }

    public void uploadIcon() throws Exception {
        String json = ApiJson.uploadAppIconToJson(new UploadAppIconRequest(context));
        JSONObject response = post("api/uploadAppIcon", "application/json", new HashMap<String, String>(), json.getBytes("UTF-8"));
        if (Status.OK.name().equals(response.optString("status"))) {
            PrefsStore.setNeedToUploadAppIcon(false);
            UserXLog.logInfoTagged("UploadIconTask", "app icon uploaded");
        }
    }
}
