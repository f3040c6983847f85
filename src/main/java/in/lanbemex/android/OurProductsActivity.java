/*
 * Shows a screen with a toolbar whose up arrow closes it, and places a SisterProductsFragment into
 * a container layout at runtime. Access-denied handling runs the base activity's behaviour and
 * then shows a dialog whose button finishes the screen.
 */
package in.lanbemex.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.base.BaseActivity;

import app.clinic.SisterProductsFragment;

public class OurProductsActivity extends BaseActivity {
    /**
     * Finishes the activity rather than only dismissing the dialog, so the screen closes once the
     * user acknowledges it.
     */
    private void closeAccessDeniedDialog(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void showAccessDeniedDialog() {
        super.showAccessDeniedDialog();
        new AlertDialog.Builder(
                this,
                R.style.CustomDialogStyle
        ).setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_access_denied_receptionist)
                .setPositiveButton(R.string.action_close, this::closeAccessDeniedDialog).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_our_products);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LinearLayout layoutSisterProductsContainer = findViewById(R.id.layoutSisterProductsContainer);
        
        /* add the fragment at runtime */
        SisterProductsFragment sisterProductsFragment = new SisterProductsFragment();
        // The container is looked up only to get its id for the transaction. commit schedules the
        // add rather than running it immediately.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(layoutSisterProductsContainer.getId(), sisterProductsFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // After finish, the switch still falls through to the default break, so
            // super.onOptionsItemSelected is also called.
            case android.R.id.home:
                finish();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
