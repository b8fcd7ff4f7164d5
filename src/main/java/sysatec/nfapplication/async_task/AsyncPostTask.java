/*
 * The login screen uses this for its form POST. Without an access token, only USER-TOKEN is sent.
 */
package sysatec.nfapplication.async_task;

import okhttp3.RequestBody;

import org.json.JSONObject;

// body を POST してJSONObjectを受け取る
public class AsyncPostTask extends AsyncJsonTask<JSONObject> {
    public AsyncPostTask(RequestBody body, String userToken) {
        this(body, userToken, null);
    }

    public AsyncPostTask(RequestBody body, String userToken, String accessToken) {
        super(JSONObject.class, "POST", body, userToken, accessToken);
    }
}
