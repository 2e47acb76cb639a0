package jp.co.valvario.rbcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void firstStartRegistersTheUserAndOpensFirstSetup() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = c.get();
        Waits.until(() -> {
            Waits.idleFor(500);
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SettingFirstActivity.class.getName(), next.getComponent().getClassName());
        String userId = SpAppPref.getPref(splash).getString("USER_ID", "");
        assertFalse(userId.isEmpty());
        assertFalse(AppTestRunner.server().records("user").isEmpty());
    }
}
