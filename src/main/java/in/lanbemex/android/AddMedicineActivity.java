/*
 * Lets a user create, edit or copy a medicine record stored in Realm. onCreate builds the views
 * and prefills the fields from an existing Medicine when its id arrives in the intent. It also
 * loads composition and company names as autocomplete suggestions. Form and therapy area are
 * picked in single-choice dialogs that store indices into lazily loaded lists, and saveMedicine
 * later reads those same lists by index inside one Realm transaction. A premium web lookup can
 * copy a generic's composition and manufacturer into the form, and a successful save returns the
 * medicine's name and local id as the activity result.
 */
package in.lanbemex.android;

import app.base.BaseActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.clinic3.Item;
import app.clinic3.Medicine;
import app.clinic3.NameRecord;
import app.clinic3.NamedEntry;
import app.clinic3.PharmaCompany;
import app.data.RealmController;
import app.clinic2.ReminderTemplates;
import app.util.AppUtils;
import app.util.SubscriptionManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.FormBody;

import in.lanbemex.android.in_app_billing.InAppBillingActivity2;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Screen state is kept in public fields shared by the dialogs, the network callback and
 * saveMedicine. The selected indices are only meaningful together with the list they index, so a
 * list must be loaded before its index is set or read.
 */
public class AddMedicineActivity extends BaseActivity {
    public EditText medicineNameView;
    public AutoCompleteTextView compositionView, companyNameView, medicineNoteView;
    public TextView medicineFormView, therapyAreaView, searchGenericView;
    public SwitchCompat hideMedicineSwitch;
    public ProgressBar progressBar;
    /**
     * Loaded on first need by showMedicineFormDialog or getMedicineFormIndex, and then reused so
     * that selectedFormIndex keeps pointing at the same entry.
     */
    public RealmList<NamedEntry> medicineForms = null;
    public RealmList<Item> therapyAreas = null;
    /**
     * -1 means nothing chosen; the form dialogs pass it as the checked item, which leaves every
     * row unchecked.
     */
    public int selectedFormIndex = -1, selectedTherapyAreaIndex = -1;
    /**
     * Zero-based position in the last generic lookup result; the matching JSON key is this value
     * plus one.
     */
    public int selectedGenericIndex = -1;
    /**
     * Holds the last lookup response so the confirm dialog can read the chosen entry after the
     * list dialog closes.
     */
    public JsonObject genericsJson = null;
    public Realm realm;
    /**
     * Non-null only when editing (UPDATE_MEDICINE); saveMedicine uses this to choose between
     * creating a record and updating this one.
     */
    public Medicine medicine = null;
    /**
     * Kept only to build the composition suggestions in onCreate; saveMedicine looks molecules up
     * again by name.
     */
    public RealmList<NameRecord> compositions = null;
    public RealmList<PharmaCompany> companies = null;

