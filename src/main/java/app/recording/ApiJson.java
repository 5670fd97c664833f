/*
 * Converts between the SDK's request and response objects and org.json text. On the way out,
 * requestToJson writes the fields shared by any BaseApiRequest. The icon upload reparses that
 * output and adds one key, and clientConfigsToJson reuses it as is. On the way in, readJson turns
 * a response stream into a JSONObject. The two parse methods then read it into a Status, an
 * optional ErrorCode and, only for an OK status, a typed data object. Serializing failures come
 * back as null or an empty string, while the parse methods let enum lookup errors propagate.
 */
package app.recording;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import pro.userx.server.model.request.BaseApiRequest;
import pro.userx.server.model.request.ClientConfigsRequest;
import pro.userx.server.model.request.UploadAppIconRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.ClientConfigsResponse;
import pro.userx.server.model.response.ErrorCode;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.model.response.Status;
import pro.userx.server.model.response.UploadMetaApiResponse;

public abstract class ApiJson {

	/**
	 * Reads the whole stream, rejoining lines with "\n", and parses it as one JSON object. The
	 * reader uses the platform default charset. The stream is closed before parsing, so a parse
	 * error still leaves it closed, and a read error closes it too.
	 */
	public static JSONObject readJson(InputStream inputStream) throws IOException, JSONException {
		StringBuilder stringBuilder = new StringBuilder();
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
		}
		return new JSONObject(stringBuilder.toString());
	}

	/**
	 * Looks up the fields zoom, azimuth and tilt on the given object, and latitude and longitude
	 * on the object held in its target field, by name through ReflectionUtils. A null target
	 * leaves out both coordinate keys, and a null field value drops its key, since org.json put
	 * with null removes the mapping. Any exception along the way makes the whole result an empty
	 * string.
	 */
	public static String toCameraJson(Object cameraPosition) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("zoom", ReflectionUtils.getFieldValue("zoom", cameraPosition));
			jsonObject.put("azimuth", ReflectionUtils.getFieldValue("azimuth", cameraPosition));
			jsonObject.put("tilt", ReflectionUtils.getFieldValue("tilt", cameraPosition));
			Object target = ReflectionUtils.getFieldValue("target", cameraPosition);
			if (target != null) {
				jsonObject.put("latitude", ReflectionUtils.getFieldValue("latitude", target));
				jsonObject.put("longitude", ReflectionUtils.getFieldValue("longitude", target));
			}
			return jsonObject.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Copies each base request property under a key of the same name, and a getter that returns
	 * null leaves its key out. Any exception, a null request included, yields null instead of a
	 * string, which callers such as uploadAppIconToJson must expect.
	 */
	public static String requestToJson(BaseApiRequest baseApiRequest) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("apiKey", baseApiRequest.getApiKey());
			jsonObject.put("appPackage", baseApiRequest.getAppPackage());
			jsonObject.put("apiVersion", baseApiRequest.getApiVersion());
			jsonObject.put("root", baseApiRequest.isRoot());
			jsonObject.put("deviceId", baseApiRequest.getDeviceId());
			jsonObject.put("deviceManufacturer", baseApiRequest.getDeviceManufacturer());
			jsonObject.put("deviceModel", baseApiRequest.getDeviceModel());
			jsonObject.put("appVersion", baseApiRequest.getAppVersion());
			jsonObject.put("androidSecurityPath", baseApiRequest.getAndroidSecurityPath());
			jsonObject.put("osVersion", baseApiRequest.getOsVersion());
			jsonObject.put("osName", baseApiRequest.getOsName());
			jsonObject.put("screenWidth", baseApiRequest.getScreenWidth());
			jsonObject.put("screenHeight", baseApiRequest.getScreenHeight());
			jsonObject.put("tablet", baseApiRequest.isTablet());
			jsonObject.put("screenWidthDp", baseApiRequest.getScreenWidthDp());
			jsonObject.put("screenHeightDp", baseApiRequest.getScreenHeightDp());
			jsonObject.put("sdkVersionCode", baseApiRequest.getSdkVersionCode());
			jsonObject.put("gaid", baseApiRequest.getGaid());
			jsonObject.put("userId", baseApiRequest.getUserId());
			jsonObject.put("manualMode", baseApiRequest.isManualMode());
			jsonObject.put("deviceIdV2", baseApiRequest.getDeviceIdV2());
			return jsonObject.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Config requests add no fields of their own, so the body is exactly the base request JSON.
	 */
	public static String clientConfigsToJson(ClientConfigsRequest clientConfigsRequest) {
		return requestToJson(clientConfigsRequest);
	}

	public static String uploadAppIconToJson(UploadAppIconRequest uploadAppIconRequest) {
		try {
			// Reparses the base JSON so the icon joins the same keys; if requestToJson returned
			// null, this constructor throws and the method returns null too.
			JSONObject jsonObject = new JSONObject(requestToJson(uploadAppIconRequest));
			jsonObject.put("iconBase64", uploadAppIconRequest.getIconBase64());
			return jsonObject.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static ClientConfigApiResponse parseClientConfigResponse(JSONObject jsonObject) {
		// A missing status defaults to ERR; a status string that names no enum constant makes
		// valueOf throw IllegalArgumentException out of this method.
		Status status = Status.valueOf(jsonObject.optString("status", Status.ERR.name()));
		// The "null" fallback covers both a missing key and a JSON null, which optString renders
		// as that text, so either gives no error code; any other unknown name throws from valueOf.
		String errorCodeStr = jsonObject.optString("errorCode", "null");
		ErrorCode errorCode = null;
		if (!"null".equals(errorCodeStr)) {
			errorCode = ErrorCode.valueOf(errorCodeStr);
		}
		ClientConfigsResponse responseData = null;
		// Data is read only for an OK status; otherwise, or when data is absent or not an object,
		// responseData stays null. For example {"status":"OK","data":{}} gives fps 3, sending
		// method parsed from "ANY", trigger mode allowed, blockingDuration 0 and every other flag
		// false.
		if (status == Status.OK) {
			JSONObject data = jsonObject.optJSONObject("data");
			if (data != null) {
				responseData = new ClientConfigsResponse(
					data.optBoolean("allowSaveVideo", false),
					SendingMethod.parse(data.optString("sendingMethod", "ANY")),
					data.optInt("fps", 3),
					data.optBoolean("crashlyticsEnabled", false),
					data.optBoolean("googleAnalyticsEnabled", false),
					data.optBoolean("needToUploadAppIcon", false),
					data.optBoolean("allowRecordSession", false),
					data.optBoolean("manualVideoRecordEnabled", false),
					data.optBoolean("debug", false),
					data.optBoolean("screensCompareDisabled", false),
					data.optBoolean("blocked", false),
					data.optLong("blockingDuration", 0),
					data.optBoolean("allowTriggerMode", true));
			}
		}
		return new ClientConfigApiResponse(responseData, errorCode, status);
	}

	/**
	 * Status and error code are handled as in parseClientConfigResponse; the data carries only
	 * canUploadVideo, false when absent.
	 */
	public static BaseApiResponse parseUploadMetaResponse(JSONObject jsonObject) {
		Status status = Status.valueOf(jsonObject.optString("status", Status.ERR.name()));
		String errorCodeStr = jsonObject.optString("errorCode", "null");
		ErrorCode errorCode = null;
		if (!"null".equals(errorCodeStr)) {
			errorCode = ErrorCode.valueOf(errorCodeStr);
		}
		UploadMetaApiResponse responseData = null;
		if (status == Status.OK) {
			JSONObject data = jsonObject.optJSONObject("data");
			if (data != null) {
				responseData = new UploadMetaApiResponse(data.optBoolean("canUploadVideo", false));
			}
		}
		return new BaseApiResponse(responseData, errorCode, status);
	}

}
