/*
 * About the app: its name, the installed version and the licence notice. Opened from the drawer.
 */
package in.lanbemex.android;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar. The up arrow it shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView nameText = findViewById(R.id.textViewAboutAppName);
        TextView versionText = findViewById(R.id.textViewAboutVersion);
        TextView noticeText = findViewById(R.id.textViewAboutNotice);

        nameText.setText(R.string.app_name);
        String version;
        try {
            // Reads the version name of this app's own package. If the lookup throws, the version
            // is shown as an empty string inside the text_app_version text instead of failing the
            // screen.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        versionText.setText(getString(R.string.text_app_version, version));
        noticeText.setText(R.string.text_about_notice);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen and returns to whichever screen opened it.
        // Other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
