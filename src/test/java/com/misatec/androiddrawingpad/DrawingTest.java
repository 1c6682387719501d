/*
 * Robolectric tests of drawing on a connected pad. Each test starts connected through
 * ConnectionTest.startConnected, feeds MotionEvents straight into FingerDraw.onTouchEvent and
 * checks both the lines the Peer receives and pixels of rendered frames. Strokes and button
 * commands arrive as text lines on the line connection, while mirror pictures go back to the app
 * as PNG bytes on the image socket. Frames are drawn after moves, as a device would draw them.
 */
package com.misatec.androiddrawingpad;

import static com.misatec.androiddrawingpad.AppTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    private Peer peer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FingerDraw pad;

    @Before
    public void setUp() throws Exception {
        peer = new Peer();
        controller = Robolectric.buildActivity(MainActivity.class);
        pad = ConnectionTest.startConnected(controller, peer);
        activity = controller.get();
        // Renders once before any touch, as a device would.
        frame(pad);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop();
        peer.close();
    }

    /** One pointer event at (x0, y); a second pointer stands at (x1, y) unless x1 is -1. */
    private void touch(int action, float x0, float y, float x1) {
        // Any negative x1 gives one pointer; otherwise two, with ids 0 and 1 at the same y.
        int count = x1 < 0 ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // The remaining arguments give no meta state, buttons, device, edge flags, source or
        // flags, and a precision of 1; the event bypasses the view hierarchy's dispatch.
        pad.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A one-finger stroke through the given x at height y, a frame drawn after each move. */
    private void stroke(float y, float... xs) {
        // The first x is sent twice, in DOWN and in the first MOVE.
        touch(MotionEvent.ACTION_DOWN, xs[0], y, -1);
        for (float x : xs) {
            touch(MotionEvent.ACTION_MOVE, x, y, -1);
            frame(pad);
        }
        touch(MotionEvent.ACTION_UP, xs[xs.length - 1], y, -1);
        frame(pad);
    }

    private static byte[] png(int color) {
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Answers a mirror request with a red picture and draws the frame that shows it. */
    private void answerMirror() throws Exception {
        peer.expect("<MIR>");
        OutputStream out = peer.images.getOutputStream();
        out.write(png(Color.RED));
        out.flush();
        // Waits up to five seconds for the pad to hold a decoded picture in screen.
        for (int i = 0; i < 50 && pad.screen == null; i++) {
            Thread.sleep(100);
        }
        // (100,100) is the centre of the 200 by 200 picture.
        assertEquals(Color.RED, frame(pad).getPixel(100, 100));
    }

    private void click(int tag) {
        // Command buttons are found by tags holding the decimal text of the MainActivity
        // constants.
        activity.getWindow().getDecorView().findViewWithTag(String.valueOf(tag)).performClick();
    }

    @Test
    public void strokeDrawsABlueLineAndSendsItsPoints() throws Exception {
        stroke(50, 30, 50);

        // Points arrive as one line, "-1 -1" followed by each x and y with a trailing space; blue
        // at x 40 shows the segment between 30 and 50 is drawn.
        assertEquals("-1 -1 30 50 50 50 ", peer.next());
        assertEquals(Color.BLUE, frame(pad).getPixel(40, 50));
    }

    /** A second finger at (x1, 100) moves through the given x while the first stays at (100,100). */
    private void pinch(float... x1) {
        // Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 100, 100, -1);
        touch(MotionEvent.ACTION_POINTER_DOWN | pointer1, 100, 100, x1[0]);
        for (float x : x1) {
            touch(MotionEvent.ACTION_MOVE, 100, 100, x);
        }
        touch(MotionEvent.ACTION_POINTER_UP | pointer1, 100, 100, x1[x1.length - 1]);
    }

    @Test
    public void zoomAndPanMapStrokesToThePictureAndResetUndoesThem() throws Exception {
        // Spans of 50, 250 and 500 around (100,100): twice the size; the first finger then pans by
        // 10 on the screen, 5 in the picture.
        pinch(150, 350, 600);
        touch(MotionEvent.ACTION_MOVE, 110, 100, -1);
        touch(MotionEvent.ACTION_UP, 110, 100, -1);
        stroke(100, 300, 320);
        // The expected points fit picture = screen / 2 + offset, with offset 45 in x (50 from
        // zooming about 100, less the 5 of the pan) and 50 in y: 300 gives 195, 320 gives 205, 100
        // stays 100.
        assertEquals("-1 -1 195 100 205 100 ", peer.next());

        click(MainActivity.SIGNAL_RESET);
        // Reset must send no line, since the next line read has to be the stroke.
        Thread.sleep(300);
        // Spans of 600, 400 and 200 would halve the size; the zoom stays at 1x.
        pinch(700, 500, 300);
        touch(MotionEvent.ACTION_UP, 100, 100, -1);
        stroke(100, 300, 320);
        // Screen and picture points are equal again, so neither the zoom nor the pan outlived the
        // reset.
        assertEquals("-1 -1 300 100 320 100 ", peer.next());
    }

    @Test
    public void mirrorShowsTheHostImageAndAStreamThatIsNoImageDisconnects() throws Exception {
        activity.findViewById(R.id.btnMirror).performClick();
        answerMirror();
        // Waits 300 ms for any further line; null shows a tap sends a single <MIR>.
        assertNull("one request a tap", peer.received.poll(300, TimeUnit.MILLISECONDS));

        click(MainActivity.SIGNAL_MIRROR);
        peer.expect("<MIR>");
        OutputStream out = peer.images.getOutputStream();
        out.write("not an image".getBytes());
        // Ends the image stream after the bytes, so the app reaches its end instead of waiting for
        // more.
        peer.images.shutdownOutput();
        // Undecodable bytes must make the app send <EOF> and close its image side; idling then
        // applies the disconnect on the main thread.
        peer.expect("<EOF>");
        assertEquals(-1, peer.images.getInputStream().read());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pad.isConnected);
    }

    @Test
    public void presentationCommandsSendTheirLinesAndAskForAFreshImage() throws Exception {
        String[] commands = {"<DRW>", "<PNT>", "<ERS>", "<WHT>", "<NXT>", "<BAK>", "<SRT>", "<END>"};
        // The tags from SIGNAL_DRAW to SIGNAL_PP_END must be eight consecutive values in the order
        // of commands, since tag - SIGNAL_DRAW indexes it.
        for (int tag = MainActivity.SIGNAL_DRAW; tag <= MainActivity.SIGNAL_PP_END; tag++) {
            click(tag);
            peer.expect(commands[tag - MainActivity.SIGNAL_DRAW]);
            if (tag == MainActivity.SIGNAL_PP_ERASER) {
                // The previous answer left the picture red, so white here shows the eraser clears
                // it before any new image arrives.
                assertEquals(Color.WHITE, frame(pad).getPixel(100, 100));
            }
            // Each command but draw must be followed by a <MIR> request, answered with a fresh red
            // picture.
            if (tag != MainActivity.SIGNAL_DRAW) {
                answerMirror();
            }
        }
    }
}
