/*
 * The one-argument constructor sends no ACCESS-TOKEN header. A reply that is not a JSON object
 * reaches onPostExecute as null.
 */
package sysatec.nfapplication.async_task;

import org.json.JSONObject;

// DELETE してJSONObjectを受け取る
public class AsyncDeleteTask extends AsyncJsonTask<JSONObject> {
    public AsyncDeleteTask(String userToken) {
        this(userToken, null);
    }

    public AsyncDeleteTask(String userToken, String accessToken) {
        super(JSONObject.class, "DELETE", null, userToken, accessToken);
    }
}
