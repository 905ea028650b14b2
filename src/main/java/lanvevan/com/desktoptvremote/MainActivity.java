/*
 * Main screen of a phone remote that connects to a desktop server over TCP and keeps the server's
 * address, port and password in shared preferences. The single button does one of three things: it
 * opens AddServerDialog when no server is saved, starts a connection, or ends the current one. The
 * menu and scan results lead to saveServer, which stores the server and then calls connect.
 * connect ends any previous SocketTCP before it starts a new one on its own thread, and onDestroy
 * ends the last one.
 */
package lanvevan.com.desktoptvremote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.client.android.Intents;

import org.json.JSONObject;

import lanvevan.com.desktoptvremote.dialogs.AddServerDialog;
import lanvevan.com.desktoptvremote.socketTCP.SocketTCP;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so that other classes can reach a Context; it stays null until the first onCreate has
     * run.
     */
    private static Context appContext;
    private SocketTCP socketTCP;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_main);

        findViewById(R.id.connection_controll_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing SocketTCP counts as not connected, so the first tap with a saved
                // server connects. Any status other than the two checked below, such as an open
                // connection, makes the tap terminate it.
                String status = socketTCP == null ? "notconnected" : socketTCP.getConnectionStatus();

                if (!getSharedPreferences(SocketTCP.USER_PREFS, MODE_PRIVATE).contains("serverAddress"))
                    showAddServerDialog();
                else if (status.equals("notconnected") || status.equals("notavailable"))
                    connect();
                else
                    socketTCP.terminate();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is the only item added, so onOptionsItemSelected treats any selection as this one.
        menu.add(R.string.add_server_dialog_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showAddServerDialog();
        return true;
    }

    private void showAddServerDialog() {
        new AddServerDialog().show(getFragmentManager(), "dialog_add_server");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != AddServerDialog.REQUEST_CODE || resultCode != RESULT_OK)
            return;

        try {
            // Null data, or text that is not JSON with address, port and password, throws here.
            // The catch turns every such case into the scanner toast without saving anything.
            JSONObject server = new JSONObject(data.getStringExtra(Intents.Scan.RESULT));
            saveServer(server.getString("address"), server.getInt("port"), server.getString("password"));
        }
        catch (Exception e) {
            Toast.makeText(this, R.string.qrscannerproblem, Toast.LENGTH_LONG).show();
        }
    }

    // Keeps the server where SocketTCP reads its options and connects to it
    public void saveServer(String address, int port, String password) {
        getSharedPreferences(SocketTCP.USER_PREFS, MODE_PRIVATE).edit()
                .putString("serverAddress", address)
                .putInt("serverPort", port)
                .putString("serverPassword", password)
                .apply();
        connect();
    }

    private void connect() {
        SharedPreferences settings = getSharedPreferences(SocketTCP.USER_PREFS, MODE_PRIVATE);

        if (socketTCP != null)
            socketTCP.terminate();

        socketTCP = new SocketTCP(settings.getString("serverAddress", ""), settings.getInt("serverPort", 0),
                settings.getString("serverPassword", ""), this);
        new Thread(socketTCP).start();
    }

    @Override
    protected void onDestroy() {
        if (socketTCP != null)
            socketTCP.terminate();
        super.onDestroy();
    }
}
