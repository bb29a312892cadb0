/*
 * Shows a dialog about Bluetooth being off that cannot be cancelled. One button opens the system
 * Bluetooth settings; the other closes the dialog and opens the connection type picker instead.
 */
package nl.peldevel.servicetoolapp.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.ui.settings.devices.SelectConnectionTypeFragment;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;

/**
 * Dialog to show information about bluetooth being disabled
 *
 */
public class BluetoothServicesMissingDialog extends DialogFragment {

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key and outside touches do not close it, so one of the two buttons must be
        // chosen.
        this.setCancelable(false);

        final LanguageParser languageParser = MainApplication.getMainApplication().getLanguageParser();

        final String messageText = languageParser.textForId("11548");
        final String positiveButtonText = languageParser.textForId("818");
        final String negativeButtonText = languageParser.textForId("819");

        // The positive button only starts the settings screen. The negative one dismisses the
        // dialog, then shows a retained SelectConnectionTypeFragment under the tag
        // "connection_dialog".
        return new AlertDialog.Builder(getActivity()).setMessage(messageText)
                .setPositiveButton(positiveButtonText, (dialog, id) -> getActivity().startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)))
                .setNegativeButton(negativeButtonText, (dialog, id) -> {
                    dialog.dismiss();
                    DialogFragment newFragment = new SelectConnectionTypeFragment();
                    newFragment.setRetainInstance(true);
                    newFragment.show(getActivity().getSupportFragmentManager(), "connection_dialog");
                })
                .create();
    }
}
