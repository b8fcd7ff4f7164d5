/*
 * Base class for the Robolectric tests. Before each test it starts a stub API server on port 3000
 * and opens the app's shared preferences, and it stops the server after the test. Its helpers seed
 * data over HTTP, save tokens under the keys the app reads, and drive dialogs and pickers. The
 * seeding helpers depend on each other: signUp stores USER-TOKEN, loginCircle adds ACCESS-TOKEN,
 * and createEvent reads both back, so they must run in that order. Background work is awaited in
 * waitUntil by pumping the main looper, or held back with holdTasks and released with runHeld.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ApiServer;

/* テストの土台: テストごとに新しいスタブAPIサーバーを立て、データの準備と待ち合わせを助ける */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Circle accounts passed to loginCircle, which always sends the password "password". Tests use
     * both when two different circles must each own an event.
     */
    static final String CIRCLE = "circle@example.com";
    static final String PENDING = "pending@example.com";

    /**
     * A test may stop this early so that the app's requests fail against an unreachable server.
     */
    ApiServer server;
    Application app;
    SharedPreferences prefs;

    @Before
    public void startServer() throws IOException {
        server = ApiServer.start(3000);
        app = RuntimeEnvironment.getApplication();
        // This is the preferences file the app uses, named by the preferenced_name resource and
        // opened in mode 0 (private). The helpers write tokens here so the activities under test
        // start as a signed-up user.
        prefs = app.getSharedPreferences(app.getString(R.string.preferenced_name), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // 非同期処理の結果を待つ: 条件が満たされるまでメインルーパーを回す
    static void waitUntil(BooleanSupplier done) {
        // Gives up after 400 rounds of a 25 ms sleep, which is about 10 seconds plus looper work,
        // and then fails with "timed out". Idling before each check lets posted callbacks run, and
        // the sleep gives background network threads time to progress.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    // 通信の非同期処理を止めておく: 溜まった処理は runHeld で順に走る
    static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // While this override is in place, each AsyncTask that is executed is only added to the
        // list and not run. A test can therefore trigger several loads before any of them starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static void runHeld(List<Runnable> held) {
        // The override is cleared first, so any task started while the held ones run goes through
        // the normal executor and not back into the list. The held tasks then run on the calling
        // thread, in the order they were queued.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
    }

    // サーバーを止めた後の通信が失敗し終えるまで待つ
    static void waitFailed() throws InterruptedException {
        // The real sleep gives the background request to the stopped server time to fail. The 100
        // ms of looper time then lets the failure callback post its UI changes.
        Thread.sleep(300);
        idleFor(100);
    }

    static void idleFor(int millis) {
        // Advances the paused main looper's clock by millis and runs the delayed messages that
        // fall due in that time, such as Picasso's batched image deliveries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // APIを直接呼ぶ(テストデータの準備と確認用)
    static JSONObject api(String method, String path, String json, String userToken, String accessToken) throws Exception {
        // All URLs sit under the stub's /api/v0/ root. A null json sends no body, which is how GET
        // and DELETE calls are made.
        Request.Builder request = new Request.Builder().url("https://localhost:3000/api/v0/" + path)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        if (userToken != null) {
            request.addHeader("USER-TOKEN", userToken);
        }
        if (accessToken != null) {
            request.addHeader("ACCESS-TOKEN", accessToken);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            String body = response.body().string();
            // A top-level JSON array can't be parsed as a JSONObject, so it is wrapped under
            // "list". For example "[]" becomes {"list":[]}, and callers read it with
            // getJSONArray("list").
            return new JSONObject(body.startsWith("[") ? "{\"list\":" + body + "}" : body);
        }
    }

    // 新しい訪問者を登録し、アプリと同じ名前で設定に保存する
    String signUp() throws Exception {
        // An empty JSON body is enough to register. Each call creates a new user, so a second
        // signUp in one test switches the stored token to a different visitor.
        JSONObject user = api("POST", "users/", "{}", null, null);
        // commit writes synchronously, so the tokens are in place before the activity under test
        // reads them.
        prefs.edit().putString("USER-TOKEN", user.getString("token")).putInt("USER_ID", user.getInt("id")).commit();
        return user.getString("token");
    }

    // 小さなJPEG画像
    static byte[] jpeg() {
        // A 40x30 bitmap filled with one colour and compressed at quality 90. It serves both as an
        // uploaded file and as the file returned from the gallery.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    // 画面と同じマルチパートのフォームを送る(pictureField があれば画像も付ける)
    static JSONObject postForm(String path, String userToken, String accessToken, String pictureField, String... fields) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // fields holds name/value pairs in order. For example, "a","1","b","2" adds the parts a=1
        // and b=2.
        for (int i = 0; i < fields.length; i += 2) {
            body.addFormDataPart(fields[i], fields[i + 1]);
        }
        if (pictureField != null) {
            // The picture part carries the jpeg() bytes under the field name the caller gives.
            body.addFormDataPart(pictureField, "p.png", RequestBody.create(MediaType.parse("image/png"), jpeg()));
        }
        Request request = new Request.Builder().url("https://localhost:3000/api/v0/" + path).post(body.build())
                .addHeader("USER-TOKEN", userToken).addHeader("ACCESS-TOKEN", accessToken).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Any reply other than 200 fails the test, so postForm is only for requests that are
            // expected to succeed.
            assertEquals(200, response.code());
            return new JSONObject(response.body().string());
        }
    }

    // サークルとしてログインし、アクセストークンを設定に保存する
    String loginCircle(String email) throws Exception {
        // The login form is sent with empty user and access tokens. Only the ACCESS-TOKEN it
        // returns is stored, so the USER-TOKEN from signUp stays in place.
        String token = postForm("circle_sessions/", "", "", null, "email", email, "password", "password").getString("access_token");
        prefs.edit().putString("ACCESS-TOKEN", token).commit();
        return token;
    }

    // 開いている選択ダイアログの一覧から項目を選ぶ
    static void pick(String item) {
        // Finds the first ListView in the latest dialog's view tree, then clicks the row whose
        // adapter item equals the given text. If no row matches, an AssertionError ends the test.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                // Passing a null view still calls the list's item-click listener with the position
                // and id, and that listener is what makes the choice.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " is not listed");
    }

    static <T> T find(View view, Class<T> type) {
        // Searches depth first: it returns the view itself if it matches, otherwise the first
        // match among its children in order, or null if there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // 時刻の欄を押し、出た時刻選択で hour:minute を選ぶ。選択が始まった時刻を返す
    static String pickTime(EditText field, int hour, int minute) {
        field.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Reads the dialog's starting time before changing it, without zero padding. Midnight
        // gives "0:0", for example, and half past ten gives "10:30".
        String initial = shadowOf(dialog).getHourOfDay() + ":" + shadowOf(dialog).getMinute();
        dialog.updateTime(hour, minute);
        // updateTime only moves the dialog's time. The positive button is what hands the chosen
        // time to the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return initial;
    }

    // ログイン中のサークルのイベントを作る(EventEditが送るのと同じ形のJSON)
    int createEvent(String name, String category1, String tags, String lat, String lng) throws Exception {
        // Only category1 "店" gets the food subcategories, and any other value gets the stage ones.
        // Every event gets category2 中庭 and opens from 10:00 to 16:00.
        boolean food = category1.equals("店");
        String json = new JSONObject().put("event", new JSONObject().put("name", name).put("comment", name + "の説明")
                .put("open_time", "10:00").put("close_time", "16:00").put("link", "")
                .put("category1", category1).put("category2", "中庭")
                .put("category3", food ? "食べ物" : "ステージ&ショー").put("category4", food ? "焼き鳥" : "ライブ")
                .put("tags", tags).put("tag_string", tags).put("lat", lat).put("lng", lng)).toString();
        // Both tokens are read from the preferences, so signUp and loginCircle must have run
        // before this. The new id is then saved as EVENT_ID.
        int id = api("POST", "circles/events/", json, prefs.getString("USER-TOKEN", ""), prefs.getString("ACCESS-TOKEN", "")).getInt("id");
        prefs.edit().putInt("EVENT_ID", id).commit();
        return id;
    }
}
