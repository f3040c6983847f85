/*
 * Holds one clinic's application settings as a Realm object stored under the name
 * ApplicationSetting: clinic name, doctor, footer, print toggles, a key, a token, a cloud flag and
 * printer settings kept as JSON text. The setters ending in AndSave change a field and then call
 * stampUpdate, which marks the linked SyncMetadata with the current time, synced=true and this
 * device's id. The plain setters and the constructor don't call it. Prescription and receipt
 * printer settings are each kept as JSON holding PrescriptionPrintSettings entries, one per clinic
 * id. The getters pick the entry for a clinic id, and the save methods replace or append the entry
 * for AppUtils.customerId.
 */
package app.clinic3;

import com.google.gson.Gson;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import app.patient.PrescriptionPrintSettings;

import app.util.AppUtils;

@io.realm.annotations.RealmClass(name = "ApplicationSetting")
public class ClinicSettings extends RealmObject {
    public String clinicName;
    public ReferralContact doctor;
    public String footer;
    public boolean autoPrint;
    public boolean showPrescription;
    public boolean showReceipt;
    public boolean printPreview;
    /**
     * Written by setEncryptedPublicKey, either exactly as given or XOR-combined and
     * Base64-encoded, depending on AppUtils.keySource.
     */
    public String publicKey;
    public String userToken;
    /**
     * JSON text: a single object after the constructor and an array of per-clinic entries after a
     * save method; the getters below accept either form.
     */
    public String prescriptionPrinterSettingsJson;
    public String receiptPrinterSettingsJson;
    public boolean sendToCloud;
    public long updatedAt;
    /**
     * Persisted in the column firebaseSyncTracker; stampUpdate writes into this object, so while
     * it is null no change is stamped.
     */
    @io.realm.annotations.RealmField(name = "firebaseSyncTracker")
    public SyncMetadata userProfile;
    /**
     * Not stored by Realm, so it is false on every new instance; setting it true lets the AndSave
     * setters change fields without touching the sync metadata.
     */
    @Ignore
    public boolean suppressStamp = false;

    public ReferralContact findDoctor() {
        return getDoctor();
    }

    /**
     * Returns early when stamping is suppressed or no profile is linked; otherwise it edits the
     * linked SyncMetadata in place, which on a managed object needs an open Realm write
     * transaction.
     */
    private void stampUpdate() {
        if (suppressStamp) return;

        SyncMetadata userProfile = getCurrentUserProfile();
        if (userProfile == null) return;

        userProfile.setTimestamp(System.currentTimeMillis());
        userProfile.setSynced(true);
        userProfile.setLocalId(AppUtils.getDeviceId());
    }

    /**
     * Uses the plain setters, so construction never stamps. Both printer fields start as one
     * serialized default object rather than an array, which is why the getters have a catch
     * branch.
     */
    public ClinicSettings() {
        setAutoPrint(false);
        setShowPrescription(false);
        setShowReceipt(false);
        setPrintPreview(false);
        setUserToken("");
        setPrescriptionPrinterSettingsJson(new Gson().toJson(new PrescriptionPrintSettings()));
        setReceiptPrinterSettingsJson(new Gson().toJson(new PrescriptionPrintSettings()));
        setSendToCloud(false);
    }

    public SyncMetadata getCurrentUserProfile() {
        return getUserProfile();
    }

    public String getFooterText() {
        return getFooter();
    }

    public boolean isSendToCloudEnabled() {
        return isSendToCloud();
    }

    /**
     * Uses a one-element default array only when the stored JSON is null. Returns the first entry
     * whose clinic id equals clinicId, else entry 0: stored [{clinicId 3},{clinicId 7}] gives the
     * second entry for 7 and the first for 9. If the JSON is a single object, as right after
     * construction, array parsing throws and the catch reads it as one object.
     */
    public PrescriptionPrintSettings getPrescriptionPrinterSettings(int clinicId) {
        PrescriptionPrintSettings[] prescriptionPrintSettings;
        ArrayList<PrescriptionPrintSettings> list = new ArrayList<>();
        list.add(new PrescriptionPrintSettings());
        String json = new Gson().toJson(list);
        if (getPrescriptionPrinterSettingsJson() != null) {
            json = getPrescriptionPrinterSettingsJson();
        }
        //Attempt to use the clinic specific settings(if any)
        try {
            prescriptionPrintSettings = new Gson().fromJson(json, PrescriptionPrintSettings[].class);
            for (int i = 0; i < prescriptionPrintSettings.length; i++) {
                if (prescriptionPrintSettings[i].getClinicId() == clinicId) {
                    return prescriptionPrintSettings[i];
                }
            }
            //Fallback to using the first settings in the list
            return prescriptionPrintSettings[0];
        } catch (Exception e) {
            return new Gson().fromJson(json, PrescriptionPrintSettings.class);
        }
    }

