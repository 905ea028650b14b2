/*
 * Keeps a TCP link to a desktop server alive, turns server lines into infrared transmissions and
 * mirrors the link state in MainActivity's views. run() connects, sends one encrypted handshake
 * line from verifyDevice(), then reads line by line. Fixed keywords change the status or end the
 * session, and every other line goes through decodeIRCodeSequence() and sendCode(). After each
 * disconnect it waits 2 s and reconnects while the "autoreconnect" preference allows it and
 * terminate() has not set the shared stop flag. Every status change goes through
 * setConnectionStatus(), which posts the view updates to the UI thread.
 */
package lanvevan.com.desktoptvremote.socketTCP;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import lanvevan.com.desktoptvremote.MainActivity;
import lanvevan.com.desktoptvremote.R;
import lanvevan.com.desktoptvremote.dialogs.AddServerDialog;

public class SocketTCP implements Runnable {

    public static final String TAG = "DTVR";
    private String serverAddress;
    private int serverPortNumber;
    private String serverPassword;
    /**
     * Volatile because terminate() sets it from another thread while run() polls it. Nothing here
     * resets it to false, so once it is set, a later call to run() exits at once.
     */
    private volatile boolean stop = false;
    /**
     * Last value passed to setConnectionStatus(); starts as "notconnected".
     */
    private String connectionStatus = "notconnected";

    InputStreamReader inputStream;
    BufferedReader bufferedReader;
    private Socket socket;
    MainActivity context;
    ConsumerIrManager mCIR;

    /**
     * Name of the private preferences file holding the "autoreconnect" and "vibration" flags read
     * here; both default to true when absent.
     */
    public static final String USER_PREFS = "DTVRUserPrefs";


