package app.base;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.SubscriptionManager;

/**
 * Base of the fragments that a receptionist may be kept out of, or that change once the premium
 * plan is active. Once the view exists (onViewCreated), and again when a subclass asks after the
 * billing screen returns (request code 103), the base calls onAccessDenied for a receptionist
 * (AppUtils.isReceptionist) and onPremiumActivated while the premium plan is active
 * (SubscriptionManager.isPremium). A fragment that overrides neither hook is open to everyone.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkAccess();
        checkPremiumStatus();
    }

    public void checkAccess() {
        if (AppUtils.isReceptionist()) {
            onAccessDenied();
        }
    }

    public void checkPremiumStatus() {
        if (SubscriptionManager.getInstance().isPremium()) {
            onPremiumActivated();
        }
    }

    /** Receptionist on a doctor-only fragment. */
    public void onAccessDenied() {
    }

    /** The premium plan is active. */
    public void onPremiumActivated() {
    }
}
