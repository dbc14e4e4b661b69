/*
 * Launches the app against a running router and writes screenshots of the greeting and of the
 * router list. NATIVE graphics mode lets views draw real pixels into screenshot()'s bitmap.
 */
package kr.co.torrorex.iptime_smart_wizard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import router.RouterStandIn;

/** The start: the host's part, then MainActivity as the launcher starts it; writes the screens it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    final RouterStandIn router = new RouterStandIn().start(Phone.HOST, 80);

    @After
    public void stop() {
        router.stop();
    }

    @Test
    public void start() throws Exception {
        Phone phone = new Phone(router);
        phone.launch();
        phone.waitFor(GreetingFragment.class, 5);
        phone.screenshot("start");
        // Three presses pass the intro pages, and the router list's scan may take up to 60 s.
        for (int i = 0; i < 3; i++) phone.click(R.id.nextBtn);
        phone.waitFor(WiFiListFragment.class, 60);
        phone.screenshot("router-list");
    }
}