    /**
     * Only stores the settings and looks up the IR service. run() blocks on socket I/O, so it has
     * to execute off the UI thread.
     */
    public SocketTCP(String serverAddress, int serverPortNumber, String serverPassword, MainActivity context) {

        this.serverAddress = serverAddress;
        this.serverPortNumber = serverPortNumber;
        this.serverPassword = serverPassword;
        this.context = context;

        mCIR = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);

    }

    @Override
    public void run() {

        SharedPreferences settings = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);

        // The preference is re-read on every pass, so turning auto-reconnect off ends the thread
        // after the current connection drops.
        while (settings.getBoolean("autoreconnect", true) && !stop) {

            setConnectionStatus("connecting");

            try {
                socket = new Socket(serverAddress, serverPortNumber);
                socket.setTcpNoDelay(true);
            }

            catch (Exception e) {

                // Connection failed: report it, pause 2 s and try again.
                setConnectionStatus("notavailable");

                try {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e1) {
                    // An interrupt only cuts the pause short; the loop keeps going until stop or
                    // the preference ends it.
                    e1.printStackTrace();
                }

                continue;
            }

            try {

                inputStream = new InputStreamReader(socket.getInputStream());
                bufferedReader = new BufferedReader(inputStream);
                PrintWriter printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

                // The first line sent is the encrypted device description. The status becomes
                // "connected" only when a "CONNECTED" line comes back.
                printWriter.println(verifyDevice());
                printWriter.flush();
            }

            catch (Exception e) { continue; }

            String serverMessage;

            while (!stop) {

                try {
                    // Blocks until a full line arrives. When terminate() closes the socket, this
                    // call throws and the read loop ends.
                    serverMessage = bufferedReader.readLine();

                }

                catch (IOException e) {
                    break;
                }

                // null marks the end of the stream; it is handled like a read error, and the outer
                // loop reconnects after the pause.
                if (serverMessage == null)
                    break;
                    switch (serverMessage) {

                        case "UNAUTHORIZED":
                            // A rejected password stops the thread even when auto-reconnect is on,
                            // and the snackbar lets the user change the server.
                            showUnauthorizedSnackbar();
                            stop = true;
                            break;

                        // Both of these endings set stop, so the outer loop exits instead of
                        // reconnecting.
                        case "REMOVEDBYUSER":
                            stop = true;
                            break;

                        case "SERVERCLOSED":
                            stop = true;
                            break;

                        case "CONNECTED":
                            setConnectionStatus("connected");
                            break;

                        default:
                            // Any other line is treated as an encoded IR command; lines that fail
                            // to decode are dropped.
                            String IRCodeSequence = decodeIRCodeSequence(serverMessage);
                            if(IRCodeSequence!=null)
                         sendCode(IRCodeSequence);
                            break;
                    }
            }

            // Reached on a read error, end of stream or stop. Close failures are ignored because
            // the link is already unusable.
            setConnectionStatus("notconnected");

            try {
                bufferedReader.close();
            }
            catch (Exception e) {}

            try {
                socket.close();
            }
            catch (Exception e) {}

            try {
                // Waits 2 s before the outer loop re-checks stop and the preference.
                Thread.sleep(2000);
            }
            catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }


 /**
  * Sets stop and closes the socket so that a blocked readLine() in run() fails at once. Before the
  * first connection the socket is null, and the resulting exception is swallowed.
  */
 public void terminate() {
     stop = true;
     setConnectionStatus("notconnected");
     try {
        socket.close();
     }
     catch (Exception e) {}
 }

    // Server messages are Base64-encoded, deflate-compressed JSON
    private String decodeIRCodeSequence(String serverMessage) {

        // Stays null when the Base64 or deflate data is malformed, and the caller then drops the
        // line.
        String outputString = null;

        byte[] data;

        try {
            data = Base64.decode(serverMessage, Base64.DEFAULT);
        }
        catch (Exception e){
            return outputString;
        }

        // An Inflater built without arguments expects zlib-wrapped deflate data.
        Inflater decompresser = new Inflater();
        decompresser.setInput(data);
        // The buffer starts at 1000 bytes and doubles whenever inflate fills it before the stream
        // ends. For 2500 bytes of JSON, the first call fills 1000, the buffer grows to 2000 and is
        // filled, then it grows to 4000 and inflation stops at 2500 once finished() is true.
        byte[] result = new byte[1000];
        int resultLength;
        try {
            resultLength = decompresser.inflate(result);
            // The length test also ends the loop when inflate returns less than a full buffer, for
            // instance when the input runs out.
            while (!decompresser.finished() && resultLength == result.length) {
                result = Arrays.copyOf(result, result.length * 2);
                resultLength += decompresser.inflate(result, resultLength, result.length - resultLength);
            }
        }
        catch (DataFormatException e) {
            Log.d(TAG, e.getMessage() );
            return outputString;
        }
        decompresser.end();

        try {
            // Only the first resultLength bytes hold output; the rest of the buffer is unused.
            outputString = new String(result, 0, resultLength, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.d(TAG, e.getMessage() );
        }

       return outputString;

    }


    /**
     * Can be called from the socket thread. The field is updated at once, while the label, button
     * text and progress bar change later on the UI thread through runOnUiThread.
     */
    public void setConnectionStatus(final String connectionStatus) {

        this.connectionStatus = connectionStatus;
        // The views are looked up on the calling thread; only the changes to them are posted.
        final TextView connectionStatusTextView =   (TextView) context.findViewById(R.id.connection_status_label);
        final Button connectionControlButton = (Button) context.findViewById(R.id.connection_controll_button);
        final ProgressBar connectionProgressBar = (ProgressBar) context.findViewById(R.id.connection_progress_bar);


        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String statusText = "";
                String buttonText = "";
                boolean visible = false;


                // An unrecognised status leaves both texts empty and hides the progress bar.
                switch (connectionStatus) {
                    case "connected":
                        statusText = context.getString(R.string.connected);
                        buttonText = context.getString(R.string.disconnect);
                        visible = false;
                        break;

                    case "notconnected":
                        statusText = context.getString(R.string.notconnected);
                        buttonText = context.getString(R.string.connect);
                        visible = false;
                        break;

                    case "notavailable":
                        statusText = context.getString(R.string.notavaliable);
                        buttonText = context.getString(R.string.connect);
                        visible = false;
                        break;

                    case "connecting":
                        statusText = context.getString(R.string.connecting);
                        buttonText = context.getString(R.string.stop);
                        visible = true;
                        break;

                    case "stopping":
                        statusText = context.getString(R.string.stopping);
                        buttonText = context.getString(R.string.stop);
                        visible = true;
                        break;

                }

                connectionStatusTextView.setText(statusText);
                connectionControlButton.setText(buttonText);

                // The progress bar is visible only for "connecting" and "stopping".
                if (visible)
                    connectionProgressBar.setVisibility(View.VISIBLE);

                else
                    connectionProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    // Device info encrypted with a key derived from the server password
    private String verifyDevice () {

        // The payload holds the device model and a type of 0, serialised as compact JSON.
        JSONObject connectionDataJson = new JSONObject();

        String s = null;

        try {

            connectionDataJson.put("hostname", Build.MODEL);
            connectionDataJson.put("type", 0);

            byte[] input = connectionDataJson.toString().getBytes("utf-8");

            MessageDigest md = MessageDigest.getInstance("MD5");
            // MD5 always yields 16 bytes, so the key is AES-128 whatever the password length.
            byte[] thedigest = md.digest(serverPassword.getBytes("UTF-8"));
            SecretKeySpec skc = new SecretKeySpec(thedigest, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skc);
            // getOutputSize includes PKCS5 padding; for example, a 40-byte JSON string pads to 48
            // bytes of ciphertext.
            byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
            int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
            ctLength += cipher.doFinal(cipherText, ctLength);

            s = Base64.encodeToString(cipherText, Base64.DEFAULT);
        }

        catch (Exception e) {}

        // Stays null if any step throws, for example JSON building, digest or cipher setup.
        return s;
    }

    /**
     * Vibrates for 100 ms when the "vibration" preference is on. It then reads repeatCount,
     * frequency and the frame array of carrier-cycle counts from the JSON, converts them and
     * transmits the pattern repeatCount times.
     */
    private void sendCode(String code) {

        SharedPreferences settings = context.getSharedPreferences(USER_PREFS,Context.MODE_PRIVATE);
        boolean vibration = settings.getBoolean("vibration",true);
        if (vibration) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }

        try{
            JSONObject jsonCode = new JSONObject(code);

            int repeatCount =  jsonCode.getInt("repeatCount");
            int frequency =  jsonCode.getInt("frequency");

            JSONArray sequenceJson = jsonCode.getJSONArray("frame");
            int sequenceLength = sequenceJson.length();

            int[] sequence = new int[sequenceLength];
                // Uses the same cycle-to-microsecond conversion as IRCodeFormatter: at 36000 Hz
                // the period is 27, so a count of 20 becomes 540. A frequency of 0 throws here;
                // that and any other failure is swallowed below, and nothing further is sent.
                int period = (1000000 / frequency);

                for(int i = 0; i < sequenceLength; i++) {
                    sequence[i] = Math.round(sequenceJson.getInt(i) * period);
                }

                for(int i = 0; i < repeatCount; i++ )
                    mCIR.transmit(frequency, sequence);
        }

        catch (Exception e){}

    }


    /**
     * Called from the socket thread after an "UNAUTHORIZED" line. It shows an indefinite snackbar
     * whose action opens AddServerDialog so the user can set up a server again.
     */
    public void showUnauthorizedSnackbar() {

        final CoordinatorLayout   coordinatorLayout = (CoordinatorLayout) context.findViewById(R.id.coordinator_layout);

        Snackbar snackbar = Snackbar.make(coordinatorLayout, context.getString(R.string.wrong_password), Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(context.getString(R.string.change), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentManager manager = context.getFragmentManager();

                new AddServerDialog().show(manager, "dialog_add_server");


            }
        });

        snackbar.show();

    }

}
