package com.milavio;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher does, under Robolectric as the host, and prints what the first
 * screen shows. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.milavio");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen:   " + launcher.getSimpleName());
        System.out.println("Title:    " + ((TextView) activity.findViewById(R.id.title)).getText());
        System.out.println("Subtitle: " + ((TextView) activity.findViewById(R.id.subTitle)).getText());
        System.out.println("Button:   " + ((TextView) activity.findViewById(R.id.continueButton)).getText());
    }
}
