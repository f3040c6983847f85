/*
 * Answers two read-only queries through a URI matcher: a lookup of a patient by mobile number and
 * a test trigger for SMS reminders. onCreate makes sure the application context is set and that
 * Realm can be initialised and opened. The lookup opens the default Realm for each call, builds
 * one JSON summary row and closes Realm again. The test case inserts into another provider and
 * reports whether that insert returned a URI. Update, insert, delete and getType change nothing
 * and return 0 or null.
 */
package in.lanbemex.android.sync_adapter.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.gson.JsonObject;

import app.clinic3.Diagnosis;
import app.clinic3.Patient;
import app.clinic3.Visit;

import app.util.AppUtils;

import in.lanbemex.android.LanbeMexApplication;
import in.lanbemex.android.R;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;
import java.util.Locale;

/**
 * Read-only content provider that looks up a patient by mobile number and
 * offers a test endpoint for SMS reminders.
 */
public class StubProvider extends ContentProvider {

  /**
   * Codes 101 and 102 are the values the switch in query branches on, and a URI matching neither
   * gets NO_MATCH and falls to the default branch.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    /*
     * Sets the integer for URI match pattern
     */
    uriMatcher.addURI("in.lanbemex.android.provider",
      "patients/search/mobile/#",
      101);

    uriMatcher.addURI("in.lanbemex.android.provider",
      "test/sms_reminder",
      102);
  }

  /**
   * Returns false when there is no context or Realm fails to initialise or open, and opening then
   * closing the default instance checks that Realm works when the provider starts.
   */
  @Override public boolean onCreate() {
    if (getContext() == null) {
      return false;
    }
    // The context is only filled in when it is still unset, so one set elsewhere is kept, and the
    // same guard is repeated in query.
    if (LanbeMexApplication.getAppContext() == null) {
      LanbeMexApplication.setAppContext(getContext().getApplicationContext());
    }
    try {
      Realm.init(getContext());
      Realm realm = Realm.getDefaultInstance();
      new StringBuilder().append("onCreate: realm: ").append(realm.getPath());
      realm.close();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {

    new StringBuilder().append("query: called: ").append(uri.toString());

    /*
     * Choose the proper action based on the incoming URI match pattern
     */
    switch (uriMatcher.match(uri)) {

      // patient search by mobile number
      case 101:

        if (getContext() != null) {
          if (LanbeMexApplication.getAppContext() == null) {
            LanbeMexApplication.setAppContext(getContext().getApplicationContext());
          }

          AppUtils.recordCallerIdUsedOn(getContext());
        }

        MatrixCursor searchedPatientCursor = new MatrixCursor(new String[]{"dataJson"});
        String mobileNumber = uri.getPathSegments().get(3);

        if (mobileNumber == null) {
          return null;
        }
        if (!mobileNumber.isEmpty()) {
          Realm realm = Realm.getDefaultInstance();
          // contains matches a substring, so a partial number can match, and findFirst returns
          // only the first matching patient.
          Patient searchedPatient = realm.where(Patient.class)
            .contains("mobileNumber", mobileNumber)
            .findFirst();
          if (searchedPatient != null) {
            new StringBuilder().append("query: searchedPatient: ").append(searchedPatient.getPatientName());
            JsonObject contactJson = new JsonObject();
            contactJson.addProperty("id", searchedPatient.getUpdatedAtValue());
            contactJson.addProperty("name", searchedPatient.getPatientName());

            // recentVisitDate comes from the first visit in stored list order, while recentVisit
            // below comes from a list sorted by date.
            if (searchedPatient.getPrescriptionList() != null && searchedPatient.getPrescriptionList().size() > 0) {
              contactJson.addProperty("recentVisitDate", searchedPatient.getPrescriptionList().first()
                .getVisitDate());
              // Keeps only visits that have at least one diagnosis and puts the newest first,
              // ordering by visitDate and then by visitTime.
              RealmResults<Visit> visitListRealmResults = searchedPatient.getPrescriptionList().where()
                .isNotEmpty("diagnosisRealmList")
                .sort(new String[]{"visitDate", "visitTime"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING})
                .findAll();
              Visit recentVisit = null;
              if (!visitListRealmResults.isEmpty()) {
                recentVisit = visitListRealmResults.first();
              }

              Diagnosis recentDiagnosis;
              if (recentVisit != null) {
                int visitDate = recentVisit.getVisitDate();
                int todayDate = AppUtils.dateToInt(new Date());
                String visitDateText;
                // A visit dated today gets the today label and one whose integer date is exactly
                // one below today's gets the yesterday label. Any other visit is formatted with
                // AppUtils.formatIntDate.
                if (todayDate == visitDate) {
                  visitDateText = getContext().getString(R.string.label_today);
                } else if (todayDate - visitDate == 1) {
                  visitDateText = getContext().getString(R.string.label_yesterday);
                } else {
                  visitDateText = AppUtils.formatIntDate((visitDate));
                }
                recentDiagnosis = recentVisit.getDiagnoses().first();
                String diseaseText = String.format(Locale.getDefault(), getContext().getString(R.string.text_diagnosis_recorded_on),
                  recentDiagnosis.getDiagnosisName(), visitDateText);
                contactJson.addProperty("recentDiagnosis", diseaseText);
              }
            }
            searchedPatientCursor.addRow(new String[]{contactJson.toString()});
          }
          // Realm is closed only after every field has been copied into the JSON, and an empty
          // cursor is returned when nothing matched.
          realm.close();
        }
        return searchedPatientCursor;

      // SMS reminder test
      case 102:
        if (getContext() == null) {
          return null;
        }
        // The insert is marked as a test, and a non-null result URI is reported as a single-row
        // cursor with working set to true.
        ContentValues newValue = new ContentValues();
        newValue.put("test", true);
        Uri broadcastUri = Uri.parse("content://in.lanbemex.extension.provider/send_sms_reminders");
        Uri broadcastUriResult = getContext().getContentResolver().insert(broadcastUri, newValue);
        if (broadcastUriResult != null) {
          MatrixCursor broadcastTestCursor = new MatrixCursor(new String[]{"working"});
          broadcastTestCursor.addRow(new String[]{"true"});
          return broadcastTestCursor;
        } else {
          return null;
        }
      /*
       * If the URI pattern does not match any supported patterns
       * return null
       */
      default:
        return null;
    }
  }

  /**
   * Writes are not supported: update and delete report 0 rows and insert returns no URI.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

}
