package app.base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;
import in.lanbemex.android.R;

/**
 * Base of the screens that a receptionist may be kept out of, wholly or in part.
 *
 * Once the subclass has built its screen (onPostCreate), and again when a subclass asks through
 * checkAccess (after the billing screen returns, request code 103), the base looks at who is
 * logged in (AppUtils.isReceptionist, from the "LIAS" preference). For a receptionist it calls the
 * access hooks: a doctor-only screen overrides onAccessDenied, showAccessDeniedDialog or
 * showAccessDenied with a dialog whose only button closes it, and a screen that stays open
 * overrides hideRestrictedSettings or hideOnlineAppointmentCard to hide the doctor's parts. A
 * screen that overrides none of them is open to a receptionist too. A doctor gets no hook.
 *
 * The toolbar's up/close button calls onBackNavigation and onCloseRequested before the usual
 * up navigation; a screen that shows its toolbar through showToolbar is closed by the up button.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** Set by showToolbar: the up button closes the screen. */
    private boolean upCloses;

    /** Shows the layout's toolbar as the action bar, with an up button that closes the screen. */
    public void showToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        upCloses = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (upCloses && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        checkAccess();
    }

    public void checkAccess() {
        if (!AppUtils.isReceptionist()) {
            return;
        }
        hideRestrictedSettings();
        hideOnlineAppointmentCard();
        onAccessDenied();
        showAccessDeniedDialog();
        showAccessDenied();
    }

    /** Receptionist on a doctor-only screen. */
    public void onAccessDenied() {
    }

    /** Receptionist on a doctor-only screen (screens that show the refusal as a dialog). */
    public void showAccessDeniedDialog() {
    }

    /** Receptionist on a doctor-only screen (screens that show the refusal as a dialog). */
    public void showAccessDenied() {
    }

    /** Receptionist on a screen whose doctor-only settings are hidden. */
    public void hideRestrictedSettings() {
    }

    /** Receptionist on a screen whose online-appointment card is for the doctor only. */
    public void hideOnlineAppointmentCard() {
    }

    /** The toolbar's up button was pressed. */
    public void onBackNavigation() {
    }

    /** The toolbar's close button was pressed. */
    public void onCloseRequested() {
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackNavigation();
        onCloseRequested();
        return super.onSupportNavigateUp();
    }
}
