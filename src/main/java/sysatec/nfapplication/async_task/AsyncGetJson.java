/*
 * The one-argument constructor sends no ACCESS-TOKEN header. A reply that is not a JSON object
 * arrives as null.
 */
package sysatec.nfapplication.async_task;

import org.json.JSONObject;

// GET してJSONObjectを受け取る
public class AsyncGetJson extends AsyncJsonTask<JSONObject> {
    public AsyncGetJson(String userToken) {
        this(userToken, null);
    }

    public AsyncGetJson(String userToken, String accessToken) {
        super(JSONObject.class, "GET", null, userToken, accessToken);
    }
}