    /**
     * Shows a modal, non-cancelable notice after the base class handles the denial; its only
     * button closes the activity, so the user cannot stay on the form.
     */
    @Override
    public void onAccessDenied() {
        super.onAccessDenied();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle).setCancelable(false);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.error_access_denied_receptionist).setPositiveButton(R.string.action_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Prefill works in three ways. A plain medicineName extra fills only the name. With
     * medicineRealmId and the UPDATE_MEDICINE task the stored record is edited in place, and its
     * name is locked. With any other task, such as DUPLICATE_MEDICINE, the old record's values are
     * copied, but medicine stays null, so saving creates a new record.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_medicine);
        initViews();
        getSupportActionBar().setTitle(R.string.title_add_medicine);
        Bundle extras = getIntent().getExtras();
        // A medicineName extra takes precedence, and any medicineRealmId in the same intent is
        // then ignored.
        if (getIntent().hasExtra("medicineName"))
            medicineNameView.setText(extras.getCharSequence("medicineName"));
        else if (getIntent().hasExtra("medicineRealmId")) {
            MedicineTask task = null;
            Medicine oldMedicine = null;
            // oldMedicine is loaded only inside this branch, so the prefill below depends on a
            // medicineTask extra being present.
            if (getIntent().hasExtra("medicineTask")) {
                task = (MedicineTask) getIntent().getSerializableExtra("medicineTask");
                oldMedicine = RealmController.getInstance().getMedicineById(extras.getLong("medicineRealmId"));
                if (task.name().equals(MedicineTask.UPDATE_MEDICINE.name())) {
                    medicine = oldMedicine;
                    // The hide switch is shown only when editing; initViews hides it for new and
                    // copied medicines.
                    hideMedicineSwitch.setChecked(medicine.isHidden());
                    // The name cannot be changed while editing, but saveMedicine still writes the
                    // displayed name back and checks it for duplicates.
                    medicineNameView.setEnabled(false);
                    hideMedicineSwitch.setVisibility(View.VISIBLE);
                    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    getSupportActionBar().setTitle(R.string.lablel_update_medicine);
                }
            }
            medicineNameView.setText(oldMedicine.getMedicineName());
            if (oldMedicine.getComposition() != null) {
                compositionView.setText(oldMedicine.getComposition().getName());
            }
            if (oldMedicine.getPharmaCompany() != null) {
                companyNameView.setText(oldMedicine.getPharmaCompany().getName());
            }
            if (oldMedicine.getNote() != null)
                medicineNoteView.setText(oldMedicine.getNote());
            if (oldMedicine.getForm() != null) {
                medicineFormView.setText(oldMedicine.getForm().getLabel());
                // Sets the index as well as the label, so the required form check in
                // onOptionsItemSelected passes without reopening the dialog. It also loads
                // medicineForms, which saveMedicine later indexes.
                selectedFormIndex = getMedicineFormIndex(oldMedicine.getForm());
            }
            if (oldMedicine.getTherapyArea() != null) {
                therapyAreaView.setText(oldMedicine.getTherapyArea().getLabel());
                // Sets the index so that saving an edit keeps the existing therapy area instead of
                // clearing it.
                selectedTherapyAreaIndex = getTherapyAreaIndex(oldMedicine.getTherapyArea());
            }
        }
        progressBar = (ProgressBar) findViewById(R.id.progressGenericMedicineSearch);
        // The activity writes through this Realm in saveMedicine; the lists read from
        // RealmController are assumed to belong to the same Realm.
        realm = RealmController.getInstance().getRealm();
        medicineFormView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMedicineFormDialog();
            }
        });
        therapyAreaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTherapyAreaDialog();
            }
        });
        searchGenericView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookupGenericNames();
            }
        });

        // Copies every molecule name into a plain array for the dropdown. With a threshold of 1,
        // suggestions appear after the first typed character. When there are no names, no adapter
        // is set and the field works as plain text.
        compositions = RealmController.getInstance().getMoleculeNames();
        if (compositions != null && compositions.size() > 0) {
            String compositionSuggestion[] = new String[compositions.size()];
            int i = 0;
            for (NameRecord moleculeName : compositions) {
                compositionSuggestion[i] = moleculeName.getName();
                i++;
            }
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, compositionSuggestion);
            compositionView.setAdapter(adapter);
            compositionView.setThreshold(1);
        }
        // Builds the same kind of one-character-threshold suggestions from the stored company
        // names.
        companies = RealmController.getInstance().getCompanyNames();
        if (companies != null && companies.size() > 0) {
            String companySuggestion[] = new String[companies.size()];
            int i = 0;
            for (PharmaCompany company : companies) {
                companySuggestion[i] = company.getName();
                i++;
            }
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, companySuggestion);
            companyNameView.setAdapter(adapter);
            companyNameView.setThreshold(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The done action requires both a name and a form. Each failed check marks its field and
     * returns true, so the event is consumed and nothing is saved. The close (home) action
     * finishes the activity without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        else if (item.getItemId() == R.id.action_done) {
            //Check Medicine's Name
            if (medicineNameView.getText().length() == 0) {
                medicineNameView.setError(getString(R.string.msg_value_required));
                medicineNameView.requestFocus();
                return true;
            }
            // A form set only through prefill counts here, because getMedicineFormIndex sets the
            // index when it finds the stored form.
            if (selectedFormIndex < 0) {
                medicineFormView.setError(getString(R.string.action_set_medicine_form));
                return true;
            }
            // saveMedicine finishes the activity itself on success; on a duplicate or an error it
            // leaves the screen open for correction.
            saveMedicine();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_white);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Signature matches DialogInterface.OnClickListener so it can be passed as a method reference;
     * the result is delivered to onActivityResult with request code 103.
     */
    private void startBillingActivity(DialogInterface dialog, int which) {
        Intent inAppBillingIntent = new Intent(this, InAppBillingActivity2.class);
        startActivityForResult(inAppBillingIntent, 103);
    }

    /**
     * Goes through three gates. Guests get a notice that closes the activity. Non-premium users
     * are offered the billing screen. Premium users get a network lookup whose callback runs off
     * the UI thread, so every view change there goes through runOnUiThread.
     */
    public final void lookupGenericNames() {
        if (SubscriptionManager.getInstance().isGuest()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle).setCancelable(false);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.text_signup_withEmail_ForFeature).setPositiveButton(R.string.action_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
            return;
        }

        // Cancel closes the dialog and takes no other action; only the positive button starts
        // billing.
        if (!SubscriptionManager.getInstance().isPremium()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_lanbemex_for_android))
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(getString(R.string.msg_purchase_feature))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.action_get_premium), this::startBillingActivity)
                    .setNegativeButton(getString(R.string.action_cancel), null).show();
        } else {
            // The progress bar stays visible until one of the callbacks below hides it.
            progressBar.setVisibility(View.VISIBLE);
            //Look up generic names matching the medicine name
            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .build();
            // The request carries the trimmed contents of the name field under the key
            // inputString; an empty name is sent as is.
            FormBody body = new FormBody.Builder()
                    .add("inputString", medicineNameView.getText().toString().trim())
                    .build();
            Request request = new Request.Builder()
                    .url(AppUtils.base64Decode(ReminderTemplates.encodedServerUrl()) + "webservice/lkupGM.zip.php")
                    .post(body)
                    .build();
            // The callback is queued asynchronously, so this method returns at once and the
            // activity fields are updated later from the callback.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failures only hide the progress bar and show a toast; genericsJson and
                    // selectedGenericIndex keep their previous values.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(AddMedicineActivity.this, getString(R.string.msg_connection_error), Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // Only a successful response with a body is parsed; otherwise nothing in
                        // this branch runs.
                        if (response.isSuccessful() && response.body() != null) {
                            String jsonString = null;
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                StrictMode.setThreadPolicy(policy);
                                jsonString = response.body().string();
                            }
                            // Replaces any earlier result, so the index stored from a previous
                            // list may point into the new one.
                            genericsJson = JsonParser.parseString(jsonString).getAsJsonObject();
                            List<String> genericNames = new ArrayList<>();
                            int i;
                            // Results are keyed "1", "2", ... in order
                            for (i = 1; genericsJson.has(String.valueOf(i)); i++) {
                                JsonObject ithGeneric = genericsJson.get(String.valueOf(i)).getAsJsonObject();
                                // Each entry becomes one multi-line list row. For example, keys
                                // "1" and "2" produce two rows and leave i at 3.
                                genericNames.add("Trade: " + ithGeneric.get("trade") + "\n" +
                                        "Composition: " + ithGeneric.get("generic") + "\n" +
                                        "Company: " + ithGeneric.get("manufacturer") + "\n\n");
                            }

                            // i still equal to 1 means key "1" was missing, so there are no
                            // results; the user gets a not-found dialog with a button that opens a
                            // help page in the browser.
                            if (i == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        new AlertDialog.Builder(AddMedicineActivity.this)
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setTitle(R.string.title_lanbemex_for_android)
                                                .setMessage(AddMedicineActivity.this.getString(R.string.text_generic_not_found))
                                                .setPositiveButton(R.string.action_why, (dialog, which) -> {
                                                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.clinicapp.example/generic-name-not-found"));
                                                    startActivity(intent1);
                                                })
                                                .setNegativeButton(R.string.action_ok, null)
                                                .create().show();
                                    }
                                });
                                return;
                            }
                            // Built before switching threads so the UI runnable captures a
                            // finished array.
                            String[] fetchedGenericNames = genericNames.toArray(new String[genericNames.size()]);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AddMedicineActivity.this, R.style.CustomDialogStyle);
                                    builder.setTitle(AddMedicineActivity.this.getString(R.string.action_select_generic));
                                    builder.setCancelable(false);
                                    // selectedGenericIndex is not reset between lookups, so the
                                    // dialog may open with the previous row checked.
                                    builder.setSingleChoiceItems(fetchedGenericNames, selectedGenericIndex, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            selectedGenericIndex = which;
                                        }
                                    });
                                    builder.setPositiveButton(AddMedicineActivity.this.getString(R.string.action_set), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Set with nothing checked, or with no stored
                                            // response, closes the dialog and changes nothing.
                                            if (selectedGenericIndex < 0)
                                                return;
                                            if (genericsJson == null)
                                                return;
                                            // A second confirmation is required before any fields
                                            // are overwritten. Only composition and company are
                                            // filled, and the trade name typed by the user is
                                            // kept.
                                            new AlertDialog.Builder(AddMedicineActivity.this)
                                                    .setTitle(AddMedicineActivity.this.getString(R.string.title_lanbemex_for_android))
                                                    .setIcon(R.mipmap.ic_launcher)
                                                    .setMessage(AddMedicineActivity.this.getString(R.string.msg_generic_trade_name_mismatch))
                                                    .setCancelable(false)
                                                    .setPositiveButton(AddMedicineActivity.this.getString(R.string.action_yes), (dialog1, which1) -> {
                                                        // Converts the zero-based row back to the one-based
                                                        // key; for example, row 0 reads key "1".
                                                        JsonObject selectedGeneric = genericsJson.get(String.valueOf(selectedGenericIndex + 1)).getAsJsonObject();
                                                        compositionView.setText(selectedGeneric.get("generic").getAsString());
                                                        companyNameView.setText(selectedGeneric.get("manufacturer").getAsString());
                                                    })
                                                    .setNegativeButton(AddMedicineActivity.this.getString(R.string.action_no), null)
                                                    .create().show();
                                        }
                                    });
                                    // Cancel only dismisses the dialog; the checked row stays in
                                    // selectedGenericIndex.
                                    builder.setNegativeButton(AddMedicineActivity.this.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Lists the labels of the stored medicine forms in Realm order. Tapping a row stores its
     * position at once, even if the dialog is then cancelled, so the label shown and
     * selectedFormIndex can differ.
     */
    public final void showMedicineFormDialog() {
        List<String> itemLabels = new ArrayList<>();
        // Loaded only once, so positions chosen here stay valid for saveMedicine.
        if (medicineForms == null)
            medicineForms = RealmController.getInstance().getMedicineForms();

        for (NamedEntry entry : medicineForms) {
            itemLabels.add(entry.getLabel());
        }
        String itemLabelArray[] = itemLabels.toArray(new String[itemLabels.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
        builder.setTitle(getString(R.string.action_set_medicine_form));
        builder.setCancelable(false);
        builder.setSingleChoiceItems(itemLabelArray, selectedFormIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedFormIndex = which;
            }
        });
        builder.setPositiveButton(getString(R.string.action_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set with nothing chosen leaves the field unchanged.
                if (selectedFormIndex < 0)
                    return;
                medicineFormView.setText(medicineForms.get(selectedFormIndex).getLabel());
                // Clears the required-form error set by onOptionsItemSelected once a valid choice
                // is shown.
                if (medicineFormView.getError() != null)
                    medicineFormView.setError(null);
            }
        });
        builder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same pattern as the form dialog, but over therapy areas and selectedTherapyAreaIndex.
     * Tapping a row stores its position right away, and Set only copies that row's label into the
     * field.
     */
    public final void showTherapyAreaDialog() {
        List<String> itemLabels = new ArrayList<>();
        if (therapyAreas == null)
            therapyAreas = RealmController.getInstance().getAreas();

        for (Item item : therapyAreas) {
            itemLabels.add(item.getLabel());
        }
        String itemLabelArray[] = itemLabels.toArray(new String[itemLabels.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogStyle);
        builder.setTitle(getString(R.string.action_set_therapy_area));
        builder.setCancelable(false);
        builder.setSingleChoiceItems(itemLabelArray, selectedTherapyAreaIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedTherapyAreaIndex = which;
            }
        });
        builder.setPositiveButton(getString(R.string.action_set), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing chosen leaves the field unchanged; the therapy area is optional, and
                // saving an edit with no choice clears it.
                if (selectedTherapyAreaIndex < 0)
                    return;

                therapyAreaView.setText(therapyAreas.get(selectedTherapyAreaIndex).getLabel());
            }
        });
        builder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Searches only when the forms have not been loaded yet
    public final int getMedicineFormIndex(NamedEntry form) {
        // Called from onCreate before any dialog, so the list is normally still null here and the
        // search runs. Matching is by id, for example a stored form with id 4 at position 2
        // returns 2. -1 means no match.
        if (medicineForms == null) {
            medicineForms = RealmController.getInstance().getMedicineForms();

            for (int i = 0; i < medicineForms.size(); i++) {
                if (medicineForms.get(i).getId() == form.getId())
                    return i;
            }
        }
        return -1;
    }

    // Searches only when the therapy areas have not been loaded yet
    public final int getTherapyAreaIndex(Item therapyArea) {
        // Loads the areas on first use and then matches by timestamp rather than by id. It returns
        // the position of the first equal timestamp, or -1 when none is equal.
        if (therapyAreas == null) {
            therapyAreas = RealmController.getInstance().getAreas();

            for (int i = 0; i < therapyAreas.size(); i++) {
                if (therapyAreas.get(i).getTimestamp() == therapyArea.getTimestamp())
                    return i;
            }
        }
        return -1;
    }

    /**
     * Must run before any prefill in onCreate, because it assigns all the view fields used there.
     * It also puts the action bar in place, which getSupportActionBar() refers to.
     */
    public final void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        medicineNameView = (EditText) findViewById(R.id.editTextMedicineName);
        // AllCaps converts typed letters to upper case as they are entered; saveMedicine also
        // upper-cases these values, so text set in code is stored in upper case too.
        medicineNameView.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        compositionView = (AutoCompleteTextView) findViewById(R.id.textViewComposition);
        compositionView.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        companyNameView = (AutoCompleteTextView) findViewById(R.id.textViewCompanyName);
        companyNameView.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        medicineNoteView = (AutoCompleteTextView) findViewById(R.id.textViewMedicineNote);
        medicineFormView = (TextView) findViewById(R.id.textViewMedicineForm);
        therapyAreaView = (TextView) findViewById(R.id.textViewTherapyArea);
        searchGenericView = (TextView) findViewById(R.id.textSearchGeneric);
        // The generic search control is shown only when the stored country, upper-cased, is INDIA.
        if (!RealmController.getInstance().getDoctor().getCountry().toUpperCase(Locale.ROOT).equals("INDIA")) {
            searchGenericView.setVisibility(View.GONE);
        }
        hideMedicineSwitch = (SwitchCompat) findViewById(R.id.switchHideMedicine);
        // Hidden by default; onCreate reveals it only for UPDATE_MEDICINE.
        hideMedicineSwitch.setVisibility(View.GONE);
    }

    /**
     * Reads the fields, rejects a name and form pair that another record already uses, and then
     * writes everything in one Realm transaction. Any exception rolls back the transaction and
     * shows a toast, leaving the activity open.
     */
    public final void saveMedicine() {
        try {
            // Name, composition and company are compared and stored trimmed and upper-cased, so
            // "para " and "PARA" are the same name. The note is kept as typed.
            String medicineName = medicineNameView.getText().toString().trim().toUpperCase();
            String composition = null, companyName = null;
            String note = null;
            // Empty fields become null, which later means no link when creating and a cleared link
            // when updating.
            if (compositionView.getText().length() > 0) {
                composition = compositionView.getText().toString().trim().toUpperCase();
            }
            if (companyNameView.getText().length() > 0) {
                companyName = companyNameView.getText().toString().trim().toUpperCase();
            }
            if (medicineNoteView.getText().length() > 0) {
                note = medicineNoteView.getText().toString();
            }
            // Uniqueness is by name plus form. A match blocks saving unless it is the record being
            // edited. For example, editing local id 5 and finding id 5 is allowed, while finding
            // id 7 is not. When creating or copying, any match blocks saving.
            Medicine query = RealmController.getInstance().getMedicineByNameAndForm(medicineName, selectedFormIndex >= 0 ? medicineForms.get(selectedFormIndex) : null);
            // Another medicine with the same name and form already exists
            if (query != null && ((medicine == null) || (medicine != null && medicine.getLocalId() != query.getLocalId()))) {
                medicineNameView.setError(getString(R.string.msg_duplicate_medicine_name));
                medicineNameView.requestFocus();
                return;
            }
            // Begun before the lookups below so that new molecules and companies are created
            // inside the same transaction as the medicine and roll back with it.
            realm.beginTransaction();

            NameRecord moleculeName = null;
            PharmaCompany pharmaCompany = null;
            // Reuses a molecule with the same upper-cased name, or creates one keyed by the next
            // id; companies are handled the same way below.
            if (composition != null) {
                moleculeName = RealmController.getInstance().getMoleculeByName(composition);
                if (moleculeName == null) {
                    moleculeName = realm.createObject(NameRecord.class, RealmController.getInstance().generateNextId(NameRecord.class));
                    moleculeName.setName(composition);
                }
            }
            if (companyName != null) {
                pharmaCompany = RealmController.getInstance().getCompanyByName(companyName);
                if (pharmaCompany == null) {
                    pharmaCompany = realm.createObject(PharmaCompany.class, RealmController.getInstance().generateNextId(PharmaCompany.class));
                    pharmaCompany.setName(companyName);
                }
            }
            // Creating sets only the values that were given. Index-based values read from the
            // lists loaded earlier, which the checks above guarantee for the form.
            if (medicine == null) {
                medicine = realm.createObject(Medicine.class, RealmController.getInstance().generateNextId(Medicine.class));
                medicine.setMedicineName(medicineName);
                if (selectedFormIndex >= 0)
                    medicine.setForm(medicineForms.get(selectedFormIndex));

                if (selectedTherapyAreaIndex >= 0)
                    medicine.setTherapyArea(therapyAreas.get(selectedTherapyAreaIndex));
                if (moleculeName != null)
                    medicine.setComposition(moleculeName);
                if (pharmaCompany != null)
                    medicine.setPharmaCompany(pharmaCompany);
                if (note != null)
                    medicine.setNote(note);
                // New records are always editable; the hidden flag follows the switch, which stays
                // unchecked unless editing.
                medicine.setReadOnly(false);
                medicine.setHidden(hideMedicineSwitch.isChecked());
            } else {
                // Updating overwrites everything: optional links and the note are set even when
                // null, so clearing a field in the form removes the stored value.
                medicine.setMedicineName(medicineName);
                if (selectedFormIndex >= 0)
                    medicine.setForm(medicineForms.get(selectedFormIndex));
                if (selectedTherapyAreaIndex >= 0)
                    medicine.setTherapyArea(therapyAreas.get(selectedTherapyAreaIndex));
                else
                    medicine.setTherapyArea(null);
                medicine.setComposition(moleculeName);
                medicine.setPharmaCompany(pharmaCompany);
                medicine.setNote(note);
                medicine.setHidden(hideMedicineSwitch.isChecked());
            }
            // Committed before the result intent is built, so the caller receives a saved record.
            realm.commitTransaction();
            Snackbar.make(medicineNameView, getString(R.string.msg_medicine_added_successfully), Snackbar.LENGTH_LONG).show();
            Intent intent = new Intent();
            // The caller gets the stored, upper-cased name and the local id, matching the extras
            // this activity accepts on entry.
            intent.putExtra("medicineName", medicine.getMedicineName());
            intent.putExtra("medicineRealmId", medicine.getLocalId());
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            // Only an open transaction is cancelled, since an exception can come from the
            // duplicate lookup before the transaction begins.
            if (realm.isInTransaction())
                realm.cancelTransaction();
            Toast.makeText(this, getString(R.string.msg_error_saving_medicine), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passed as a serializable extra. UPDATE_MEDICINE edits the loaded record; any other value
     * only prefills a new one.
     */
    public enum MedicineTask {
        UPDATE_MEDICINE, DUPLICATE_MEDICINE
    }
}
