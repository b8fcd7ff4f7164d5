/*
 * Without an access token, only USER-TOKEN is sent. A reply that is not a JSON object reaches
 * onPostExecute as null.
 */
package sysatec.nfapplication.async_task;

import okhttp3.RequestBody;

import org.json.JSONObject;

// body を PUT してJSONObjectを受け取る
public class AsyncPutTask extends AsyncJsonTask<JSONObject> {
    public AsyncPutTask(RequestBody body, String userToken) {
        this(body, userToken, null);
    }

    public AsyncPutTask(RequestBody body, String userToken, String accessToken) {
        super(JSONObject.class, "PUT", body, userToken, accessToken);
    }
}
