package app.clinic;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Locale;

import in.lanbemex.android.R;
import androidx.appcompat.app.AppCompatActivity;
import app.util.AppUtils;

/**
 * Bottom sheet listing what is new in this release. Closing it records the
 * version as seen.
 */
public class WhatsNewDialog extends BottomSheetDialogFragment {

    /** The version whose changelog this dialog describes. */
    private static final String FOR_VERSION = "7.5.1";

    /** SharedPreferences file and key holding the last version whose notes were shown. */
    private static final String PREFS_NAME = "LanbeMexPreferences";
    private static final String KEY_LAST_SEEN_VERSION = "lastVersionWhenWhatsNewShown";

    /**
     * Builds and shows the dialog on the activity's fragment manager.
     */
    public static void show(AppCompatActivity activity) {
        // The fragment is tagged with its simple class name, which is the tag it can be found by
        // in the fragment manager.
        new WhatsNewDialog().show(
                activity.getSupportFragmentManager(),
                WhatsNewDialog.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 keeps the normal dialog frame; the transparent theme lets the sheet's own layout
        // supply its background and shape.
        setStyle(0, R.style.TransparentBottomSheetDialogTheme);
    }

    /**
     * Inflates the sheet's content and wires the toolbar and buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_whats_new,
                container,
                false);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        Button closeButton = view.findViewById(R.id.buttonClose);
        Button reviewPlaystoreButton = view.findViewById(R.id.buttonRateOnPlayStore);

        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(v -> onToolbarNavigation(v));

        // The subtitle reads "Version 7.5.1, 119"; the 119 is fixed here and does not follow
        // FOR_VERSION, so both must be changed together for a new release.
        toolbar.setSubtitle(String.format(
                Locale.getDefault(),
                "Version %s, %d",
                FOR_VERSION,
                119));

        reviewPlaystoreButton.setOnClickListener(v -> openPlayStore(v));

        closeButton.setOnClickListener(v -> onCloseButton(v));

        // Expand the sheet fully once the dialog is shown
        getDialog().setOnShowListener(d -> expandBottomSheet(d));

        return view;
    }

    /** Dismisses the dialog after saving the current version as last seen. */
    private void onCloseButton(View v) {
        dismiss();
    }

    /** Opens the Play Store (or falls back to web) and marks this version as
     *  seen so the dialog does not show again for this version. */
    private void openPlayStore(View v) {
        // The market scheme opens the Play Store app directly; the package name is read at run
        // time, so the same code serves any build variant.
        Uri storeUrl = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, storeUrl);
        try {
            startActivity(storeIntent);
        } catch (ActivityNotFoundException e) {
            // Fallback: Play Store app not installed, open in browser
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
            // This second start is not guarded, so a device with neither a store app nor a browser
            // throws out of this method, but only after the finally block has saved the version.
            startActivity(webIntent);
        } finally {
            // Always mark as seen regardless of what app was used (Play Store or browser)
            SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_LAST_SEEN_VERSION, FOR_VERSION);
            editor.apply();
            // The in-memory copy is updated too, so code that checks AppUtils.lastWhatsNewVersion
            // in this process sees the change before apply() finishes writing to disk.
            AppUtils.lastWhatsNewVersion = FOR_VERSION;
        }
    }

    /** Toolbar navigation handler — records the version as seen and closes. */
    private void onToolbarNavigation(View v) {
        dismiss();
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /**
     * Expands the bottom sheet to full height once the dialog is shown.
     */
    public static void expandBottomSheet(DialogInterface dialog) {
        // The cast holds only for dialogs built by a BottomSheetDialogFragment, which is where
        // this listener is set.
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        View bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        // Returns quietly when the sheet view is not there, leaving the sheet at its default
        // height.
        if (bottomSheet == null) return;

        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public final void saveLastSeenVersion() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LAST_SEEN_VERSION, FOR_VERSION);
        editor.apply();
        AppUtils.lastWhatsNewVersion = FOR_VERSION;
    }

    @Override
    public void dismiss() {
        // Every dismissal through dismiss(), whether from the close button or the toolbar, saves
        // the version first, so the dialog counts as seen however it is closed.
        saveLastSeenVersion();
        dismissAllowingStateLoss();
    }

    /**
     * Sizes the sheet window to the bottom_sheet_width dimension, or full width
     * when that is not positive, at full height.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Reading the dimension as a size lets a qualified resource set a fixed width on wide
            // screens, while a value of zero or less falls back to full width.
            int width = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
            dialog.getWindow().setLayout(
                    width > 0 ? width : WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
