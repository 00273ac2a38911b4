/*
 * The host's part of starting the app: Robolectric stands for the phone. It creates the real
 * MainActivity, lets ShadowMediaPlayer accept the app's asset data sources, and prints the texts
 * of the views on screen. Run it with the README's start command; the default test run skips it.
 */
package com.taldalio.english.reading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
