/*
 * Robolectric tests of SplashActivity: a first start registers a visitor, stores USER-TOKEN and
 * USER_ID and, after a delay, opens MainActivity on page 2. A later start toasts the message from
 * a deep link and moves on after the same delay, and a first start without the server toasts a
 * failure and finishes.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void firstStartRegistersVisitorThenOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> !prefs.getString("USER-TOKEN", "").isEmpty());
        assertNotEquals(0, prefs.getInt("USER_ID", 0));

        // MainActivity starts only after the splash delay, so the clock is advanced 3000 ms first.
        idleFor(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("main_page", -1));
    }

    @Test
    public void laterStartShowsLinkMessageAndGoesStraightOn() throws Exception {
        signUp();
        // A view intent on the app's url_schema whose message parameter is toasted during setup.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.url_schema) + "://open?message=hello"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Nothing starts before the delay, even though the visitor already exists.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleFor(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartWithoutTheServerSaysSoAndCloses() {
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(splash::isFinishing);
        assertEquals("失敗しました。", ShadowToast.getTextOfLatestToast());
        // A failed registration leaves no token stored.
        assertEquals("", prefs.getString("USER-TOKEN", ""));
    }
}
