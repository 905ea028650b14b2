/*
 * Dialog for typing a server's address, port and password by hand. OK passes them to
 * MainActivity.saveServer, which stores them and connects, while Cancel only closes the dialog.
 */
package lanvevan.com.desktoptvremote.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import lanvevan.com.desktoptvremote.MainActivity;
import lanvevan.com.desktoptvremote.R;

public class AddServerByHandDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent because the AlertDialog supplies the container through setView.
        // The view is final so that the OK listener can read the fields later.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_server_by_hand, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.add_server_dialog_title);
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String address = ((EditText) view.findViewById(R.id.server_address)).getText().toString();
                String port = ((EditText) view.findViewById(R.id.server_port)).getText().toString();
                String password = ((EditText) view.findViewById(R.id.server_password)).getText().toString();

                // Only address and port are required. An empty password is saved as it is, while
                // an empty address or port shows a toast and saves nothing.
                if (address.isEmpty() || port.isEmpty())
                    Toast.makeText(getActivity(), R.string.address_and_port_needed, Toast.LENGTH_LONG).show();
                else
                    ((MainActivity) getActivity()).saveServer(address, Integer.parseInt(port), password);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
