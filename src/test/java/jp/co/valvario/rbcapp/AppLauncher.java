package jp.co.valvario.rbcapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (`mvn -B -ntp -q test -Dtest=AppLauncher`), kept out of the test run
 * by pom.xml. It does the host's part and no more: AppTestRunner has started the stand-in server,
 * pointed the app at it and created the manifest's application; this asks the package manager for
 * the launcher activity, starts it, follows each activity that the app starts until it settles on a
 * screen, and prints what that screen shows (and any dialog on it).
 */
@RunWith(AppTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("stand-in server: " + SpAppURL.APP_URL);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            try {
                Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(c, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            System.out.println("started: " + screen.getClass().getName());
            intent = nextStarted(screen);
        }
        System.out.println("screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /** Runs the app until the screen starts another activity, or nothing happens for 8 seconds. */
    private static Intent nextStarted(Activity screen) {
        long quietUntil = System.currentTimeMillis() + 8000;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < Math.min(quietUntil, end)) {
            Waits.idleFor(200);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && screen.getPackageName().equals(next.getComponent().getPackageName())) {
                return next;
            }
            if (next != null) {
                // the system's part (e.g. the permission request): shown, not followed
                System.out.println("asks the system: " + next);
            }
            if (!screen.isFinishing() && ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()) {
                return null;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private static void printTexts(View v, String indent) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i), indent);
            }
        }
    }
}
