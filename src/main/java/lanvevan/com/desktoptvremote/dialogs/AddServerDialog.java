/*
 * Shows a titled list dialog for adding a server. The first item starts ScanActivity for a result,
 * and the second opens AddServerByHandDialog. Taps on any other position do nothing.
 */
package lanvevan.com.desktoptvremote.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import lanvevan.com.desktoptvremote.MainActivity;
import lanvevan.com.desktoptvremote.R;
import lanvevan.com.desktoptvremote.ScanActivity;

public class AddServerDialog extends DialogFragment {

    /**
     * Request code passed with the scan launch; whoever receives the result must match it to
     * recognise the scan.
     */
    public static final int REQUEST_CODE = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.add_server_dialog_title);

        builder.setItems(R.array.add_server_dialog_items,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {

                    case 0:
                        addAutomatically();
                        break;

                    case 1:
                        addManually();
                        break;

                }

            }
        });
        return builder.create();
    }


    private void addAutomatically() {

        try {
            Intent intent = new Intent(MainActivity.getAppContext(),ScanActivity.class);
            // Started from the host activity rather than this fragment, so the result is delivered
            // to the activity's onActivityResult.
            getActivity().startActivityForResult(intent, REQUEST_CODE);
        }
        catch (Exception anfe) {
            // If ScanActivity cannot be started, a long toast reports the problem and the app
            // keeps running.
            Toast.makeText(getActivity(),R.string.qrscannerproblem, Toast.LENGTH_LONG).show();
        }
    }

    private void addManually() {

        FragmentManager manager = getFragmentManager();

        // Tag under which the manual-entry dialog is added to this fragment's manager.
        new AddServerByHandDialog().show(manager, "dialog_add_server_by_hand");
    }

}