    /**
     * Returns the whole parsed array, or null when the JSON can't be read as an array, such as the
     * single-object form the constructor writes; callers must handle null.
     */
    public PrescriptionPrintSettings[] getPrescriptionPrinterSettingsList() {
        PrescriptionPrintSettings[] prescriptionPrintSettings = null;
        ArrayList<PrescriptionPrintSettings> list = new ArrayList<>();
        list.add(new PrescriptionPrintSettings());
        String json = new Gson().toJson(list);
        if (getPrescriptionPrinterSettingsJson() != null) {
            json = getPrescriptionPrinterSettingsJson();
        }
        //Attempt to use the clinic specific settings(if any)
        try {
            prescriptionPrintSettings = new Gson().fromJson(json, PrescriptionPrintSettings[].class);
            return prescriptionPrintSettings;
        } catch (Exception e) {

        }
        return prescriptionPrintSettings;
    }

    /**
     * Same lookup as getPrescriptionPrinterSettings, applied to the receipt JSON; receipt entries
     * reuse the PrescriptionPrintSettings type.
     */
    public PrescriptionPrintSettings getReceiptPrinterSettings(int clinicId) {
        PrescriptionPrintSettings[] prescriptionPrintSettings;
        ArrayList<PrescriptionPrintSettings> list = new ArrayList<>();
        list.add(new PrescriptionPrintSettings());
        String json = new Gson().toJson(list);
        if (getReceiptPrinterSettingsJson() != null) {
            json = getReceiptPrinterSettingsJson();
        }
        //Attempt to use the clinic specific settings(if any)
        try {
            prescriptionPrintSettings = new Gson().fromJson(json, PrescriptionPrintSettings[].class);
            for (int i = 0; i < prescriptionPrintSettings.length; i++) {
                if (prescriptionPrintSettings[i].getClinicId() == clinicId) {
                    return prescriptionPrintSettings[i];
                }
            }
            //Fallback to using the first settings in the list
            return prescriptionPrintSettings[0];
        } catch (Exception e) {
            return new Gson().fromJson(json, PrescriptionPrintSettings.class);
        }
    }

    /**
     * Same as getPrescriptionPrinterSettingsList for the receipt JSON, returning null when it
     * isn't an array.
     */
    public PrescriptionPrintSettings[] getReceiptPrinterSettingsList() {
        PrescriptionPrintSettings[] prescriptionPrintSettings = null;
        ArrayList<PrescriptionPrintSettings> list = new ArrayList<>();
        list.add(new PrescriptionPrintSettings());
        String json = new Gson().toJson(list);
        if (getReceiptPrinterSettingsJson() != null) {
            json = getReceiptPrinterSettingsJson();
        }
        //Attempt to use the clinic specific settings(if any)
        try {
            prescriptionPrintSettings = new Gson().fromJson(json, PrescriptionPrintSettings[].class);
        } catch (Exception e) {

        }
        return prescriptionPrintSettings;
    }

    public String getClinicNameDisplay() {
        return getClinicName();
    }

    public boolean isPrintPreviewEnabled() {
        return isPrintPreview();
    }

    public boolean isShowPrescriptionEnabled() {
        return isShowPrescription();
    }

    public boolean isAutoPrintEnabled() {
        return isAutoPrint();
    }

    public boolean isShowReceiptEnabled() {
        return isShowReceipt();
    }

    /**
     * Like each AndSave setter, it assigns first and stamps afterwards; it doesn't open or commit
     * a Realm transaction itself.
     */
    public void setDoctorAndSave(ReferralContact doctor) {
        setDoctor(doctor);
        stampUpdate();
    }

