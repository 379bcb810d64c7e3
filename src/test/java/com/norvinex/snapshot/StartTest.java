/*
 * Launches the app as a launcher would and checks the signed-out start screen. The activity named
 * by the package's launch intent is built and the main looper drained. collectTexts then gathers
 * the visible texts from the decor view, which is also drawn into a PNG. Last, the intent started
 * by a click on the terms link is used to build that activity and check its tabs.
 */
package com.norvinex.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the host creates the Application from the manifest and opens the
 * activity that the launch intent names; nobody is signed in, so the sign-in stub shows. Writes
 * target/screens/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void startShowsSignInStub() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Snapshot);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norvinex.snapshot");
        // Taken from the manifest's launch intent rather than named, so the check below fails if
        // the launcher activity changes.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs whatever setup posted to the main looper, so the views reflect that work before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainHomeActivity.class, activity.getClass());

        View root = activity.getWindow().getDecorView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainhomesignin).getVisibility());
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("On screen: " + texts);
        assertTrue(texts.toString(), texts.toString().contains("Sign in with Google"));

        File dir = new File("target/screens");
        dir.mkdirs();
        // Sized from the laid-out decor view; with the xhdpi qualifier (density 2), 360 by 640 dp
        // gives about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The terms link opens TermsPolicyActivity with its two tabs.
        activity.findViewById(R.id.viewstubtermspolicy).performClick();
        // The click only records the intent and starts nothing, so the test builds
        // TermsPolicyActivity from it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsPolicyActivity.class.getName(), next.getComponent().getClassName());
        TabLayout tabs = Robolectric.buildActivity(TermsPolicyActivity.class, next).setup().get()
                .findViewById(R.id.termspolicytablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Terms of Service", tabs.getTabAt(0).getText().toString());
        assertEquals("Privacy Policy", tabs.getTabAt(1).getText().toString());
    }

    static void collectTexts(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so only what could be on screen is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so labels such as the sign-in button's are counted; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first in child order, so the list follows the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
