package ru.pelvaFen;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.pelvaFen.ui.activities.SplashActivty;

/**
 * The app's start, as a phone does it: README's start command runs this. The manifest's
 * Application is created by Robolectric, the launcher activity is launched, and each activity
 * the app starts by itself is followed; every screen is printed (name and texts) and saved as a
 * PNG under target/screens/. A first launch and a later one.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + StandIn.url);
        // The first launch takes the first-start path. The second reuses the stored state, so it
        // runs as a later start.
        launch("first");
        launch("later");
    }

    private void launch(String name) throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivty.class).setup().get();
        // The loop ends when follow returns null, meaning the current screen started nothing.
        for (int screen = 1; activity != null; screen++) {
            // 1500 ms covers the splash's one-second wait before it moves on.
            Screens.run(1500);
            String title = name + "-" + screen + "-" + activity.getClass().getSimpleName();
            System.out.println("== " + activity.getClass().getName() + " (" + name + " launch)");
            for (String text : Screens.texts(activity.getWindow().getDecorView())) System.out.println("   " + text);
            System.out.println("   screenshot: " + Screens.png(activity, title));
            activity = Screens.follow(activity);
        }
    }
}
