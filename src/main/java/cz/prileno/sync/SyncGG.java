/*
 * Runs a sync screen that starts two services and reports their progress in a log view and status
 * LEDs. When the view is created it checks Wi-Fi, offering to enable it, then startAll shows the
 * device IP, starts a SyncServer with this fragment as listener and launches a DiscoveryServer
 * task on the thread pool. DiscoveryServer joins multicast groups and answers each received
 * datagram with the device IP, reporting through publishProgress. SyncServer reports through
 * onSyncProgress and onSyncFinish, which feed the same addLog and connection LED. The apply button
 * restarts discovery with a new address, and onBackPressed stops both services before rechecking
 * database tables.
 */
package cz.prileno.sync;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cz.prileno.R;
import cz.prileno.utils.GgDbAdapter;
import cz.prileno.utils.IfOnBackFragment;
import cz.prileno.utils.PreferenceHelper;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * GG synchronization fragment
 */
public class SyncGG extends Fragment implements IfSyncCallback, IfOnBackFragment {

    /**
     * Request code passed to requestPermissions when ACCESS_WIFI_STATE is missing.
     */
    private static final int MY_PERMISSIONS_WIFI = 1;
    /**
     * Built once; startAll only creates it when null and re-registers this fragment as listener
     * each time.
     */
    private SyncServer syncServer = null;
    private ProgressBar waiting = null;
    private ImageView ledConnected = null;
    private ImageView ledUsb = null;
    private TextView myIp = null;
    private TextView log = null;
    private CheckBox cbVerbose = null;
    private EditText edAddress = null;
    /**
     * Dotted Wi-Fi address set by startAll; DiscoveryServer sends it as the reply payload whenever
     * it is not null.
     */
    private String myIPAddress = null;
    /**
     * Replaced with a new task on every apply; stopAll cancels only the current one.
     */
    private DiscoveryServer discoveryServer;
    private String multicastAddress;

    /**
     * Levels for addLog: SIMPLE is always appended, VERBOSE only when the checkbox is checked, the
     * UPD pair follows the same rules but overwrites the last line, and SYSTEM only lights the LED
     * in onSyncProgress.
     */
    public static final int LOG_SIMPLE = 0;
    public static final int LOG_VERBOSE = 1;
    public static final int LOG_SIMPLE_UPD = 2;
    public static final int LOG_VERBOSE_UPD = 3;
    public static final int LOG_SYSTEM = 9;

    // Check whether usb is connected or not
    public static boolean isUsbConnected(Context context) {
        // The sticky USB_STATE broadcast is read without a receiver. If none has been sent, the
        // intent is null and USB is reported as not connected.
        Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"), Context.RECEIVER_EXPORTED);
        if (intent == null) {
            return false;
        }
        Bundle bundle = intent.getExtras();
        // The connected extra reads as false when it is absent.
        return bundle.getBoolean("connected");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sync_main, container, false);
        waiting = rootView.findViewById(R.id.progressBar1);
        ledConnected = rootView.findViewById(R.id.imgLed);
        ledUsb = rootView.findViewById(R.id.imgUsb);
        log = rootView.findViewById(R.id.textLog);
        cbVerbose = rootView.findViewById(R.id.cbVerbose);
        myIp = rootView.findViewById(R.id.textView1);

        log.setMovementMethod(new ScrollingMovementMethod());

        // The checkbox starts from the saved preference and each click writes it back, so the
        // choice persists.
        cbVerbose.setChecked(PreferenceHelper.getInstance().isSyncVerbLog());

        cbVerbose.setOnClickListener((View v) -> {
            PreferenceHelper.getInstance().setSyncVerbLog(cbVerbose.isChecked());
        });

        rootView.findViewById(R.id.btnClearLog).setOnClickListener((View v) -> {
            log.setText("");
        });

        // The saved address fills the edit field; an edited value is used only after apply is
        // pressed.
        multicastAddress = PreferenceHelper.getInstance().getSyncMulticast();
        edAddress = rootView.findViewById(R.id.editText1);
        edAddress.setText(multicastAddress);

        rootView.findViewById(R.id.btnApply).setOnClickListener((View v) -> {
            // Restart multicast server
            addLog(SyncGG.LOG_VERBOSE, "Restart multicast serveru");
            multicastAddress = edAddress.getText().toString();
            PreferenceHelper.getInstance().setSyncMulticast(multicastAddress);
            // The old task sees isCancelled within about one 500 ms receive timeout, then leaves
            // its group and closes its socket; the new task reads the updated multicastAddress.
            discoveryServer.cancel(true);
            while(!discoveryServer.isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) { }
            }
            discoveryServer = new DiscoveryServer();
            discoveryServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // USB state is read once here; it is not refreshed while the screen is open.
        if(isUsbConnected(getActivity())) {
            ledUsb.setImageResource(R.drawable.ic_led_green);
        }

        return rootView;
    }

