/*
 * Robolectric tests of how MainActivity reaches a host, with a Peer listening on loopback in the
 * host's place. The address and the INTERNET grant are put in place through Robolectric before
 * setup; Peer.accept then blocks until the app has opened both sockets. The app connects off the
 * test's thread, so connected polls isConnected and then runs the main looper before callers check
 * the UI. The helpers are static so DrawingTest can start connected the same way.
 */
package com.misatec.androiddrawingpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private Peer peer;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        peer = new Peer();
        controller = Robolectric.buildActivity(MainActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop();
        // Closing the Peer frees ports 11000 and 11001, which the next test's Peer binds again.
        peer.close();
    }

    static void grantInternet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    static void saveAddress(String ip) {
        // Activity.getPreferences uses the activity's class name, "MainActivity", as the file
        // name, so the app reads this as defaultIP; commit writes at once, before setup runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("defaultIP", ip).commit();
    }

    static FingerDraw connected(MainActivity activity) throws InterruptedException {
        FingerDraw pad = activity.findViewById(R.id.fingerArea);
        // At most 50 waits of 100 ms, about five seconds; the pad is returned whether connected or
        // not, and callers assert on it.
        for (int i = 0; i < 50 && !pad.isConnected; i++) {
            Thread.sleep(100);
        }
        // Runs work posted to the main looper, so UI changes that follow the connection are
        // applied before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return pad;
    }

    /** Starts the activity with 127.0.0.1 saved and INTERNET granted, and waits until it connects. */
    static FingerDraw startConnected(ActivityController<MainActivity> controller, Peer peer)
            throws Exception {
        grantInternet();
        saveAddress("127.0.0.1");
        MainActivity activity = controller.setup().get();
        // accept blocks the test thread for up to five seconds per socket while the app connects
        // in the background.
        peer.accept();
        return connected(activity);
    }

    @Test
    public void connectSavesTheAddressAndOpensBothConnections() throws Exception {
        grantInternet();
        MainActivity activity = controller.setup().get();
        EditText txtIP = activity.findViewById(R.id.txtIP);
        txtIP.setText("127.0.0.1");
        activity.findViewById(R.id.btnConnect).performClick();
        // Accepting after the click still works, because the listening sockets already exist and
        // hold the app's connections until accepted.
        peer.accept();

        assertTrue(connected(activity).isConnected);
        assertEquals("127.0.0.1", activity.getPreferences(Context.MODE_PRIVATE).getString("defaultIP", ""));
        assertEquals(View.GONE, txtIP.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnConnect).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnExpand).getVisibility());
    }

    @Test
    public void reopeningConnectsToTheSavedAddress() throws Exception {
        assertTrue(startConnected(controller, peer).isConnected);
        assertEquals("127.0.0.1",
                ((EditText) controller.get().findViewById(R.id.txtIP)).getText().toString());
    }

    @Test
    public void leavingEndsBothConnections() throws Exception {
        FingerDraw pad = startConnected(controller, peer);

        controller.pause();
        // Pausing must make the app send <EOF>; the sleep and looper idle then let its disconnect
        // reach the pad.
        peer.expect("<EOF>");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pad.isConnected);
        // read gives -1 only once the app has closed its side of the image connection.
        assertEquals(-1, peer.images.getInputStream().read());
    }

    @Test
    public void permissionIsRequestedThenGrantedOrDenied() throws Exception {
        saveAddress("127.0.0.1");
        MainActivity activity = controller.setup().get();
        // Without the grant, setup must request exactly INTERNET instead of connecting.
        assertEquals(Manifest.permission.INTERNET,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] internet = {Manifest.permission.INTERNET};

        // Results are fed in directly with the activity's request code, as the system would
        // deliver them.
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST_INTERNET, internet,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot proceed without permission", ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toast lets the later assertNull prove that a granted result shows
        // none.
        ShadowToast.reset();

        grantInternet();
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST_INTERNET, internet,
                new int[]{PackageManager.PERMISSION_GRANTED});
        peer.accept();
        assertTrue(connected(activity).isConnected);
        assertNull(ShadowToast.getTextOfLatestToast());

        // An empty saved address makes a granted result show the same message as a denial.
        saveAddress("");
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST_INTERNET, internet,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Cannot proceed without permission", ShadowToast.getTextOfLatestToast());
    }
}
