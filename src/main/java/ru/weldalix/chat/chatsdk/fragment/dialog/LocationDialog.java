/*
 * Shows a modal asking whether to enable GPS and hands the choice back to the parent fragment
 * manager as a fragment result. Each button goes through sendResult, which puts ENABLE_GPS (0) or
 * DISABLE_GPS (-1) under ACTION_KEY in a bundle published under REQUEST_KEY. A listener registered
 * for that key on the parent manager receives the bundle.
 */
package ru.weldalix.chat.chatsdk.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.util.Utils;

public class LocationDialog extends DialogFragment {
    public static final String REQUEST_KEY = "requestKey";
    public static final int ENABLE_GPS = 0;
    public static final int DISABLE_GPS = -1;
    public static final String ACTION_KEY = "actionKey";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // The title, the message and both button labels come from theme attributes of the host
        // activity rather than from string resources.
        builder.setTitle(Utils.getStringFromTheme(requireActivity(), R.attr.nchat_location_dialog_title));
        builder.setMessage(Utils.getStringFromTheme(requireActivity(), R.attr.nchat_location_dialog_text));
        builder.setPositiveButton(
                Utils.getStringFromTheme(requireActivity(), R.attr.nchat_location_dialog_button_positive),
                (dialog, id) -> sendResult(ENABLE_GPS)
        );
        builder.setNegativeButton(
                Utils.getStringFromTheme(requireActivity(), R.attr.nchat_location_dialog_button_negative),
                (dialog, id) -> sendResult(DISABLE_GPS)
        );

        return builder.show();
    }

    private void sendResult(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt(ACTION_KEY, action);
        // Only the two buttons publish a result, so closing the dialog with back or an outside tap
        // sends nothing.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, bundle);
        final AlertDialog dialog = ((AlertDialog) getDialog());
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
