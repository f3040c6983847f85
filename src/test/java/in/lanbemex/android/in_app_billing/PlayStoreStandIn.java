/*
 * Stands in for the Play Store's billing service (the bound service the served
 * com.android.billingclient:billing library talks to through the interface
 * "com.android.vending.billing.IInAppBillingService"). A plain store with nothing sold and
 * nothing owned: billing is supported, every purchase query answers an empty list (unpaid),
 * product queries answer no products, and a purchase flow is refused.
 */
package in.lanbemex.android.in_app_billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

public class PlayStoreStandIn extends Binder {
    static final String STORE_PACKAGE = "com.android.vending";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    // billing response codes the library reads from RESPONSE_CODE
    private static final int OK = 0;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    /** Makes the store's billing service resolvable and bindable for the app, as an installed store is. */
    public static void install(Application app) {
        ComponentName store = new ComponentName(STORE_PACKAGE, PlayStoreStandIn.class.getName());
        Intent bind = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = STORE_PACKAGE;
        resolved.serviceInfo.name = store.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setComponent(store), store, new PlayStoreStandIn());
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 1:    // isBillingSupported(apiVersion, package, type)
            case 10:   // isBillingSupported with extra params
                reply.writeNoException();
                reply.writeInt(OK);
                return true;
            case 4:    // getPurchases(apiVersion, package, type, continuationToken)
            case 9:    // getPurchaseHistory
            case 11:   // getPurchases with extra params
                writeBundle(reply, purchases());
                return true;
            case 2:    // getSkuDetails
            case 901:  // getSkuDetails with extra params (product details)
                Bundle details = answer(OK);
                details.putStringArrayList("DETAILS_LIST", new ArrayList<>());
                writeBundle(reply, details);
                return true;
            case 3:    // getBuyIntent
            case 8:    // getBuyIntent with extra params
                writeBundle(reply, answer(ITEM_UNAVAILABLE));
                return true;
            case 5:    // consumePurchase(apiVersion, package, purchaseToken)
                reply.writeNoException();
                reply.writeInt(ITEM_NOT_OWNED);
                return true;
            case 12:   // consumePurchase with extra params
            case 902:  // acknowledgePurchase
                writeBundle(reply, answer(ITEM_NOT_OWNED));
                return true;
            default:
                return false;
        }
    }

    /** Nothing owned: the three parallel lists, empty, and no continuation token. */
    private static Bundle purchases() {
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return bundle;
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    private static void writeBundle(Parcel reply, Bundle bundle) {
        reply.writeNoException();
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
    }
}
