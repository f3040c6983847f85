/*
 * Checks role gating by creating a real activity, and a fragment hosted in a plain
 * AppCompatActivity, under Robolectric. AppUtils.loggedInAs is set to a role name before creation.
 * Subclasses call the base onAccessDenied and then count the calls. The receptionist cases expect
 * exactly one refusal and the doctor cases expect none. The @After hook puts the static role back
 * to doctor, so later tests start from it.
 */
package app.base;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;

/** The access rule of BaseActivity and BaseFragment: a receptionist is refused a doctor-only screen, a doctor is not. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Adds only a theme and a counter, so any refusal seen here comes from BaseActivity itself.
     */
    public static class DoctorOnlyActivity extends BaseActivity {
        public int denied;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, because AppCompat needs an AppCompat theme
            // when the activity is created.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onAccessDenied() {
            // The base behaviour runs first, so the test observes what a real screen does and also
            // counts it.
            super.onAccessDenied();
            denied++;
        }
    }

    public static class DoctorOnlyFragment extends BaseFragment {
        public int denied;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A bare view with no layout is enough, because only the access check is under test.
            return new View(inflater.getContext());
        }

        @Override
        public void onAccessDenied() {
            super.onAccessDenied();
            denied++;
        }
    }

    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    @After
    public void logOut() {
        // loggedInAs is a static field shared by all tests in the process.
        AppUtils.loggedInAs = AppUtils.UserRole.DOCTOR.name();
    }

    private int openActivityAs(AppUtils.UserRole role) {
        AppUtils.loggedInAs = role.name();
        // setup drives the activity through create, start and resume before denied is read.
        return Robolectric.buildActivity(DoctorOnlyActivity.class).setup().get().denied;
    }

    private int openFragmentAs(AppUtils.UserRole role) {
        AppUtils.loggedInAs = role.name();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        DoctorOnlyFragment fragment = new DoctorOnlyFragment();
        // commitNow attaches the fragment synchronously, so its lifecycle has run before denied is
        // read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.denied;
    }

    @Test
    public void receptionistIsRefusedDoctorOnlyActivity() {
        assertEquals(1, openActivityAs(AppUtils.UserRole.RECEPTIONIST));
    }

    @Test
    public void doctorOpensDoctorOnlyActivity() {
        assertEquals(0, openActivityAs(AppUtils.UserRole.DOCTOR));
    }

    @Test
    public void receptionistIsRefusedDoctorOnlyFragment() {
        assertEquals(1, openFragmentAs(AppUtils.UserRole.RECEPTIONIST));
    }

    @Test
    public void doctorOpensDoctorOnlyFragment() {
        assertEquals(0, openFragmentAs(AppUtils.UserRole.DOCTOR));
    }
}