    // Checks wifi and starts services
    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // If Wi-Fi is off the user is asked; answering no leaves both services unstarted.
        if(wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            TextView title = new TextView(getActivity());
            title.setText(getString(R.string.sync_no_wifi_inf));
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wifi_logo, 0, 0, 0);
            title.setPadding(5,5,5,5);
            title.setCompoundDrawablePadding(50);
            title.setTextSize(2, 16);

            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_wifi_logo)
                    .setCustomTitle(title)
                    .setPositiveButton(android.R.string.yes, (DialogInterface d, int i) -> {
                        wifi.setWifiEnabled(true);
                        try {
                            // Polls at most 10 times at 500 ms and then pauses another 500 ms, so
                            // startAll runs after 0.5 to 5.5 s whether or not Wi-Fi came up.
                            int c = 0;
                            // Wait max 5 sec. for wifi enabled
                            while (c < 10 && wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                                Thread.sleep(500);
                                c++;
                            }
                            Thread.sleep(500);
                        } catch (InterruptedException ignore)  { }
                        startAll();
                    })
                    .setNegativeButton(android.R.string.no, (DialogInterface d, int i) -> {}) // DO nothing
                    .show();

        } else {
            startAll();
        }

        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Called when the back button is pressed
     */
    @Override
    public void onBackPressed() {
        // Both services stop before the database tables are checked.
        stopAll();
        // re-check database tables
        GgDbAdapter.getInstance().checkTables();
    }

    @Override
    public void onSyncProgress(int level, String text) {

        // For LOG_SYSTEM the text is not logged; other levels go through the addLog filtering.
        if(level == SyncGG.LOG_SYSTEM) {
            // System stuff
            ledConnected.setImageResource(R.drawable.ic_led_green);
        } else {
            addLog(level, text);
        }
    }

    @Override
    public void onSyncFinish() {
        // Any exception, e.g. getString throwing once the fragment is detached, is ignored.
        try {
            addLog(SyncGG.LOG_SIMPLE, getString(R.string.sync_gg_discon));
            ledConnected.setImageResource(R.drawable.ic_led_gray);
        } catch (Exception ignore) { }
    }

    /**
     * Without ACCESS_WIFI_STATE it only requests the permission and leaves myIPAddress null, so
     * discovery replies fall back to the initial response buffer; both servers are started either
     * way.
     */
    private void startAll() {
        // Up services
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_WIFI_STATE}, MY_PERMISSIONS_WIFI);
        } else {
            WifiManager wifiMan = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            // getIpAddress returns the address with its first octet in the low byte, which
            // formatIpAddress turns into dotted form, e.g. 0x0101A8C0 gives 192.168.1.1.
            int ipAddress = wifiInf.getIpAddress();
            myIPAddress = Formatter.formatIpAddress(ipAddress);
            myIp.setText(myIPAddress);
        }

        try {
            if (syncServer == null) {
                syncServer = new SyncServer();
            }
            syncServer.setListener(this);
            syncServer.start();
            addLog(SyncGG.LOG_SIMPLE, getString(R.string.sync_running));
        } catch (IOException e) {
            e.printStackTrace();
        }

        discoveryServer = new DiscoveryServer();
        discoveryServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        addLog(SyncGG.LOG_SIMPLE, getString(R.string.sync_waiting));
    }

    private void stopAll() {
        try {
            // Exceptions, e.g. a null discoveryServer when startAll never ran, are ignored.
            discoveryServer.cancel(true);
            syncServer.stop();
        } catch (Exception ignore) { }
    }

    private void addLog(int level, String text) {
        // log is null before onCreateView, so messages arriving earlier are dropped.
        if (log == null) {
            return;
        }

        // Verbose logging
        if ((cbVerbose.isChecked() && level == LOG_VERBOSE) || level == LOG_SIMPLE) {
            // Example: LOG_VERBOSE with the checkbox off is dropped, while LOG_SIMPLE is always
            // appended with a newline.
            log.append(text + "\n");
        }
        if ((cbVerbose.isChecked() && level == LOG_VERBOSE_UPD) || level == LOG_SIMPLE_UPD) {
            // Update mode (last line)
            String logTxt = log.getText().toString();
            // Search starts at length-2 to skip the trailing newline; "a\nb\n" gives pos 1, keeps
            // "a\n" and appends the new line, while a single-line or empty log gives -1 and is
            // replaced entirely.
            int pos = logTxt.lastIndexOf("\n", logTxt.length() - 2);
            String newLog = logTxt.substring(0, pos + 1) + text + "\n";
            log.setText(newLog);
        }
    }

    /**
     * Async task for Multicast discovery
     */
    public class DiscoveryServer extends AsyncTask<Void, String, Void> {

        /**
         * Opened in doInBackground and closed there once cancellation is seen.
         */
        private MulticastSocket socket;
        private WifiManager.MulticastLock multicastLock;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the lock is held for the whole
            // receive loop.
            WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifiMgr.createMulticastLock("multicastLock");
            // The lock is reference counted, so each acquire here is paired with a single
            // release in onPostExecute or onCancelled.
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute does not run after cancel; onCancelled releases the lock then.
            releaseLock();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled(Void result) {
            releaseLock();
            super.onCancelled(result);
        }

        private void releaseLock() {
            // The null check makes a second call do nothing.
            if (multicastLock != null) {
                multicastLock.release();
                multicastLock = null;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Receive buffer reused for every packet; up to 2048 bytes are read.
                byte[] message = new byte[2048];
                byte[] response = new byte[156];
                // The address is read as "host:port". With no colon, the default port is kept.
                String[] address = multicastAddress.split(":");
                // Default port, kept when the port part is missing or not a number.
                int port = 5000;
                try {
                    port = Integer.parseInt(address[1]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignore) {}

                publishProgress("Multicast server");

                try {
                    socket = new MulticastSocket(port);
                    // The 500 ms timeout lets the loop check isCancelled about twice a second when
                    // nothing arrives.
                    socket.setSoTimeout(500);
                    InetAddress group = null;
                    try {
                        // An unresolvable configured host is reported and the task keeps running
                        // on the fixed groups.
                        group = InetAddress.getByName(address[0]);
                        socket.joinGroup(group);
                        publishProgress("adresa " + address[0] + ":" + port);
                    } catch (UnknownHostException ex) {
                        publishProgress("custom address " + ex);
                    }
                    if (!"224.0.0.0".equals(address[0])) {
                        group = InetAddress.getByName("224.0.0.0");
                        socket.joinGroup(group);
                        publishProgress("adresa " + "224.0.0.0:" + port);
                    }
                    if (!"224.0.0.1".equals(address[0])) {
                        group = InetAddress.getByName("224.0.0.1");
                        socket.joinGroup(group);
                        publishProgress("adresa " + "224.0.0.1:" + port);
                    }

                    while (true) {

                        try {
                            try {
                                DatagramPacket messagePacket = new DatagramPacket(message, message.length, group, port);
                                socket.receive(messagePacket);

                                // The reply goes to the sender's own address and port, not to the
                                // group.
                                String from = messagePacket.getAddress().toString();
                                InetAddress replyAddr = messagePacket.getAddress();
                                int replyPort = messagePacket.getPort();

                                // The second value "true" makes onProgressUpdate turn the
                                // connection LED yellow.
                                publishProgress("Received: '" + new String(message).trim() + "' from " + from, "true");

                                if (myIPAddress != null) {
                                    response = myIPAddress.getBytes();
                                }

                                DatagramPacket messageOut = new DatagramPacket(response, response.length, replyAddr, replyPort);
                                socket.send(messageOut);

                            } catch (SocketTimeoutException ignore) {  }

                            // Checked after every receive or timeout; this is the only path that
                            // leaves the group and closes the socket.
                            if (isCancelled()) {
                                socket.leaveGroup(group);
                                socket.close();
                                return null;
                            }

                        } catch (UnknownHostException ex) {
                            publishProgress("discoveryServer " + ex);
                        }
                    }
                } catch (BindException ex) {
                    publishProgress("discoveryServer " + ex);
                }
            } catch (IOException ex) {
                publishProgress("discoveryServer " + ex);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            // Runs on the UI thread; every message is logged as verbose and hides the progress
            // spinner.
            addLog(SyncGG.LOG_VERBOSE, text[0]);
            waiting.setVisibility(View.INVISIBLE);
            if ((text.length > 1) && ("true".equals(text[1]))) {
                ledConnected.setImageResource(R.drawable.ic_led_yellow);
            }
        }
    }
}
