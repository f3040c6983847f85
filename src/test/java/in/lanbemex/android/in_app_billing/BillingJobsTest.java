package in.lanbemex.android.in_app_billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.clinic.SisterProductsFragment;
import app.clinic2.ReminderTemplates;
import app.clinic3.Clinic;
import app.clinic3.Doctor;
import app.clinic3.Patient;
import app.data.RealmController;
import app.util.AppUtils;
import app.util.SubscriptionManager;
import billing.PurchaseInfo;
import in.lanbemex.android.FirebaseSubscriptionActivity;
import in.lanbemex.android.FirebaseUserActivity;
import in.lanbemex.android.InviteActivity;
import in.lanbemex.android.MainActivity;
import in.lanbemex.android.OurProductsActivity;
import in.lanbemex.android.PaymentLinkActivity;
import in.lanbemex.android.R;
import in.lanbemex.android.firebase.FirestoreManager;
import in.lanbemex.android.job_dispatcher.firebase.inAppPurchase.InAppPaymentAppEngineJobService;
import in.lanbemex.android.job_dispatcher.firebase.inAppPurchase.InAppPaymentHistoryJobService;
import in.lanbemex.android.job_dispatcher.firebase.inAppPurchase.InAppPaymentHistoryRecheckJobService;
import in.lanbemex.android.job_dispatcher.firebase.inAppPurchase.InAppPaymentRestoreJobService;
import in.lanbemex.android.rest.server.LanbeMexServerStandIn;
import lanbemex.standin.GoogleAccounts;

