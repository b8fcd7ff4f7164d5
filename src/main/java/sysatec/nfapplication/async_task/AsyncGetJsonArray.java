/*
 * The map tab uses this for its paged event lists. A reply that is an object rather than an array
 * arrives as null.
 */
package sysatec.nfapplication.async_task;

import org.json.JSONArray;

// GET してJSONArrayを受け取る
public class AsyncGetJsonArray extends AsyncJsonTask<JSONArray> {
    public AsyncGetJsonArray(String userToken) {
        this(userToken, null);
    }

    public AsyncGetJsonArray(String userToken, String accessToken) {
        super(JSONArray.class, "GET", null, userToken, accessToken);
    }
}
