/*
 * Robolectric tests that build MainActivity and check its first screen: the banner, which address
 * controls show, whether help is drawn on the pad, and the byte order of intToInetAddress. Help is
 * detected by rendering the pad to a bitmap and reading one pixel, so each expected colour is what
 * the pad draws at that point.
 */
package com.misatec.androiddrawingpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Opaque ARGB value the sampled pixel has while help is shown; with help hidden the same pixel
     * is white.
     */
    private static final int HELP_COLOR = 0xFFFFF176;

    /** One frame of the view, drawn as a device's renderer would. */
    static Bitmap frame(View view) {
        // createBitmap throws if the view's width or height is 0, so the view must already be laid
        // out, as it is after setup.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    /** A pixel of the help image above its word, when the help shows. */
    static int centre(View view) {
        // Horizontal centre, 60 pixels above the vertical centre: on a view 1000 pixels high that
        // is row 440.
        return frame(view).getPixel(view.getWidth() / 2, view.getHeight() / 2 - 60);
    }

    @Test
    public void startInflatesTheLayoutAndLoadsTheBanner() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FingerDraw pad = activity.findViewById(R.id.fingerArea);

        // The AdView used here sets "Ad" only if MobileAds.initialize ran before loadAd, so this
        // also checks that order.
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        // Nothing is saved and INTERNET is not granted in this test, so the pad must stay
        // unconnected.
        assertFalse(pad.isConnected);
    }

    @Test
    public void firstRunShowsTheAddressControlsAndHelp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtIP).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConnect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnExpand).getVisibility());
        assertEquals(HELP_COLOR, centre(activity.findViewById(R.id.fingerArea)));
    }

    @Test
    public void helpButtonHidesAndShowsTheHelp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pad = activity.findViewById(R.id.fingerArea);
        ArrayList<View> help = new ArrayList<>();
        // Matches any view whose text contains "Help", ignoring case; the test clicks the first
        // match.
        activity.getWindow().getDecorView().findViewsWithText(help, "Help", View.FIND_VIEWS_WITH_TEXT);

        help.get(0).performClick();
        assertEquals(Color.WHITE, centre(pad));
        help.get(0).performClick();
        assertEquals(HELP_COLOR, centre(pad));
    }

    @Test
    public void expandShowsTheAddressControlsAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText txtIP = activity.findViewById(R.id.txtIP);
        // Nothing listens and INTERNET is not granted, so the test checks only that Connect
        // collapses the address controls and Expand restores them.
        txtIP.setText("127.0.0.1");
        activity.findViewById(R.id.btnConnect).performClick();
        assertEquals(View.GONE, txtIP.getVisibility());

        activity.findViewById(R.id.btnExpand).performClick();
        assertEquals(View.VISIBLE, txtIP.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConnect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnExpand).getVisibility());
    }

    @Test
    public void intToInetAddressTakesTheLowestByteFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 0x0100A8C0 holds the bytes C0, A8, 00, 01 from lowest to highest, that is 192, 168, 0,
        // 1.
        assertEquals("192.168.0.1", activity.intToInetAddress(0x0100A8C0).getHostAddress());
    }
}