    /**
     * With an empty AppUtils.keySource the value is stored unchanged. Otherwise a key built from
     * keySource plus a fixed suffix by AppUtils.buildKeyBytesFromInput is read as UTF-8, combined
     * with the input by AppUtils.xorStrings and Base64-encoded before storing. Both branches
     * stamp.
     */
    public void setEncryptedPublicKey(String encPubKey) {
        String base64EncKey;
        if (AppUtils.keySource.length() > 0) {
            //Encrypt the publicKey before saving
            String key = AppUtils.keySource + "com.example.clinicapp";
            byte[] keyBytes = AppUtils.buildKeyBytesFromInput(key);
            key = null;
            try {
                key = new String(keyBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String encData = AppUtils.xorStrings(encPubKey, key);
            base64EncKey = AppUtils.base64Encode(encData);
            setPublicKey(base64EncKey);
        } else {
            setPublicKey(encPubKey);
        }
        stampUpdate();
    }

    /**
     * Only links the metadata without stamping; link it before calling an AndSave setter whose
     * change should be recorded.
     */
    public void setCurrentUserProfile(SyncMetadata syncMetadata) {
        setUserProfile(syncMetadata);
    }

    public void setFooterAndSave(String footer) {
        setFooter(footer);
        stampUpdate();
    }

    /**
     * updatedAt keeps the caller's value while stampUpdate records the current time on the
     * metadata, so the two can differ.
     */
    public void setUpdatedAtAndSave(long value) {
        setUpdatedAt(value);
        stampUpdate();
    }

    public void setPrintPreviewAndSave(boolean value) {
        setPrintPreview(value);
        stampUpdate();
    }

    public void setSendToCloudAndSave(boolean value) {
        setSendToCloud(value);
        stampUpdate();
    }

    /**
     * Tags pPS with AppUtils.customerId, changing the caller's object, then rebuilds the list.
     * Matching entries are replaced in place, others keep their order, and pPS is appended only if
     * nothing matched. With customerId 7, stored [{3},{7}] becomes [{3},pPS]; with 9 it becomes
     * [{3},{7},pPS]. A null list, as after construction, yields [pPS].
     */
    public void savePrescriptionPrinterSettings(PrescriptionPrintSettings pPS) {
        PrescriptionPrintSettings psList[];
        pPS.setClinicId(AppUtils.customerId);
        ArrayList<PrescriptionPrintSettings> newList = new ArrayList<PrescriptionPrintSettings>();
        psList = getPrescriptionPrinterSettingsList();
        boolean new1 = true;
        if (psList != null) {
            for (int i = 0; i < psList.length; i++) {
                if (psList[i].getClinicId() == AppUtils.customerId) {
                    psList[i] = pPS;
                    new1 = false;
                }
                newList.add(psList[i]);
            }
        }
        if (new1) {
            newList.add(pPS);
        }
        setPrescriptionPrinterSettingsJson(new Gson().toJson(newList));
        stampUpdate();
    }

    /**
     * Same replace-or-append step as savePrescriptionPrinterSettings, applied to the receipt JSON.
     */
    public void saveReceiptPrinterSettings(PrescriptionPrintSettings pPS) {
        PrescriptionPrintSettings psList[];
        pPS.setClinicId(AppUtils.customerId);
        ArrayList<PrescriptionPrintSettings> newList = new ArrayList<PrescriptionPrintSettings>();
        psList = getReceiptPrinterSettingsList();
        boolean new1 = true;
        if (psList != null) {
            for (int i = 0; i < psList.length; i++) {
                if (psList[i].getClinicId() == AppUtils.customerId) {
                    psList[i] = pPS;
                    new1 = false;
                }
                newList.add(psList[i]);
            }
        }
        if (new1)
            newList.add(pPS);
        setReceiptPrinterSettingsJson(new Gson().toJson(newList));
        stampUpdate();
    }

    public void setShowPrescriptionAndSave(boolean show) {
        setShowPrescription(show);
        stampUpdate();
    }

    public void setAutoPrintAndSave(boolean auto) {
        setAutoPrint(auto);
        stampUpdate();
    }

    public void setShowReceiptAndSave(boolean show) {
        setShowReceipt(show);
        stampUpdate();
    }

    public void setClinicNameAndSave(String clinic) {
        setClinicName(clinic);
        stampUpdate();
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * The plain setters from here on only assign a field and never stamp sync metadata.
     */
    public void setAutoPrint(boolean auto) {
        this.autoPrint = auto;
    }

    public void setPrescriptionPrinterSettingsJson(String json) {
        prescriptionPrinterSettingsJson = json;
    }

    public void setSendToCloud(boolean sendToCloud) {
        this.sendToCloud = sendToCloud;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setUpdatedAt(long at) {
        this.updatedAt = at;
    }

    public String getClinicName() {
        return clinicName;
    }

    public void setUserToken(String token) {
        this.userToken = token;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public ReferralContact getDoctor() {
        return doctor;
    }

    public String getFooter() {
        return footer;
    }

    public void setShowReceipt(boolean show) {
        this.showReceipt = show;
    }

    public void setShowPrescription(boolean show) {
        this.showPrescription = show;
    }

    public boolean isSendToCloud() {
        return sendToCloud;
    }

    public boolean isAutoPrint() {
        return autoPrint;
    }

    public void setReceiptPrinterSettingsJson(String json) {
        this.receiptPrinterSettingsJson = json;
    }

    public boolean isShowPrescription() {
        return showPrescription;
    }

    public void setUserProfile(SyncMetadata userProfile) {
        this.userProfile = userProfile;
    }

    public SyncMetadata getUserProfile() {
        return userProfile;
    }

    public String getReceiptPrinterSettingsJson() {
        return receiptPrinterSettingsJson;
    }

    public String getPrescriptionPrinterSettingsJson() {
        return prescriptionPrinterSettingsJson;
    }

    public void setPrintPreview(boolean preview) {
        this.printPreview = preview;
    }

    public void setPublicKey(String key) {
        this.publicKey = key;
    }

    public boolean isShowReceipt() {
        return showReceipt;
    }

    public boolean isPrintPreview() {
        return printPreview;
    }

    public void setClinicName(String clinicName) {
        this.clinicName = clinicName;
    }

    public void setDoctor(ReferralContact doctor) {
        this.doctor = doctor;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
