/*
 * Robolectric tests that drive MainActivity through its button, menu, dialogs and activity
 * results, then check labels, toasts, the snackbar and saved preferences. For live connections, a
 * thread serves one phone on a loopback ServerSocket, and text written to the returned PipedWriter
 * becomes the lines it sends. SocketTCP works on its own thread, so waitFor keeps running the main
 * looper until the UI reaches the expected state.
 */
package lanvevan.com.desktoptvremote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import java.io.PipedReader;
import java.io.PipedWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import lanvevan.com.desktoptvremote.IRCodeSequence.IRCodeFormatter;
import lanvevan.com.desktoptvremote.dialogs.AddServerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DesktopServer;
import stubs.ShadowConsumerIrManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * The assertions see what MainActivity saves only if this literal name matches
     * SocketTCP.USER_PREFS.
     */
    private final SharedPreferences prefs = activity.getSharedPreferences("DTVRUserPrefs", Activity.MODE_PRIVATE);

    @After
    public void destroy() {
        controller.destroy();
    }

    private TextView view(int id) {
        return (TextView) activity.findViewById(id);
    }

    private boolean shows(int status, int button) {
        return view(R.id.connection_status_label).getText().equals(activity.getString(status))
                && view(R.id.connection_controll_button).getText().equals(activity.getString(button));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds. The deadline is checked only after a failed
        // check, so a condition that turns true on the last pass still succeeds.
        for (long deadline = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            // Idling the main looper runs the UI updates posted from the socket thread before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        }
    }

    private void pressConnect(int port, String password) {
        // commit writes synchronously, so the click already finds a saved address and goes to
        // connect instead of the dialog.
        prefs.edit().putString("serverAddress", "127.0.0.1").putInt("serverPort", port).putString("serverPassword", password).commit();
        view(R.id.connection_controll_button).performClick();
    }

    // The desktop server's stand-in, with the password "secret"
    private PipedWriter connect(String password) throws Exception {
        ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        PipedWriter lines = new PipedWriter();
        PipedReader reader = new PipedReader(lines);
        // serve blocks on accept and then on the piped lines, so it runs on its own thread. Its
        // exceptions are dropped, which leaves the UI state as the only sign of failure.
        new Thread(() -> {
            try {
                DesktopServer.serve(serverSocket, "secret", reader);
            }
            catch (Exception e) {}
        }).start();
        pressConnect(serverSocket.getLocalPort(), password);
        return lines;
    }

    private static int freePort() throws Exception {
        // The socket is closed on return, so nothing listens on the port until a test binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private AlertDialog chooseAddServerItem(int which) {
        activity.onOptionsItemSelected(new RoboMenuItem());
        // DialogFragment.show only schedules a transaction, so pending ones are run before the
        // dialog is looked up. Item 0 opens the scanner and item 1 the by-hand form.
        activity.getFragmentManager().executePendingTransactions();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        activity.getFragmentManager().executePendingTransactions();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startsNotConnected() {
        assertTrue(shows(R.string.notconnected, R.string.connect));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connection_progress_bar).getVisibility());

        view(R.id.connection_controll_button).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag("dialog_add_server") instanceof AddServerDialog);
    }

    @Test
    public void formatterSendsDurationsInMicroseconds() {
        // The shadow's counters are static and keep growing across tests, so the count is compared
        // against a snapshot.
        int before = ShadowConsumerIrManager.transmitCount;
        IRCodeFormatter.prepareAndSend(new ArrayList<>(Arrays.asList(2, 40000, 10, 20, 30)));

        assertEquals(before + 2, ShadowConsumerIrManager.transmitCount);
        assertEquals(40000, ShadowConsumerIrManager.lastFrequency);
        // The expected durations equal the cycle counts times the carrier period in whole
        // microseconds. 1000000 / 40000 is 25, so 10, 20 and 30 give 250, 500 and 750, and the
        // leading 2 gives two transmissions.
        assertArrayEquals(new int[] {250, 500, 750}, ShadowConsumerIrManager.lastPattern);
    }

    @Test
    public void connectsTransmitsCodesAndDisconnects() throws Exception {
        PipedWriter lines = connect("secret");
        waitFor(() -> shows(R.string.connected, R.string.disconnect));

        int before = ShadowConsumerIrManager.transmitCount;
        // The plain line is sent unchanged and must not transmit, while the server deflates and
        // Base64-encodes the JSON line. Its repeat count of 3 must give exactly three
        // transmissions.
        lines.write("not a code\n{\"repeatCount\": 3, \"frequency\": 38000, \"frame\": [38, 76]}\n");
        lines.flush();
        waitFor(() -> ShadowConsumerIrManager.transmitCount == before + 3);
        // 1000000 / 38000 truncates to 26, so 38 and 76 cycles give 988 and 1976.
        assertArrayEquals(new int[] {988, 1976}, ShadowConsumerIrManager.lastPattern);
        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());

        view(R.id.connection_controll_button).performClick();
        waitFor(() -> shows(R.string.notconnected, R.string.connect));
    }

    @Test
    public void wrongPasswordShowsSnackbarThatChangesServer() throws Exception {
        connect("wrong");
        // DesktopServer answers UNAUTHORIZED because the device info was encrypted under a key
        // from a different password.
        waitFor(() -> view(android.support.design.R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.wrong_password), view(android.support.design.R.id.snackbar_text).getText().toString());
        waitFor(() -> shows(R.string.notconnected, R.string.connect));

        view(android.support.design.R.id.snackbar_action).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag("dialog_add_server") instanceof AddServerDialog);
    }

    @Test
    public void unavailableServerIsRetriedUntilItAnswersAndCloses() throws Exception {
        // Nothing listens on this port yet, so the first attempt fails and the status becomes not
        // available.
        int port = freePort();
        pressConnect(port, "secret");
        waitFor(() -> shows(R.string.notavaliable, R.string.connect));

        try (ServerSocket serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            // Each accept below waits at most 5 seconds. The test therefore passes only if the app
            // dials the port again on its own: after the failed attempt, after the close, and
            // after the reset.
            serverSocket.setSoTimeout(5000);
            try (Socket retried = serverSocket.accept()) {
                waitFor(() -> shows(R.string.connecting, R.string.stop));
                assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_progress_bar).getVisibility());
            }
            waitFor(() -> shows(R.string.notconnected, R.string.connect));

            Socket reset = serverSocket.accept();
            // The read waits until the app sends something or closes. Closing with SO_LINGER 0
            // then resets the connection instead of ending it normally.
            reset.getInputStream().read();
            reset.setSoLinger(true, 0);
            reset.close();
            serverSocket.accept().close();
        }
    }

    private void addByHand(String port) {
        AlertDialog dialog = chooseAddServerItem(1);
        ((TextView) dialog.findViewById(R.id.server_address)).setText("127.0.0.1");
        ((TextView) dialog.findViewById(R.id.server_port)).setText(port);
        ((TextView) dialog.findViewById(R.id.server_password)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsServerByHandUnlessPortIsEmpty() throws Exception {
        addByHand("");
        assertEquals(activity.getString(R.string.address_and_port_needed), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("serverAddress"));

        int port = freePort();
        addByHand(String.valueOf(port));
        assertEquals("127.0.0.1", prefs.getString("serverAddress", null));
        assertEquals(port, prefs.getInt("serverPort", 0));
        assertEquals("secret", prefs.getString("serverPassword", null));
        // No server listens on this port, so leaving the not-connected state shows only that a
        // connection attempt started.
        waitFor(() -> !shows(R.string.notconnected, R.string.connect));
    }

    @Test
    public void savesScannedServerAndRefusesOtherText() throws Exception {
        chooseAddServerItem(0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(AddServerDialog.REQUEST_CODE, started.requestCode);

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "not json"));
        assertEquals(activity.getString(R.string.qrscannerproblem), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("serverAddress"));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT,
                "{\"address\": \"127.0.0.1\", \"port\": " + freePort() + ", \"password\": \"secret\"}"));
        assertEquals("secret", prefs.getString("serverPassword", null));
        waitFor(() -> !shows(R.string.notconnected, R.string.connect));
    }
}
