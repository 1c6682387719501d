/*
 * Connects to a host at an entered address over two TCP sockets, one on port 11000 for sending and
 * one on port 11001 for receiving, each served by its own background thread. The send thread
 * streams batches of touch points from the drawing view and turns button presses, recorded in
 * currentSignal, into short bracketed command lines. The receive thread decodes each image the
 * host sends and hands it to the view as its screen. Both threads and the lifecycle callbacks
 * share the volatile stop flag, and either thread can set the view's isConnected flag. The last
 * address is kept in preferences and reconnected on each resume.
 */
package com.misatec.androiddrawingpad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class MainActivity extends AppCompatActivity {

    private ImageButton btnConnect;
    private ImageButton btnExpand;
    private ImageButton btnMirror;
    /**
     * Shared by both worker loops and the UI thread; volatile so a write from one thread is seen
     * by the loops on their next pass.
     */
    private volatile boolean stop = false;
    /**
     * Preferences key under which the last entered address is stored, not the address itself.
     */
    private final String DEFAULT_IP = "defaultIP";
    /**
     * Written by onClick on the UI thread and read and reset by the send thread; volatile for the
     * same reason as stop.
     */
    private volatile int currentSignal = SIGNAL_NONE;
    private FingerDraw fingerArea;
    /**
     * Socket of the most recent send thread; startSendConnection closes it before starting a
     * replacement.
     */
    private Socket client;
    /**
     * Last started send thread, kept so a new connection can interrupt it.
     */
    private Thread tServer;
    private Thread tServerReceiver;
    Context context;

    private EditText txtIP;

    /**
     * Signal codes; onClick parses a view's tag into one of these, so the tags must hold these
     * integers as text.
     */
    public static final int SIGNAL_NONE = 0;
    public static final int SIGNAL_MIRROR = 1;
    public static final int SIGNAL_RESET = 2;
    public static final int SIGNAL_DRAW = 3;
    public static final int SIGNAL_PP_PAINT = 4;
    public static final int SIGNAL_PP_ERASER = 5;
    public static final int SIGNAL_PP_WHITE = 6;
    public static final int SIGNAL_PP_NEXT = 7;
    public static final int SIGNAL_PP_BACK = 8;
    public static final int SIGNAL_PP_START = 9;
    public static final int SIGNAL_PP_END = 10;

    private Socket clientReceive;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_INTERNET = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = getApplicationContext();

        txtIP = findViewById(R.id.txtIP);
        btnConnect = findViewById(R.id.btnConnect);
        btnExpand = findViewById(R.id.btnExpand);
        btnMirror = findViewById(R.id.btnMirror);
        fingerArea = findViewById(R.id.fingerArea);

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // end any existing connections
                stop = true;
                try {
                    // Gives running loops time to see stop and finish, so isConnected below
                    // reflects whether a thread is still up; this blocks the UI thread for that
                    // second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // If still connected the click only hides the controls.
                if (!fingerArea.isConnected) {
                    String ip = txtIP.getText().toString();
                    // getText().toString() gives an empty string rather than null for an empty
                    // field, and that empty value is saved too; onResume then treats it as no
                    // saved address.
                    if (ip != null) {
                        // commit writes synchronously, so the address is stored before connecting
                        // starts.
                        getPreferences(MODE_PRIVATE).edit().putString(DEFAULT_IP, ip).commit();
                        startConnection(ip);
                    }
                }
                // hide controls after entering IP
                txtIP.setVisibility(View.GONE);
                btnConnect.setVisibility(View.GONE);
                btnExpand.setVisibility(View.VISIBLE);
            }
        });
        btnExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtIP.setVisibility(View.VISIBLE);
                btnConnect.setVisibility(View.VISIBLE);
                btnExpand.setVisibility(View.GONE);
            }
        });

        // The completion listener does nothing; the banner request is sent right away without
        // waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }


    @Override
    protected void onStop() {
        // Ends both loops and briefly waits so they can send their final messages and close their
        // sockets.
        stop = true;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Together with onResume, each pause and resume ends the connection and opens a new one.
        stop = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The empty default means no address has been saved yet; the input controls are then shown
        // and the help toggled.
        String ip = getPreferences(MODE_PRIVATE).getString(DEFAULT_IP, "");
        if (!ip.equals("")) {
            txtIP.setText(ip);
            startConnection(ip);
        } else {
            txtIP.setVisibility(View.VISIBLE);
            btnConnect.setVisibility(View.VISIBLE);
            btnExpand.setVisibility(View.GONE);
            fingerArea.toggleHelp();
            updateFingerArea();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For the requestCode, check to make sure this is handling the intended permission check.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_INTERNET: {
                // If the request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String ip = getPreferences(MODE_PRIVATE).getString(DEFAULT_IP, "");
                    if (!ip.equals("")) {
                        txtIP.setText(ip);
                        startConnection(ip);
                    } else {
                        Toast.makeText(this, "Cannot proceed without permission", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Cannot proceed without permission", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Both connections are opened on their own threads, so which one finishes connecting first is
     * not fixed.
     */
    public void startConnection(String ip) {
        startSendConnection(ip);
        startReceiveConnection(ip);
    }

    public void startSendConnection(final String ip) {

        // Runs before the permission check, so pending points are dropped even when no connection
        // starts.
        fingerArea.points.clear();

        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown nothing is requested and no connection is started.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.INTERNET)) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.INTERNET},
                        PERMISSIONS_REQUEST_INTERNET);
            }
        } else {
            // Closing the old socket makes any blocking write in the previous send thread fail, and
            // the interrupt cuts short its pause after a command, so it sees the stop flag and ends.
            if (tServer != null) {
                try {
                    if (client != null) {
                        client.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stop = true;
                tServer.interrupt();
            }
            tServer = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The socket is kept in a local as well as the field, and the writer in a
                        // local alone, so this thread writes to and closes only its own connection,
                        // even after a newer one has replaced the field.
                        final Socket client = MainActivity.this.client = new Socket(ip, 11000);
                        // Auto-flush is off, so every message below is flushed explicitly;
                        // checkError in the loop condition also flushes.
                        final PrintWriter printwriter = new PrintWriter(client.getOutputStream(), false);
                        InputStream input = new BufferedInputStream(client.getInputStream());

                        // Both threads write this flag, so whichever ends first marks the view as
                        // disconnected.
                        fingerArea.isConnected = true;
                        updateFingerArea();

                        // Cleared only once the socket is open; because the flag is shared, this
                        // also clears it for the receive loop.
                        stop = false;
                        // A failed write, such as to a connection the host has dropped, ends the
                        // loop as well.
                        while (!stop && !printwriter.checkError()) {
                            // A due point batch wins over any pending signal, which waits for a
                            // pass where okToSend is false.
                            if (fingerArea.okToSend) {
                                // points are sent as space-separated x y pairs, one line per batch
                                String message = "";
                                // With points present, a batch is prefixed with the pair -1 -1;
                                // for points (10,20) and (30,40) the line is "-1 -1 10 20 30 40 "
                                // plus CRLF. With no points only CRLF is sent.
                                // Held against the UI thread, which adds and clears points.
                                synchronized (fingerArea.points) {
                                    if (fingerArea.points.size() > 0) {
                                        message += "-1 -1 ";
                                    }
                                    for (int i = 0; i < fingerArea.points.size(); i++) {
                                        message += fingerArea.points.get(i).x;
                                        message += " ";
                                        message += fingerArea.points.get(i).y;
                                        message += " ";
                                    }
                                }

                                message += "\r\n";
                                printwriter.print(message);
                                printwriter.flush();
                                // The view sets this again when it has new points to send.
                                fingerArea.okToSend = false;

                            } else if (currentSignal == SIGNAL_MIRROR) {
                                // Sent once; the receive thread reads the image when it arrives.
                                currentSignal = SIGNAL_NONE;
                                fingerArea.points.clear();
                                printwriter.print("<MIR>\r\n");
                                printwriter.flush();
                            } else if (currentSignal == SIGNAL_DRAW) {
                                currentSignal = SIGNAL_NONE;
                                fingerArea.points.clear();
                                printwriter.print("<DRW>\r\n");
                                printwriter.flush();
                            } else if (currentSignal == SIGNAL_PP_BACK) {
                                fingerArea.points.clear();
                                printwriter.print("<BAK>\r\n");
                                printwriter.flush();
                                try {
                                    // Pause before the mirror request so the host has time to act
                                    // on the command.
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                currentSignal = SIGNAL_MIRROR;
                            } else if (currentSignal == SIGNAL_PP_NEXT) {
                                fingerArea.points.clear();
                                printwriter.print("<NXT>\r\n");
                                printwriter.flush();
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                currentSignal = SIGNAL_MIRROR;
                            } else if (currentSignal == SIGNAL_PP_END) {
                                currentSignal = SIGNAL_NONE;
                                fingerArea.points.clear();
                                printwriter.print("<END>\r\n");
                                printwriter.flush();
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                currentSignal = SIGNAL_MIRROR;
                            } else if (currentSignal == SIGNAL_PP_ERASER) {
                                fingerArea.points.clear();
                                // Eraser also clears the local drawings and waits longer, 500 ms,
                                // before mirroring.
                                fingerArea.clearDrawings();
                                printwriter.print("<ERS>\r\n");
                                printwriter.flush();
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                currentSignal = SIGNAL_MIRROR;
                            } else if (currentSignal == SIGNAL_PP_PAINT) {
                                fingerArea.points.clear();
                                printwriter.print("<PNT>\r\n");
                                printwriter.flush();
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                currentSignal = SIGNAL_MIRROR;
                            } else if (currentSignal == SIGNAL_PP_START) {
                                fingerArea.points.clear();
                                printwriter.print("<SRT>\r\n");
                                printwriter.flush();
                                try {
                                    // Start waits the longest, 2000 ms, before requesting an
                                    // image.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                currentSignal = SIGNAL_MIRROR;
                            } else if (currentSignal == SIGNAL_PP_WHITE) {
                                fingerArea.points.clear();
                                printwriter.print("<WHT>\r\n");
                                printwriter.flush();
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                currentSignal = SIGNAL_MIRROR;
                            } else if (currentSignal == SIGNAL_RESET) {
                                currentSignal = SIGNAL_NONE;
                                // Reset is handled locally and sends nothing to the host.
                                fingerArea.resetTransformations();
                            }


                        }
                        // Sent when the loop ends on stop or a write error, before closing; a
                        // failed socket skips it through the catch.
                        printwriter.print("<EOF>\r\n");
                        printwriter.flush();
                        printwriter.close();
                        input.close();
                        client.close();

                        fingerArea.isConnected = false;
                        updateFingerArea();

                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block clears the flag on every exit, including a failed
                        // connect, so the view never stays marked connected.
                        fingerArea.isConnected = false;
                        updateFingerArea();
                    }
                }
            });
            tServer.start();
        }
    }

    public void startReceiveConnection(final String ip) {

        fingerArea.points.clear();

        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.INTERNET)) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.INTERNET},
                        PERMISSIONS_REQUEST_INTERNET);
            }
        } else {
            // Closing the old socket makes its blocking reads fail; unlike the send side there is
            // no interrupt, since this loop does not sleep.
            if (tServerReceiver != null) {
                try {
                    if (clientReceive != null) {
                        clientReceive.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stop = true;
            }
            tServerReceiver = new Thread(new Runnable() {
                public void run() {
                    try {
                        // A local as well, as in the send thread.
                        final Socket clientReceive = MainActivity.this.clientReceive =
                                new Socket(ip, 11001);
                        InputStream input = new BufferedInputStream(clientReceive.getInputStream());

                        fingerArea.isConnected = true;
                        updateFingerArea();

                        stop = false;
                        while (!stop) {
                            // The host sends an image only in answer to a mirror request, so one is
                            // read whenever its data arrives.
                            if (input.available() > 0) {
                                fingerArea.points.clear();

                                // decodeStream returns null when the bytes are not a decodable
                                // image; that ends this loop and marks the view disconnected.
                                Bitmap bmp = BitmapFactory.decodeStream(input);
                                // Drops whatever is still buffered after the decode so leftover
                                // bytes are not read as the start of the next image; skip only
                                // covers bytes already available.
                                input.skip(input.available());
                                input.skip(input.available());
                                if (bmp != null) {
                                    // Replacing screen and invalidating shows the host's image as
                                    // the view's background.
                                    fingerArea.screen = bmp;
                                    updateFingerArea();
                                } else {
                                    stop = true;
                                    fingerArea.isConnected = false;
                                    updateFingerArea();
                                }
                            }
                        }
                        input.close();
                        clientReceive.close();

                        fingerArea.isConnected = false;
                        updateFingerArea();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        fingerArea.isConnected = false;
                        updateFingerArea();
                    }
                }
            });
            tServerReceiver.start();
        }
    }

    /**
     * Both worker threads call this, and invalidate must run on the UI thread, so the redraw is
     * posted there.
     */
    public void updateFingerArea() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fingerArea.invalidate();
            }
        });
    }

    /**
     * Treats the int as little-endian: the lowest byte becomes the first octet, so 0x04030201
     * yields 1.2.3.4.
     */
    public InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};
        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress only throws for an array of invalid length, and this one always has
            // four bytes.
            throw new AssertionError();
        }
    }

    public void onClick(View view) {
        // The send thread picks up the new value on its next pass; a tag that is not an integer
        // string throws NumberFormatException.
        currentSignal = Integer.parseInt(view.getTag().toString());
    }

    public void onClickHelp(View view) {
        // Toggles the view's help state, then posts a redraw so the change appears.
        fingerArea.toggleHelp();
        updateFingerArea();
    }


}
