/*
 * Shows a screen of related products: a fixed card for the running app that opens the in-app
 * billing activity, and up to three cards filled from a JSON document. loadProductsJson reads a
 * cached copy of that document and then fetches a fresh one with OkHttp. A fresh body that parses
 * as a JSON object overwrites the cache and is rendered; failures fall back to the cache, or hide
 * the container when no cache exists. Each card's button opens a ProductDetailsSheet, which can
 * post a sign-up form. Network callbacks switch to the UI thread through the host activity and
 * drop their result when the fragment has no host.
 */
package app.clinic;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Callback;
import okhttp3.Response;

import androidx.core.text.HtmlCompat;

import app.clinic2.FileManager;

import app.clinic3.Doctor;

import in.lanbemex.android.R;
import in.lanbemex.android.helper.LanbeMexException;
import in.lanbemex.android.in_app_billing.InAppBillingActivity2;

import app.data.RealmController;
import app.clinic2.ReminderTemplates;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SisterProductsFragment extends Fragment {

    /**
     * Holds the three product cards. It is hidden when no data is available and made visible by
     * renderProducts.
     */
    public LinearLayout sisterProductsContainer;
    /**
     * Shown when a fetch starts and hidden either by renderProducts or together with the container
     * when there is nothing to show.
     */
    public ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sister_products, container, false);
        sisterProductsContainer = rootView.findViewById(R.id.layoutSisterProductsContainer);
        progressBar = rootView.findViewById(R.id.progressBarSisterProducts);

        TextView zipTitleText = rootView.findViewById(R.id.textLanbeMexZipTitle);
        TextView zipDetailText = rootView.findViewById(R.id.textLanbeMexZipDetails);
        Button zipButton = rootView.findViewById(R.id.buttonShowMoreLanbeMexZip);

        // Example: with app name X the title reads "X (This App)".
        zipTitleText.setText(String.format(Locale.getDefault(), "%s (This App)", getString(R.string.app_name)));
        zipDetailText.setText(R.string.text_zip_short_detail);
        zipButton.setOnClickListener(this::onUpgradeClick);

        // Called from onCreateView, so each time the view is recreated the cache is read again and
        // a new request is sent.
        loadProductsJson();
        return rootView;
    }

    private void onUpgradeClick(View view) {
        Intent intent = new Intent(getActivity(), InAppBillingActivity2.class);
        startActivity(intent);
    }

    public final void loadProductsJson() {
        // Returns early when detached, because getString and getContext below need a host.
        if (getActivity() == null) return;

        String productFileName = getString(R.string.text_products_json_file_name);
        File cachedFile = FileManager.getInstance().getFile(getContext(), productFileName);
        // Stays empty when no cache file exists or reading it fails. Later, an empty value means
        // there is nothing to fall back on.
        String cachedResult = "";
        if (cachedFile.exists()) {
            try {
                cachedResult = FileManager.getInstance().readFile(cachedFile);
            } catch (LanbeMexException e) {
                e.printStackTrace();
            }
        }

        final String cachedExploreData = cachedResult;

        // A new client is built on each call with a ten-second connect timeout; the other timeouts
        // keep OkHttp's defaults.
        OkHttpClient httpClient = new OkHttpClient()
                .newBuilder().connectTimeout(10, TimeUnit.SECONDS)
                .build();

        // The base address is decoded from its base64 form at runtime, and the document path is
        // appended to it.
        String requestURL = AppUtils.base64Decode(ReminderTemplates.encodedServerUrl()) + "json/prod-info.json";

        Request apiRequest = new Request.Builder()
                .url(requestURL)
                .get()
                .build();

        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);

        // enqueue runs the request on OkHttp's background threads, so both callbacks must switch
        // to the UI thread before touching any view.
        httpClient.newCall(apiRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // A detached fragment has no activity to post to, so the result is dropped.
                if (getActivity() == null) return;

                getActivity().runOnUiThread(() -> {

                    // Same branching as showCachedOrHide: with no cache the container is hidden,
                    // otherwise the cached JSON is rendered.
                    if (cachedExploreData.isEmpty()) {
                        // Hide progress bar
                        progressBar.setVisibility(View.GONE);
                        sisterProductsContainer.setVisibility(View.GONE);
                    } else {
                        renderProducts(cachedExploreData);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {

                // The body is read and the response closed on the callback thread; a null string
                // means no usable fresh data.
                String bodyString = null;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        bodyString = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closed in finally so the response is released whether reading succeeded,
                    // threw, or was skipped for a non-success reply.
                    response.close();
                }
                final String explJsonString = bodyString;

                if (getActivity() == null) return;

                getActivity().runOnUiThread(() -> {

                    // Non-success responses, responses without a body and unreadable bodies fall
                    // back to the cached copy.
                    if (explJsonString == null) {
                        showCachedOrHide(cachedExploreData);
                        return;
                    }

                    // The cache file is resolved through the progress bar's context, since the
                    // callback may run after the earlier context lookup.
                    File explFile = FileManager.getInstance().getFile(progressBar.getContext(),
                            getString(R.string.text_products_json_file_name));

                    // Check JSON for validity
                    try {
                        // Parsed only to validate; if this throws, nothing is cached and the
                        // cached copy is shown instead, so a bad payload never overwrites a good
                        // cache.
                        new JSONObject(explJsonString);

                        try {
                            // A failed write is only logged, and the fresh data is still rendered.
                            FileManager.getInstance().writeFile(explFile, explJsonString);
                        } catch (LanbeMexException e) {
                            e.printStackTrace();
                        }

                        renderProducts(explJsonString);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showCachedOrHide(cachedExploreData);
                    }
                });

            }
        });

    }

    /**
     * With an empty cache, hides both the spinner and the container. Otherwise it renders the
     * cached text, which parses it again.
     */
    private void showCachedOrHide(String cachedData) {
        if (cachedData.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            sisterProductsContainer.setVisibility(View.GONE);
        } else {
            renderProducts(cachedData);
        }
    }

    /**
     * Parses with Gson and requires a JSON object at the top level. The keys P1, P2 and P3 are
     * each optional, and a missing key leaves that card's views and button as the layout defines
     * them. A present key must hold name, shortDescription, longDescription and infoURL as
     * strings.
     */
    public final void renderProducts(String productJsonString) {

        // Parse product JSON
        JsonObject productInfo = JsonParser.parseString(productJsonString).getAsJsonObject();

        // Hide progress bar
        progressBar.setVisibility(View.GONE);
        sisterProductsContainer.setVisibility(View.VISIBLE);

        // Desktop product
        TextView pdTitleText = sisterProductsContainer.findViewById(R.id.textLanbeMexDesktopTitle);
        TextView pdDetailText = sisterProductsContainer.findViewById(R.id.textLanbeMexDesktopDetails);
        Button pdDetailButton = sisterProductsContainer.findViewById(R.id.buttonShowMoreLanbeMexDesktop);
        String p1prodInfoUrl;

        // Current doctor settings
        Doctor doctor = RealmController.getInstance().getDoctor();

        if (productInfo.has("P1")) {
            JsonObject productInfoP1 = productInfo.get("P1").getAsJsonObject();

            String p1name = productInfoP1.get("name").getAsString();
            String p1ShortDescription = productInfoP1.get("shortDescription").getAsString();
            String p1LongDescription = productInfoP1.get("longDescription").getAsString();
            // Chooses the separator. An infoURL that already contains a query gets "&u_email="
            // plus the encoded address; otherwise it gets "?u_email=". For example, "page?a=1"
            // becomes "page?a=1&u_email=…" and "page" becomes "page?u_email=…".
            if (productInfoP1.get("infoURL").getAsString().contains("?")) {
                p1prodInfoUrl = String.format(Locale.getDefault(), "%s&u_email=%s", productInfoP1.get("infoURL").getAsString(), Uri.encode(doctor.getEmailAddress()));
            } else {
                p1prodInfoUrl = String.format(Locale.getDefault(), "%s?u_email=%s", productInfoP1.get("infoURL").getAsString(), Uri.encode(doctor.getEmailAddress()));
            }

            pdTitleText.setText(p1name);
            pdDetailText.setText(p1ShortDescription);
            // Copied to an effectively final local so the click lambda can capture it.
            String finalP1prodInfoUrl = p1prodInfoUrl;
            pdDetailButton.setOnClickListener(v -> this.showProDetails(p1name, p1LongDescription, finalP1prodInfoUrl, v));
        }

        // Reception product
        TextView prTitleText = sisterProductsContainer.findViewById(R.id.textLanbeMexDesktopReceptionTitle);
        TextView prDetailText = sisterProductsContainer.findViewById(R.id.textLanbeMexDesktopReceptionDetail);
        Button prDetailButton = sisterProductsContainer.findViewById(R.id.buttonShowMoreLanbeMexDesktopReception);
        String p2prodInfoUrl;
        // Same steps as P1, using the reception card views and showImpactDetails.
        if (productInfo.has("P2")) {
            JsonObject productInfoP1 = productInfo.get("P2").getAsJsonObject();

            String name = productInfoP1.get("name").getAsString();
            String shortDescription = productInfoP1.get("shortDescription").getAsString();
            String longDescription = productInfoP1.get("longDescription").getAsString();
            if (productInfoP1.get("infoURL").getAsString().contains("?")) {
                p2prodInfoUrl = String.format(Locale.getDefault(), "%s&u_email=%s", productInfoP1.get("infoURL").getAsString(), Uri.encode(doctor.getEmailAddress()));
            } else {
                p2prodInfoUrl = String.format(Locale.getDefault(), "%s?u_email=%s", productInfoP1.get("infoURL").getAsString(), Uri.encode(doctor.getEmailAddress()));
            }

            prTitleText.setText(name);
            prDetailText.setText(shortDescription);
            String finalP2prodInfoUrl = p2prodInfoUrl;
            prDetailButton.setOnClickListener(v -> this.showImpactDetails(name, longDescription, finalP2prodInfoUrl, v));
        }

        // IPD product
        TextView piTitleText = sisterProductsContainer.findViewById(R.id.textLanbeMexDesktopIPDTitle);
        TextView piDetailText = sisterProductsContainer.findViewById(R.id.textLanbeMexDesktopIPDDetail);
        Button piDetailButton = sisterProductsContainer.findViewById(R.id.buttonShowMoreLanbeMexDesktopIPD);
        String p3prodInfoUrl;
        // Same steps again for the third card, which opens through showIpdDetails.
        if (productInfo.has("P3")) {
            JsonObject productInfoP1 = productInfo.get("P3").getAsJsonObject();

            String name = productInfoP1.get("name").getAsString();
            String shortDescription = productInfoP1.get("shortDescription").getAsString();
            String longDescription = productInfoP1.get("longDescription").getAsString();
            if (productInfoP1.get("infoURL").getAsString().contains("?")) {
                p3prodInfoUrl = String.format(Locale.getDefault(), "%s&u_email=%s", productInfoP1.get("infoURL").getAsString(), Uri.encode(doctor.getEmailAddress()));
            } else {
                p3prodInfoUrl = String.format(Locale.getDefault(), "%s?u_email=%s", productInfoP1.get("infoURL").getAsString(), Uri.encode(doctor.getEmailAddress()));
            }

            piTitleText.setText(name);
            piDetailText.setText(shortDescription);
            String finalP3prodInfoUrl = p3prodInfoUrl;
            piDetailButton.setOnClickListener(v -> this.showIpdDetails(name, longDescription, finalP3prodInfoUrl, v));
        }

    }

    /**
     * Prepends the product name as an h3 heading and a line break to the HTML details. It then
     * passes the logo, the HTML, the URL and the product code PRO to a new sheet through its
     * arguments, and shows the sheet with the product name as its fragment tag.
     */
    private void showProDetails(String prodName, String detailHtml, String url, View view) {

        String fullHtml = "<h3>" + prodName + "</h3>" +
                "<br>" +
                detailHtml;

        ProductDetailsSheet bottomSheet = ProductDetailsSheet.newInstance();

        // Now create a bundle that will be used to pass data to the BottomSheet instance
        Bundle args = new Bundle();
        args.putInt("imageProductLogo", R.drawable.ic_lanbemex_desktop);
        args.putString("textProductDetails", fullHtml);
        args.putString("textProductURL", url);
        args.putString("textProductType", "PRO");

        bottomSheet.setArguments(args);

        // Show the bottom sheet tagged with the product name
        bottomSheet.show(getActivity().getSupportFragmentManager(), prodName);
    }

    /**
     * Same as showProDetails except for the reception logo and the product code IMPACT.
     */
    private void showImpactDetails(String prodName, String detailHtml, String url, View view) {

        String fullHtml = "<h3>" + prodName + "</h3>" +
                "<br>" +
                detailHtml;

        ProductDetailsSheet bottomSheet = ProductDetailsSheet.newInstance();

        // Now create a bundle that will be used to pass data to the BottomSheet instance
        Bundle args = new Bundle();
        args.putInt("imageProductLogo", R.drawable.ic_lanbemex_reception);
        args.putString("textProductDetails", fullHtml);
        args.putString("textProductURL", url);
        args.putString("textProductType", "IMPACT");

        bottomSheet.setArguments(args);

        // Show the bottom sheet tagged with the product name
        bottomSheet.show(getActivity().getSupportFragmentManager(), prodName);
    }

    /**
     * Same as showProDetails again, with its own logo and the product code IPD.
     */
    private void showIpdDetails(String prodName, String detailHtml, String url, View view) {

        String fullHtml = "<h3>" + prodName + "</h3>" +
                "<br>" +
                detailHtml;

        ProductDetailsSheet bottomSheet = ProductDetailsSheet.newInstance();

        // Now create a bundle that will be used to pass data to the BottomSheet instance
        Bundle args = new Bundle();
        args.putInt("imageProductLogo", R.drawable.ic_lanbemex_beds);
        args.putString("textProductDetails", fullHtml);
        args.putString("textProductURL", url);
        args.putString("textProductType", "IPD");

        bottomSheet.setArguments(args);

        // Show the bottom sheet tagged with the product name
        bottomSheet.show(getActivity().getSupportFragmentManager(), prodName);
    }

    /**
     * Bottom sheet that renders one product from its arguments and expects the four keys set by
     * the show methods above. Missing values fall back to a default logo, empty HTML, a hidden
     * link button and a hidden sign-up row.
     */
    public static class ProductDetailsSheet extends BottomSheetDialogFragment {

        public static ProductDetailsSheet newInstance() {
            return new ProductDetailsSheet();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The style is set in onCreate, before the dialog is built, so the transparent
            // bottom-sheet theme applies to it.
            setStyle(STYLE_NORMAL, R.style.TransparentBottomSheetDialogTheme);
        }

        @Override
        public void dismiss() {
            // Dismisses while allowing state loss, so a call after the host has saved its state
            // does not throw.
            dismissAllowingStateLoss();
        }

        @Override
        // The onCreateView callback lets you inflate your bottom sheet layout from XML and tag elements can be retrieved like any other layout by specifying its id.
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_sister_product_bottomsheet, container, false);

            ImageView logoView = view.findViewById(R.id.imageSisterProductLogo);
            TextView detailsView = view.findViewById(R.id.textSisterProductDetail);
            Button moreButton = view.findViewById(R.id.buttonSisterProductShowMore);
            LinearLayout signUpLayout = view.findViewById(R.id.layoutProductSignUp);
            Button signUpButton = signUpLayout.findViewById(R.id.buttonSisterProductSignUp);

            // Without arguments the sheet dismisses itself and returns the bare layout.
            if (getArguments() == null) {
                this.dismiss();
                return view;
            }

            int imageId = getArguments().getInt("imageProductLogo", R.drawable.welcome001);
            String detailHtml = getArguments().getString("textProductDetails", "");
            String moreURL = getArguments().getString("textProductURL", "");
            String opCode = getArguments().getString("textProductType", "");

            logoView.setImageResource(imageId);
            detailsView.setText(HtmlCompat.fromHtml(detailHtml, 63));
            detailsView.setMovementMethod(LinkMovementMethod.getInstance());

            // An empty URL hides the link button. The listener is still attached, but it cannot be
            // reached while the button is hidden.
            if (moreURL.isEmpty()) {
                moreButton.setVisibility(View.GONE);
            }
            moreButton.setOnClickListener(v -> this.openProductUrl(moreURL, v));

            // The sign-up row stays visible only when a product code exists and the user is not
            // subscribed.
            if (opCode.isEmpty() || SubscriptionManager.getInstance().isSubscribed()) {
                signUpLayout.setVisibility(View.GONE);
            }
            signUpButton.setOnClickListener(v -> this.requestSignUp(opCode, signUpButton, v));

            // Expands the sheet once the dialog is shown, so the full details are visible without
            // dragging.
            getDialog().setOnShowListener(dialog1 -> {
                ProductDetailsSheet.expandBottomSheet(dialog1);
            });

            return view;
        }

        @Override
        public void onStart() {
            super.onStart();

            // Adjust width of the BottomSheetdialogFragment here
            if (getDialog() != null) {
                // A positive dimension fixes the sheet's width, and zero or less falls back to
                // full width. The height always matches the parent.
                int bottomShitWidth = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
                getDialog().getWindow().
                        setLayout(bottomShitWidth > 0 ? bottomShitWidth : WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT);
            }
        }

        /**
         * Looks up the Material sheet container by the library's own id and returns quietly if it
         * is absent.
         */
        public static void expandBottomSheet(DialogInterface dialog) {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet == null) {
                return;
            }
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        /**
         * Opens the URL in whatever app handles ACTION_VIEW for it.
         */
        private void openProductUrl(String url, View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        /**
         * Builds a URL-encoded form from the doctor record and posts it. The button is hidden
         * while the request runs and shown again on each completion path that still has a host.
         */
        private void requestSignUp(String opCode, Button signUpButton, View view) {

            // Get the doctor record
            Doctor doctor = RealmController.getInstance().getDoctor();

            OkHttpClient httpClient = new OkHttpClient()
                    .newBuilder()
                    .build();

            String requestURL = AppUtils.base64Decode(ReminderTemplates.encodedServerUrl()) + "webservice/signup.mg.php";

            // Each doctor field is URL-encoded, and the phone number has its plus signs removed
            // first; opCode is inserted as given. Example: the phone "+91 98" is sent as
            // "91%2098".
            String requestData = String.format(Locale.getDefault(),
                    "zipRequest=true&opCode=%s&name=%s&email=%s&phone=%s&city=%s&registrationNumber=%s",
                    opCode, Uri.encode(doctor.getTitledDisplayName()), Uri.encode(doctor.getEmailAddress()),
                    Uri.encode(doctor.getMobileNumber().replace("+", "")),
                    Uri.encode(doctor.getCity()),
                    Uri.encode(doctor.getMedicalRegistrationNumber())
            );
            RequestBody requestBody =
                    RequestBody.create(
                            MediaType.parse("application/x-www-form-urlencoded"),
                            requestData
                    );

            Request apiRequest = new Request.Builder()
                    .url(requestURL)
                    .method("POST", requestBody)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .build();

            // Hidden before sending, so the user cannot start a second request while this one is
            // pending.
            signUpButton.setVisibility(View.GONE);

            httpClient.newCall(apiRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Like the fragment above, these callbacks check for a host, so a detached
                    // sheet drops the result.
                    FragmentActivity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        signUpButton.setVisibility(View.VISIBLE);
                        Toast.makeText(activity, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // Only successful replies with a body are parsed. The status field must be
                    // present, and the message field is optional, defaulting to an empty string.
                    if (response.body() != null && response.isSuccessful()) {

                        // The body is read fully on the callback thread, before the switch to the
                        // UI thread.
                        String responseJSONString = response.body().string();

                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(() -> {

                            signUpButton.setVisibility(View.VISIBLE);

                            JsonObject resultJson = JsonParser.parseString(responseJSONString).getAsJsonObject();

                            String statusCode = (resultJson.get("status").getAsString());
                            String message;
                            if (resultJson.has("message")) {
                                message = resultJson.get("message").getAsString();
                            } else {
                                message = "";
                            }

                            // The server's message is shown as HTML in a dialog with a single
                            // close button.
                            AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                                    .setTitle(R.string.app_name)
                                    .setPositiveButton(R.string.action_close, null)
                                    .create();
                            dialog.setMessage(HtmlCompat.fromHtml(message, 63));

                            dialog.show();
                        });

                    } else {

                        // This response is closed here before a connection error is reported, the
                        // same way a network failure is reported.
                        response.close();
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(() -> {

                            signUpButton.setVisibility(View.VISIBLE);

                            // Show error message
                            Toast.makeText(activity, R.string.msg_connection_error, Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });

        }
    }
}
