/*
 * Launches MainActivity under Robolectric while WoStub serves requests, then walks its window's
 * view tree depth first, printing what each text view shows.
 */
package pl.torsatra.lokalizator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.WoStub;

/** Starts the app as a phone would, with the server stand-in up, and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        WoStub stub = WoStub.start();
        // setup() takes the activity through create, start and resume, so its views exist before
        // printing; finally stops the server even if launch throws.
        try { print(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView()); }
        finally { stub.stop(); }
    }

    private static void print(View v) {
        // EditText is checked first because it extends TextView, so edit fields print their hint
        // rather than their text.
        if (v instanceof EditText) System.out.println("[pole] " + ((EditText) v).getHint());
        else if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