/**
 * The billing jobs, each started where the program starts it, on a doctor signed up
 * on this install. The store is the test host's PlayStoreStandIn: it sells nothing and reports no
 * purchase, so every plan stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BillingJobsTest {
    /**
     * signIn passes this email to GoogleAccounts.idToken, so the Firebase account shares the local
     * doctor's email.
     */
    private static final String EMAIL = "dr.asha@clinic.example";

    private Application app;
    private LanbeMexServerStandIn server;
    private Doctor doctor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new Application per test: let the controller open this test's database
        RealmController.resetInstance(true);
        server = LanbeMexServerStandIn.startFromSetting();
        // the patient quota the server sends at sign-up: 5 patients
        doctor = RealmController.getInstance().createDoctor("Asha Rao", EMAIL, "9000000001",
                "hash", AppUtils.sha256Hex("5"), "", 17L, null);
        // India is where the Unlimited Payments plan is offered; the last test switches to Kenya
        // and expects the plans screen to close.
        RealmController.getInstance().getRealm().executeTransaction(r -> doctor.setCountry("India"));
        // LIAS is DOCTOR here, and the staff-mode tests rewrite it to RECEPTIONIST and reload.
        // commit is synchronous, so loadPreferences on the next line sees the values.
        app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("L", true).putBoolean("welcomePage", false).putString("LIAS", "DOCTOR").commit();
        AppUtils.loadPreferences(app);
    }

    @After
    public void tearDown() {
        RealmController.resetInstance(true);
        // Every test starts without a Firebase user; tests that need one get it through signIn.
        FirebaseAuth.getInstance().signOut();
        server.stop();
    }

    // ---- helpers ----

    private String signIn() throws Exception {
        // Signs in with a token for EMAIL and stores the returned uid in the doctor's settings
        // under the handle asha-rao, so screens that need a Firebase id find one.
        String uid = FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(GoogleAccounts.idToken(EMAIL), null)).getResult().getUser().getUid();
        RealmController.getInstance().updateSettingsInfo(doctor, "asha-rao", uid);
        return uid;
    }

    /** Idles the main looper until the condition holds (background threads post back to it). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each advancing the paused looper 50 ms and sleeping 25 ms for
        // background threads. No assertion is made here: the final one-second idle runs whatever
        // the last step posted, and the caller checks the condition.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Runs work off the main thread, as WorkManager runs a worker. */
    private static <T> T inBackground(Callable<T> work) throws Exception {
        // Makes a new single-thread executor on every call, and get throws TimeoutException after
        // 20 s. The main looper is not idled while waiting, so the work must finish without
        // main-thread callbacks. Tasks.await refuses to run on the main thread, which is why
        // Firestore writes go through this helper.
        return Executors.newSingleThreadExecutor().submit(work).get(20, TimeUnit.SECONDS);
    }

    private static WorkerParameters params(Data input) {
        // A fresh work id, the given input, no tags, run attempt 0 and an inline executor.
        return new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
    }

    private static Purchase storePurchase(String productId) throws Exception {
        // The product id is spliced into the order id, product id and token: for product X the
        // order id is GPA.3300-X and the token is token-X. The purchase is marked state 0 and
        // acknowledged, with a fixed signature string.
        return new Purchase("{\"orderId\":\"GPA.3300-" + productId + "\",\"packageName\":\"in.lanbemex.android\","
                + "\"productId\":\"" + productId + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-" + productId + "\",\"acknowledged\":true}", "signature");
    }

    private WorkInfo.State recheckState(String tag) {
        try {
            // Only the first WorkInfo under the tag is read, and null means nothing was enqueued
            // with it. Checked exceptions from the future become an AssertionError, so the test
            // fails.
            List<WorkInfo> runs = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
            return runs.isEmpty() ? null : runs.get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String dialogMessage() {
        // Fails when no dialog has been shown. A dialog without the standard android.R.id.message
        // view would throw NullPointerException on the text read.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    // ---- one test per job ----

    @Test
    public void plansScreenFromTheDrawerShowsPlansAndTheStoresRefusal() throws Exception {
        // an offer made to every doctor, valid until today
        Map<String, Object> offer = new HashMap<>();
        offer.put("offerEmailId", "all@lanbemex.in");
        // validity is today as AppUtils.dateToInt gives it, which is why the screen shows the
        // last-day text.
        offer.put("validity", (long) AppUtils.dateToInt(new java.util.Date()));
        inBackground(() -> Tasks.await(FirebaseFirestore.getInstance().collection("doctorRewardJackpot").document("all").set(offer)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).create().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Picking the subscription status item only records the next activity start; the test
        // builds that activity from the recorded intent.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_sub_status));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppBillingActivity2.class.getName(), intent.getComponent().getClassName());
        InAppBillingActivity2 screen = Robolectric.buildActivity(InAppBillingActivity2.class, intent).setup().get();
        // Waits for the billing client to connect before reading the plan cards.
        idleUntil(() -> screen.billingManager.billingClient.isReady());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardViewSubDO).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardViewSubDPR).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardViewSubRA).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutTesterFeatures).getVisibility());
        // the offer is applied: the discounted price shows, on its last day
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonBuyForeverDiscounted).getVisibility());
        assertEquals("* " + app.getString(R.string.text_discount_last_day_buy),
                ((TextView) screen.findViewById(R.id.textForeverChargeDiscountDescription)).getText().toString());
        // The offer is removed right after it is checked, because the Firestore data persists into
        // later tests.
        inBackground(() -> Tasks.await(FirebaseFirestore.getInstance().collection("doctorRewardJackpot").document("all").delete()));

        // the lifetime pack: the store sent no product, so no purchase starts
        screen.findViewById(R.id.buttonBuyForever).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The store sent no lifetime product, so the button only shows this toast.
        assertEquals(app.getString(R.string.text_restart_app_purchase), ShadowToast.getTextOfLatestToast());
        // a subscription: the store supports subscriptions but sells none here
        screen.findViewById(R.id.buttonBuyMonthlyDOSubscription).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Subscriptions are supported but none is for sale, so the purchase attempt ends in the
        // connection error toast.
        assertEquals(app.getString(R.string.msg_connection_error), ShadowToast.getTextOfLatestToast());

        assertFalse(SubscriptionManager.getInstance().isSubscribed());
    }

    @Test
    public void purchaseHistoryUploadedAndVerificationRefused() throws Exception {
        String uid = signIn();
        Purchase purchase = storePurchase(ReminderTemplates.lookupKeyFive);
        // Both workers get the same input, built from the purchase by PurchaseInfo.
        Data input = new PurchaseInfo(purchase).toInputData();

        // Each inBackground call waits for its result, so the upload finishes before verification
        // starts.
        ListenableWorker.Result upload = inBackground(() -> new InAppPaymentHistoryJobService(app, params(input)).doWork());
        ListenableWorker.Result verify = inBackground(() -> new InAppPaymentAppEngineJobService(app, params(input)).doWork());

        assertEquals(ListenableWorker.Result.success(), upload);
        assertEquals(ListenableWorker.Result.success(), verify);
        // recorded once; the re-check was refused, so it is asked again next time
        android.content.SharedPreferences iab = app.getSharedPreferences("LanbeMexPreferencesIAB", Context.MODE_PRIVATE);
        // The keys append the order id to a prefix, as in isIABRecorded_GPA.3300- followed by the
        // product key.
        assertTrue(iab.getBoolean("isIABRecorded_" + purchase.getOrderId(), false));
        assertFalse(iab.getBoolean("checked_isIABRecorded_" + purchase.getOrderId(), false));
        // One history document for this uid means the upload was written exactly once.
        List<DocumentSnapshot> history = inBackground(() -> FirestoreManager.getInstance().fetchInAppPaymentHistory(uid).getDocuments());
        assertEquals(1, history.size());
        assertEquals(ReminderTemplates.lookupKeyFive, history.get(0).getString("sku"));
        assertFalse(SubscriptionManager.getInstance().isSubscribed());
    }

    @Test
    public void restoreTurnsOnTheLivePlansOfThePurchaseHistory() throws Exception {
        String uid = signIn();
        // the purchase history: an expired doctor-and-receptionist plan and a live receptionist add-on
        for (Object[] plan : new Object[][]{{"old", ReminderTemplates.ledgerKey, -86_400_000L},
                {"live", ReminderTemplates.lookupKeyNine, 86_400_000L}}) {
            // Each row holds a document id, a product key and an expiry offset: old expired 86 400
            // 000 ms (one day) ago, and live expires one day from now.
            Map<String, Object> entry = new HashMap<>();
            entry.put("sku", plan[1]);
            entry.put("doctorId", uid);
            entry.put("expiryTimeMillis", System.currentTimeMillis() + (long) plan[2]);
            // serverTimestamp leaves uploadedAt for the Firestore side to fill.
            entry.put("uploadedAt", com.google.firebase.firestore.FieldValue.serverTimestamp());
            inBackground(() -> Tasks.await(FirebaseFirestore.getInstance()
                    .collection("inAppPaymentHistory").document((String) plan[0]).set(entry)));
        }

        // Asks the store for purchases; the test idles the looper until the returned task
        // completes.
        Task<List<Purchase>> restore = AppUtils.restorePremiumPurchases(app, true);
        idleUntil(restore::isComplete);
        // The restore worker then reads the purchase history from Firestore.
        ListenableWorker.Result fromHistory = inBackground(() -> new InAppPaymentRestoreJobService(app, params(Data.EMPTY)).doWork());

        // The store found nothing, so any plan turned on below comes from the history alone.
        assertTrue(restore.getResult().isEmpty());
        assertEquals(ListenableWorker.Result.success(), fromHistory);
        // Only the unexpired receptionist add-on counts; the expired plan leaves isPremium false.
        assertTrue(SubscriptionManager.getInstance().hasReceptionistPlan());
        assertFalse(SubscriptionManager.getInstance().isPremium());
        // the Firestore stand-in outlives this test: the next test's doctor starts with no history
        inBackground(() -> Tasks.await(Tasks.whenAll(
                FirebaseFirestore.getInstance().collection("inAppPaymentHistory").document("old").delete(),
                FirebaseFirestore.getInstance().collection("inAppPaymentHistory").document("live").delete())));
    }

    @Test
    public void receptionistPlanRecheckIsRefusedAndNotifiesNothing() throws Exception {
        signIn();
        // staff mode on this install, and the doctor's purchase history holds no receptionist plan:
        // the staff gate closes the app and schedules the recheck
        app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().putString("LIAS", "RECEPTIONIST").commit();
        // Reloading makes AppUtils see the new role before MainActivity starts.
        AppUtils.loadPreferences(app);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        String tag = InAppPaymentHistoryRecheckJobService.class.getName();
        // The recheck is tagged with its worker class name; the test waits until WorkManager
        // reports it ENQUEUED.
        idleUntil(() -> recheckState(tag) == WorkInfo.State.ENQUEUED);
        // At least one showing dialog must carry the expired receptionist message.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && app.getString(R.string.text_receptionist_subscription_expired).contentEquals(
                ((TextView) d.findViewById(android.R.id.message)).getText())));
        assertEquals(WorkInfo.State.ENQUEUED, recheckState(tag));

        // the scheduled recheck runs; the licence server refuses it, so no "back online" notice
        ListenableWorker.Result result = inBackground(() -> new InAppPaymentHistoryRecheckJobService(app, params(Data.EMPTY)).doWork());
        assertEquals(ListenableWorker.Result.success(), result);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The refused recheck must post no notification at all.
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(SubscriptionManager.getInstance().hasReceptionistPlan());
    }

    @Test
    public void unsubscribedDoctorOverThePatientQuotaGetsFreeForeverMode() throws Exception {
        // the quota the server sent at sign-up is 5 patients (the settings hash); this doctor has 6
        RealmController.getInstance().getRealm().executeTransaction(r -> {
            // The doctor's first clinic owns all six rows.
            Clinic clinic = r.where(Clinic.class).findFirst();
            for (long id = 1; id <= 6; id++) {
                Patient p = r.createObject(Patient.class, id);
                p.setClinic(clinic);
                p.setPatientName("Patient " + id);
                // Mobile numbers run from 9811111111 to 9811111116, one per id.
                p.setMobileNumber("981111111" + id);
            }
        });

        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // the purchase restore at start asks the store, which finds no plan
        idleUntil(() -> !SubscriptionManager.getInstance().isTrial());

        // pendingCount ends at 5, the quota, while six patients exist.
        assertEquals(5, AppUtils.pendingCount);
        assertFalse(SubscriptionManager.getInstance().isSubscribed());
        assertFalse(SubscriptionManager.getInstance().isTrial());
        // The latest dialog is the free forever notice, with Learn more as the positive button and
        // Subscribe as the negative one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.text_learn_more_free_forever_mode) + " "
                + app.getString(R.string.text_learn_more_free_forever_mode_data_loss), dialogMessage());
        assertEquals(app.getString(R.string.action_learn_more), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.text_subscribe), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void unlimitedPaymentsPlanFromThePaymentLinkScreen() throws Exception {
        // a fresh install may not send payment links: the gate offers the plans instead
        PaymentLinkActivity links = Robolectric.buildActivity(PaymentLinkActivity.class, new Intent(app, PaymentLinkActivity.class)).setup().get();
        // A one-second idle lets the gate show its dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.text_not_available_in_your_package), dialogMessage());

        signIn();
        FirebaseSubscriptionActivity plans = Robolectric.buildActivity(FirebaseSubscriptionActivity.class,
                new Intent(app, FirebaseSubscriptionActivity.class)).setup().get();
        ViewPager pager = plans.findViewById(R.id.viewPagerFirebasePlan);
        // The pager fills only after the plans load; waiting for both the adapter and a page title
        // ensures page 0 is inflated.
        idleUntil(() -> pager.getAdapter() != null && pager.findViewById(R.id.textSubscriptionTitle) != null);

        // the server knows no paid plan of this doctor: page 0 is the plan it has now
        assertTrue(FirebaseSubscriptionActivity.subscribedPlans.isEmpty());
        // Page 0's button reads as the current plan.
        assertEquals(app.getString(R.string.text_current_plan), ((Button) pager.findViewById(R.id.buttonSubscriptionBuyNow)).getText().toString());
        // Moving to page 1 and idling lets the adapter create that page.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // The tag follows FragmentPagerAdapter's android:switcher:<pager id>:<position> naming,
        // which locates page 1's fragment.
        View page = plans.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPagerFirebasePlan + ":1").getView();
        assertEquals("Unlimited Payments", ((TextView) page.findViewById(R.id.textSubscriptionTitle)).getText().toString());
        Button buy = page.findViewById(R.id.buttonSubscriptionBuyNow);
        assertTrue(buy.isEnabled());

        // Buy Now asks the server for the plan's payment link, and Next opens it
        buy.performClick();
        // the progress dialog shows first, until the server answers
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !dialogMessage().isEmpty());
        // Once the server answers, the plan's message replaces the empty progress text.
        assertEquals(app.getString(R.string.text_unlimited_payments_message), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling delivers the Next click, which records the link as the next started activity.
        ShadowLooper.idleMainLooper();
        Intent link = shadowOf(plans).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith(LanbeMexServerStandIn.setting()));
    }

    @Test
    public void inviteRewardsListClaimAndShareTheDynamicLink() throws Exception {
        // a doctor with no Firebase id is sent to the multi-device setup
        InviteActivity first = Robolectric.buildActivity(InviteActivity.class, new Intent(app, InviteActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        // Without a Firebase id, the screen shows this message, and its positive button leads to
        // FirebaseUserActivity.
        assertEquals(app.getString(R.string.text_firebase_multi_device_not_enabled_doctor), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FirebaseUserActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        String uid = signIn();
        Map<String, Object> sku = new HashMap<>();
        // The INVITE_BY_PURCHASE reward SKU carries quantity 30, the number the summary must show.
        sku.put("quantity", 30L);
        inBackground(() -> com.google.android.gms.tasks.Tasks.await(FirebaseFirestore.getInstance()
                .collection("doctorRewardSKU").document("INVITE_BY_PURCHASE").set(sku)));

        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, new Intent(app, InviteActivity.class)).setup().get();
        TextView summary = invite.findViewById(R.id.textViewRewardSummaryMessage);
        // Waits until the summary has picked up the quantity from Firestore.
        idleUntil(() -> summary.getText().toString().contains("30"));
        assertTrue(summary.getText().toString().contains("30"));

        // the rewards card opens the history sheet: the doctor's earned days, then (after the store's
        // restore, which finds no purchase) the reward list
        Map<String, Object> counter = new HashMap<>();
        // The counter document under doctor/<uid>/txnCounter/reward carries 60 subscription days,
        // which the sheet shows as 60.
        counter.put("subscriptionDays", 60L);
        counter.put("totalRewards", 2L);
        Map<String, Object> reward = new HashMap<>();
        reward.put("doctorId", uid);
        reward.put("rewardSKU", "INVITE_BY_PURCHASE");
        reward.put("rewardTitle", "30 days for inviting Dr. Ravi");
        reward.put("createdOn", System.currentTimeMillis());
        // expireOn lies one day after now.
        reward.put("expireOn", System.currentTimeMillis() + 86_400_000L);
        inBackground(() -> Tasks.await(Tasks.whenAll(
                FirebaseFirestore.getInstance().collection("doctor").document(uid).collection("txnCounter").document("reward").set(counter),
                FirebaseFirestore.getInstance().collection("doctorReward").document("r1").set(reward))));
        // The card opens the sheet tagged InviteHistorySheet; the wait ends once its list has an
        // adapter.
        invite.findViewById(R.id.cardViewRewards).performClick();
        idleUntil(() -> {
            Fragment history = invite.getSupportFragmentManager().findFragmentByTag("InviteHistorySheet");
            RecyclerView list = history == null || history.getView() == null ? null : history.getView().findViewById(R.id.recyclerViewRewardHistory);
            return list != null && list.getAdapter() != null;
        });
        View sheet = invite.getSupportFragmentManager().findFragmentByTag("InviteHistorySheet").getView();
        assertEquals("60", ((TextView) sheet.findViewById(R.id.textViewRewardSummaryDays)).getText().toString());
        assertEquals(app.getString(R.string.text_days_earned), ((TextView) sheet.findViewById(R.id.textViewRewardSummaryTitle)).getText().toString());
        RecyclerView rewards = sheet.findViewById(R.id.recyclerViewRewardHistory);
        // A RecyclerView creates row views only during layout, so it is measured at 1080 px wide
        // and up to 1920 high, then laid out before its children are counted.
        rewards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rewards.layout(0, 0, 1080, 1920);
        assertEquals(1, rewards.getChildCount());
        View row = rewards.getChildAt(0);
        assertEquals("30 days for inviting Dr. Ravi", ((TextView) row.findViewById(R.id.textViewInviteTitle)).getText().toString());

        // a claim goes to the Functions stand-in: unpaid, it is refused and the plans are offered
        Button claim = row.findViewById(R.id.buttonRewardClaimNow);
        assertEquals(View.VISIBLE, claim.getVisibility());
        claim.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No active subscription found", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button leads to the plans screen.
        assertEquals(InAppBillingActivity2.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());

        invite.findViewById(R.id.buttonShareInviteLinkBottom).performClick();
        // Waits until the share click has recorded an activity start.
        idleUntil(() -> shadowOf(invite).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text holds invitedBy=uid either percent-encoded, with %3D for the equals
        // sign, or plain.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("invitedBy%3D" + uid)
                || share.getStringExtra(Intent.EXTRA_TEXT).contains("invitedBy=" + uid));
    }

    @Test
    public void ourProductsListFromTheServerAndSignUp() throws Exception {
        // The products list is served from json/prod-info.json in the server's directory; this
        // file holds one product, P1.
        File products = new File(server.dir(), "json/prod-info.json");
        products.getParentFile().mkdirs();
        Files.write(products.toPath(), ("{\"P1\":{\"name\":\"Desktop Pro\",\"shortDescription\":\"For the front desk\","
                + "\"longDescription\":\"<p>Runs on Windows</p>\",\"infoURL\":\"https://www.vendor.example/pro\"}}")
                .getBytes(StandardCharsets.UTF_8));

        OurProductsActivity screen = Robolectric.buildActivity(OurProductsActivity.class, new Intent(app, OurProductsActivity.class)).setup().get();
        // Waits until the desktop title shows the product name loaded from the server.
        idleUntil(() -> {
            TextView t = screen.findViewById(R.id.textLanbeMexDesktopTitle);
            return t != null && "Desktop Pro".contentEquals(t.getText());
        });
        assertEquals("Desktop Pro", ((TextView) screen.findViewById(R.id.textLanbeMexDesktopTitle)).getText().toString());

        screen.findViewById(R.id.buttonShowMoreLanbeMexDesktop).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The details sheet is tagged with the product's name.
        SisterProductsFragment.ProductDetailsSheet sheet = (SisterProductsFragment.ProductDetailsSheet)
                screen.getSupportFragmentManager().findFragmentByTag("Desktop Pro");
        assertNotNull(sheet);
        // not subscribed: the sign-up is offered
        assertEquals(View.VISIBLE, sheet.getView().findViewById(R.id.layoutProductSignUp).getVisibility());
    }

    // ---- rules these jobs rest on ----

    @Test
    public void invitesAreForTheDoctorOnly() throws Exception {
        signIn();
        app.getSharedPreferences("LanbeMexPreferences", Context.MODE_PRIVATE).edit().putString("LIAS", "RECEPTIONIST").commit();
        AppUtils.loadPreferences(app);

        Robolectric.buildActivity(InviteActivity.class, new Intent(app, InviteActivity.class)).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // A receptionist gets the access denied dialog instead of the invite screen.
        assertEquals(app.getString(R.string.error_access_denied_receptionist), dialogMessage());
    }

    @Test
    public void plansScreenLoadsThePlansAfterTheLoginItAskedFor() throws Exception {
        // Not signed in, the plans screen first shows a dialog whose positive button opens
        // GoogleAuthActivity.
        org.robolectric.android.controller.ActivityController<FirebaseSubscriptionActivity> plans =
                Robolectric.buildActivity(FirebaseSubscriptionActivity.class, new Intent(app, FirebaseSubscriptionActivity.class)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent login = shadowOf(plans.get()).getNextStartedActivity();
        assertEquals(in.lanbemex.android.GoogleAuthActivity.class.getName(), login.getComponent().getClassName());

        // the login screen signs the doctor in and returns
        signIn();
        // Hands RESULT_OK back as the login screen would, after signIn has made the uid available.
        shadowOf(plans.get()).receiveResult(login, android.app.Activity.RESULT_OK, null);
        idleUntil(() -> ((ViewPager) plans.get().findViewById(R.id.viewPagerFirebasePlan)).getAdapter() != null
                && plans.get().findViewById(R.id.textSubscriptionTitle) != null);
        ViewPager pager = plans.get().findViewById(R.id.viewPagerFirebasePlan);
        assertEquals(app.getString(R.string.text_current_plan), ((Button) pager.findViewById(R.id.buttonSubscriptionBuyNow)).getText().toString());
    }

    @Test
    public void unlimitedPaymentsPlanIsOfferedInIndiaOnly() throws Exception {
        signIn();
        // Any country other than India.
        RealmController.getInstance().getRealm().executeTransaction(r -> doctor.setCountry("Kenya"));

        FirebaseSubscriptionActivity plans = Robolectric.buildActivity(FirebaseSubscriptionActivity.class,
                new Intent(app, FirebaseSubscriptionActivity.class)).setup().get();

        // The screen closes instead of showing plans.
        assertTrue(plans.isFinishing());
    }
}
