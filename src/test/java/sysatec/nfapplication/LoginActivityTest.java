/*
 * Covers LoginActivity both on its own and when MainActivity starts it for a result, from the my
 * page row or from the drawer. logIn replays the round trip: it builds the login screen from the
 * caller's intent, submits through fill, and expects RESULT_OK. It then hands that result to main,
 * which finishes and restarts, so the test carries on with the rebuilt MainActivity. Login state
 * is also checked through the ACCESS-TOKEN preference, which must be set after a login and absent
 * after a refusal or a logout.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    static void fill(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // fill always presses the button, so callers assert either the field errors or the outcome
        // of the request afterwards.
        login.findViewById(R.id.login_button).performClick();
    }

    // 呼び出し元が開いたログイン画面でログインし、結果を呼び出し元に返す。呼び出し元が開き直した画面を返す
    static MainActivity logIn(MainActivity main, Intent loginIntent, String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        fill(login, email, "password");
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result is delivered with null data; only the result code matters to main here.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        Intent reloaded = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, reloaded).setup().get();
    }

    @Test
    public void loginFromMyPageTurnsItIntoTheCirclePage() throws Exception {
        signUp();
        MainActivity main = MyPageTest.openMyPage();
        MyPageTest.row(main, "イベント情報を発信される方はこちらから").performClick();
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;

        MainActivity reloaded = logIn(main, loginIntent, CIRCLE);
        // Item 4 is the fifth footer tab, マイページ, in the order MainActivityTest checks.
        assertEquals(4, reloaded.getItem());
        MyPageTest.waitShown(reloaded, "テストサークル", "イベント作成", "クーポン作成", "最新情報投稿");
        assertFalse(prefs.getString("ACCESS-TOKEN", "").isEmpty());
    }

    @Test
    public void refusedLoginShowsWhyAndStoresNothing() throws Exception {
        signUp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Empty fields are refused locally, with error_field_required on both.
        fill(login, "", "");
        assertEquals(app.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.login_email)).getError());
        assertEquals(app.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.login_password)).getError());

        fill(login, CIRCLE, "wrong");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("メールアドレスかパスワードが違います。", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A null default tells an absent key apart from a stored empty token.
        assertNull(prefs.getString("ACCESS-TOKEN", null));
    }

    @Test
    public void drawerLoginThenLogoutBringsTheVisitorPageBack() throws Exception {
        signUp();
        MainActivity main = MyPageTest.openMyPage();
        MainActivityTest.clickDrawer(main, "イベント運営の方はこちら");
        MainActivity circle = logIn(main, shadowOf(main).getNextStartedActivityForResult().intent, CIRCLE);
        MyPageTest.waitShown(circle, "テストサークル");
        String token = prefs.getString("ACCESS-TOKEN", "");

        MainActivityTest.clickDrawer(circle, "ログアウト");
        assertEquals("ログアウトしました。", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("ACCESS-TOKEN", null));
        // After logout the old token must be rejected by the server, which answers with a message
        // field; checked exceptions from api are rethrown unchecked, as call does.
        waitUntil(() -> {
            try {
                return api("GET", "circles", null, null, token).has("message");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Logout restarts main; on the rebuilt visitor page the circle name is gone, and the
        // drawer offers the login entry again.
        MainActivity visitor = Robolectric.buildActivity(MainActivity.class, shadowOf(circle).getNextStartedActivity()).setup().get();
        MyPageTest.waitShown(visitor, "イベント情報を発信される方はこちらから");
        assertFalse(MyPageTest.shown(visitor).contains("テストサークル"));
        assertTrue(MainActivityTest.drawerItems(visitor).contains("イベント運営の方はこちら"));
    }
}
