/*
 * Builds a progress dialog fragment whose message comes either from a string resource id or from
 * literal text, both stored in the arguments bundle under one shared key. The static factories set
 * the arguments and the cancelable flag before the fragment is shown. onCreateDialog later reads
 * them back, preferring a stored string and otherwise resolving the stored resource id. The
 * inflated layout is kept in messageView, so setMessage can change the text after the dialog
 * exists. Dismissal always allows state loss.
 */
package app.clinic;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import in.lanbemex.android.R;

/**
 * Dialog fragment showing a progress message.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Shared key for both message forms: a string stored under it is read first, and an int
     * resource id under it is the fallback when no string is present.
     */
    static final String ARG_MESSAGE = "message";

    /**
     * Static default passed by createWithMessageId and createWithMessage, so changing it affects
     * every fragment created afterwards through those two factories.
     */
    public static boolean cancelable = false;

    /**
     * Set when onCreateDialog inflates the layout and null before that, which setMessage checks.
     */
    public View messageView;

    public static ProgressDialogFragment createDefault() {
        return createWithMessageId(R.string.msg_please_wait);
    }

    public static ProgressDialogFragment createWithMessageId(int id) {
        return ProgressDialogFragment.newInstanceWithId(id, cancelable);
    }

    public static ProgressDialogFragment newInstanceWithId(int messageId, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt(ProgressDialogFragment.ARG_MESSAGE, messageId);
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static ProgressDialogFragment createWithMessage(String message) {
        return ProgressDialogFragment.newInstanceWithText(message, cancelable);
    }

    public static ProgressDialogFragment newInstanceWithText(String message, boolean cancelable) {
        Bundle args = new Bundle();
        args.putString(ProgressDialogFragment.ARG_MESSAGE, message);
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * Uses one fixed tag, so a caller can look up the shown instance by that tag in the same
     * FragmentManager.
     */
    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "ProgressDialogFragment");
    }

    @Override
    public void dismiss() {
        // Routed to dismissAllowingStateLoss, so dismissing after the host has saved its state
        // does not throw.
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Text from newInstanceWithText wins. A fragment made by newInstanceWithId has no string
        // under the key, so this yields null and the resource-id branch runs.
        String message = args.getString(ARG_MESSAGE, null);
        if (message == null) {
            int res = args.getInt(ARG_MESSAGE);
            message = getString(res);
            if (message == null) {
                message = getString(R.string.msg_please_wait);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false);

        AlertDialog dialog = builder.create();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the AlertDialog takes the view through setView
        // below.
        messageView = inflater.inflate(R.layout.progress_dialog_layout, null);
        TextView textView = (TextView) messageView.findViewById(R.id.textViewProgressDialog);

        textView.setText(message);
        dialog.setView(messageView);
        return dialog;
    }

    /**
     * Returns silently when called before onCreateDialog has inflated messageView; otherwise it
     * replaces the text in the same TextView that onCreateDialog filled.
     */
    public void setMessage(CharSequence message) {
        if (messageView == null) {
            return;
        }
        TextView textView = (TextView) messageView.findViewById(R.id.textViewProgressDialog);
        textView.setText(message);
    }
}
