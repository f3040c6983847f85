/*
 * Fills a Realm database with starting reference data inside a single write transaction:
 * specialties, service categories with zero-priced charges, currency rows, one settings object,
 * document tags, vital-sign thresholds, and lists read from the app's string-array resources. The
 * inline tables in the class supply the first groups, and the rest comes through the application
 * context's Resources, so that context must be reachable when execute runs. Each object gets a
 * sequential integer key starting at 1 within its own type. The steps run in order and share the
 * catch at the end, so a failure stops every later step while the objects already created stay in
 * the transaction.
 */
package app.data;

import android.util.Log;

import app.clinic2.ReminderTemplates;

import app.clinic3.Category;
import app.clinic3.ClinicSettings;
import app.clinic3.Complaint;
import app.clinic3.Counter;
import app.clinic3.Diagnosis;
import app.clinic3.Item;
import app.clinic3.MessageTemplate;
import app.clinic3.NamedEntry;
import app.clinic3.AgeRecommendation;
import app.clinic3.InvestigationEntry;
import app.clinic3.ReferralContact;
import app.clinic3.ServiceCategory;
import app.clinic3.ServiceCharge;
import app.clinic3.Specialty;
import app.clinic3.Tag;
import app.clinic3.Tally;
import app.clinic3.VitalThreshold;

import in.lanbemex.android.LanbeMexApplication;
import in.lanbemex.android.R;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Arrays;
import java.util.List;

/**
 * Instances are handed to a Realm transaction runner, which calls execute with a Realm already
 * inside a write transaction; createObject is only legal inside such a transaction.
 */
public class InitialDataSeeder implements Realm.Transaction {
    /**
     * Tag used by the error log in execute.
     */
    public static String TAG = "RealmInitialDataTransaction";
    
    /**
     * Rows are {name, unit, min, max}. The last two are strings that execute turns into doubles
     * with Double.parseDouble, so each must be a numeric literal or the loop throws
     * NumberFormatException and the remaining seeding stops. A max of "0" is stored as 0.0, as
     * given.
     */
    public static String[][] vitalSigns = {
            {"BP-SYS", "mmHg", "0", "120"},
            {"BP-DIA", "mmHg", "0", "80"},
            {"Weight", "kg", "0", "0"},
            {"Height", "cms", "0", "0"},
            {"Pulse", "/min", "0", "72"},
            {"Temperature", "°F", "0", "0"},
            {"Blood Glucose Fasting", "mg/dL", "0", "0"},
            {"Blood Glucose Post Prandial", "mg/dL", "0", "0"},
            {"Blood Glucose Random", "mg/dL", "0", "0"},
            {"Blood Urea", "mg/dL", "0", "0"},
            {"Creatinine", "mg/dL", "0", "0"},
            {"Uric Acid M", "mg/dL", "0", "0"},
            {"HB", "%", "0", "100"},
            {"PCV", "%", "0", "100"},
            {"WBC Count", "cells/cumm", "0", "0"},
            {"Platelet Count", "cells/cumm", "0", "0"},
            {"ESR", "mm/hr", "0", "0"},
            {"RBC Count", "Mil/cumm", "0", "0"},
            {"MCV", "fl", "0", "0"},
            {"MCH", "pg", "0", "0"},
            {"MCHC", "gms/dL", "0", "0"},
            {"Lymphocyte", "%", "0", "100"},
            {"Eosinophil", "%", "0", "100"},
            {"Serum Bilirubin", "%", "0", "100"},
            {"SGPT ALT", "IU/L", "0", "0"},
            {"GGPT", "IU/L", "0", "0"},
            {"Total Protein", "G/dL", "0", "0"},
            {"Serum Albumin", "G/dL", "0", "0"},
            {"Globulin", "G/dL", "0", "0"},
            {"Alkaline Phosphatase", "U/L", "0", "0"},
            {"SGOT", "U/L", "0", "0"},
            {"Total Cholesterol", "mg/dL", "0", "0"},
            {"HDL Cholesterol", "mg/dL", "0", "0"},
            {"LDL Cholesterol", "mg/dL", "0", "0"},
            {"Triglycerides", "mg/dL", "0", "0"},
            {"Non HDL", "mg/dL", "0", "0"},
            {"HbA1c", "%", "0", "0"},
            {"TSH", "ulU/mL", "0", "0"},
            {"SPO2", "%", "0", "0"},
            {"RR", "/min", "0", "0"},
            {"Head Circumference", "cm", "0", "0"}
    };

    /**
     * Each entry becomes one Tag, keyed 1 to 9 in this order.
     */
    public static String[] documentTypes = {"PRESCRIPTION", "INVESTIGATION REPORT", "MEDICAL CERTIFICATE", "FITNESS CERTIFICATE", "REFERRAL LETTER",
            "BILL", "RECEIPT", "X-RAY", "DEATH CERTIFICATE"};

    /**
     * Each entry becomes a Specialty keyed by its position plus one, so "Diabetic" gets 1 and
     * "Underweight" gets 7.
     */
    public final String[] chronicConditions = {
            "Diabetic",
            "High Blood Pressure",
            "Hypertension",
            "Infertility",
            "Knee Issues",
            "Overweight",
            "Underweight"
    };
    // first entry of each row is the category header, the rest are its services
    public final String[][] serviceCategories = {
            {"Consultation","Consultation Charges","Emergency Visit Charges", "Follow-up Visit Charges"},
            {"Nursing","Nursing Charges", "Dressing","Injection Charges", "Nebulization"},
            {"OPD Procedures","Root Canal","Endoscopy","Laparoscopy"},
            {"Vaccinations", "BCG", "OVP","Hepatitis B-1","Hepatitis B-2","Hepatitis B-3", "Measels", "Chickenpox"},
            {"Miscellaneous","Registration Charges"}
    };


    /**
     * Rows are {name, country, code, symbol}. Row order decides the keys assigned in execute, and
     * the first row is the one linked to ClinicSettings, so reordering the table changes that
     * link.
     */
    public final String[][] currencies = {
            {"Indian Rupee","India","INR","\u20b9"},
            {"United States Dollar","United States of America", "USD", "$"},
            {"European Euro","European Union", "EUR", "\u20ac"},
            {"Danish Krone","Denmark", "DKK", "DKK"},
            {"Swedish Krona","Sweden", "SEK", "SEK"},
            {"Swiss Franc","Switzerland", "CHF", "CHF"},
            {"Sri Lankan Rupee","Sri Lanka", "LKR", "LKR"},
            {"Nepalese Rupee","Nepal", "NPR", "NPR"},
            {"Maldivian Rufiyaa","Maldives", "MVR", "MVR"},
            {"United Arab Emirates Dirham","UAE", "AED", "AED"},
            {"Qatari Riyal","Qatar", "QAR", "QAR"},
            {"Kuwaiti Dinar","Kuwait", "KWD", "KWD"},
            {"Malaysian Ringgit","Malaysia", "MYR", "MYR"},
            {"Singapore Dollar","Singapore", "SGD", "SGD"},
            {"Thai Baht","Thailand", "THB", "THB"},
            {"Renminbi","China", "CNY", "CNY"},
            {"Hong Kong Dollar","Hong Kong", "HKD", "HKD"},
            {"Japanese Yen","Japan", "JPY", "JPY"},
            {"Australian Dollar","Australia", "AUD", "AUD"},
            {"British Pound","United Kingdom", "GBP", "\u00a3"},
            {"Argentine Peso","Argentina", "ARS", "ARS"},
            {"Bangladeshi Taka","Bangladesh", "BDT", "\u09f3"},
            {"Canadian Dollar","Canada", "CAD", "CAD"},
            {"Chilean Peso","Chile", "CLP", "CLP"},
            {"Israeli New Shekel","Israel", "ILS", "\u20aa"},
            {"New Zealand Dollar","New Zealand", "NZD", "NZD"},
            {"Saudi Riyal","Saudi Arabia", "SAR", "SAR"},
            {"South African Rand","South Africa", "ZAR", "R"},
            {"Czech Koruna","Czech Republic", "CZK", "CZK"},
            {"Brazilian Real","Brazil", "BRL", "BRL"},
            {"Afghan afghani","Afghanistan", "AFN", "AFN"},
            {"Albanian lek","Albania", "ALL", "ALL"},
            {"Algerian dinar","Algeria", "DZD", "DZD"},
            {"Angolan kwanza","Angola", "AOA", "AOA"},
            {"East Caribbean dollar","Organisation of Eastern Caribbean", "XCD", "XCD"},
            {"Armenian dram","Armenia", "AMD", "AMD"},
            {"Aruban florin","Aruba", "AWG", "AWG"},
            {"Azerbaijani manat","Azerbaijan", "AZN", "AZN"},
            {"Bahamian dollar","Bahamas", "BSD", "BSD"},
            {"Bahraini dinar","Bahrain", "BHD", "BHD"},
            {"Barbadian dollar","Barbados", "BBD", "BBD"},
            {"Belarusian ruble","Belarus", "BYR", "BYR"},
            {"Belize dollar","Belize", "BZD", "BZD"},
            {"West African CFA franc","Benin", "XOF", "XOF"},
            {"Bermudian dollar","Bermuda", "BMD", "BMD"},
            {"Bhutanese ngultrum","Bhutan", "BTN", "BTN"},
            {"Bolivian boliviano","Bolivia", "BOB", "BOB"},
            {"Bosnia and Herzegovina convertible mark","Bosnia and Herzegovina", "BAM", "BAM"},
            {"Botswana pula,","Botswana", "BWP", "BWP"},
            {"Brunei dollar","Brunei", "BND", "BND"},
            {"Bulgarian lev","Bulgaria", "BGN", "BGN"},
            {"Burundi franc","Burundi", "BIF", "BIF"},
            {"Cape Verdean escudo","Cabo Verde", "CVE", "CVE"},
            {"Cambodian riel","Cambodia", "KHR", "KHR"},
            {"Central African CFA franc","Central African Republic", "XAF", "XAF"},
            {"Cayman Islands dollar","Cayman Islands", "KYD", "KYD"},
            {"Colombian peso","Colombia", "COP", "COP"},
            {"Comorian franc","Comoros", "KMF", "KMF"},
            {"Congolese franc","Congo", "CDF", "CDF"},
            {"Costa Rican colon","Costa Rica", "CRC", "CRC"},
            {"Croatian kuna","Croatia", "HRK", "HRK"},
            {"Cuban peso","Cuba", "CUP", "CUP"},
            {"Netherlands Antillean guilder","Curacao", "ANG", "ANG"},
            {"Djiboutian franc","Djibouti", "DJF", "DJF"},
            {"Dominican peso","Dominican Republic", "DOP", "DOP"},
            {"Egyptian pound","Egypt", "EGP", "EGP"},
            {"Ethiopian birr","Ethiopia", "ETB", "ETB"},
            {"Falkland Islands pound","Falkland Islands", "FKP", "FKP"},
            {"Fijian dollar","Fiji", "FJD", "FJD"},
            {"CFP franc","France", "XPF", "XPF"},
            {"Gambian dalasi","Gambia", "GMD", "GMD"},
            {"Georgian lari","Georgia", "GEL", "GEL"},
            {"Ghanaian cedi","Ghana", "GHS", "GHS"},
            {"Gibraltar pound","Gibraltar", "GIP", "GIP"},
            {"Guatemalan quetzal","Guatemala", "GTQ", "GTQ"},
            {"Guernsey Pound","Guernsey", "GGP", "GGP"},
            {"Guinean franc","Guinea", "GNF", "GNF"},
            {"Guyanese dollar","Guyana", "GYD", "GYD"},
            {"Haitian gourde","Haiti", "HTG", "HTG"},
            {"Honduran lempira","Honduras", "HNL", "HNL"},
            {"Hungarian forint","Hungary", "HUF", "HUF"},
            {"Icelandic krona","Iceland", "ISK", "ISK"},
            {"Indonesian rupiah","Indonesia", "IDR", "IDR"},
            {"Iranian rial","Iran", "IRR", "IRR"},
            {"Iraqi dinar","Iraq", "IQD", "IQD"},
            {"Manx pound","Isle of Man", "IMP", "IMP"},
            {"Jamaican dollar","Jamaica", "JMD", "JMD"},
            {"Jersey pound","Jersey", "JEP", "JEP"},
            {"Jordanian dinar","Jordan", "JOD", "JOD"},
            {"Kazakhstani tenge","Kazakhstan", "KZT", "KZT"},
            {"Kenyan shilling","Kenya", "KES", "KES"},
            {"Kyrgyzstani som","Kyrgyzstan", "KGS", "KGS"},
            {"Lao kip","Laos", "LAK", "LAK"},
            {"Lebanese pound","Lebanon", "LBP", "LBP"},
            {"Lesotho loti","Lesotho", "LSL", "LSL"},
            {"Liberian dollar","Liberia", "LRD", "LRD"},
            {"Libyan dinar","Libya", "LYD", "LYD"},
            {"Macanese pataca","Macau", "MOP", "MOP"},
            {"Macedonian denar","Macedonia", "MKD", "MKD"},
            {"Malagasy ariary","Madagascar", "MGA", "MGA"},
            {"Malawian kwacha","Malawi", "MWK", "MWK"},
            {"Mauritanian ouguiya","Mauritania", "MRO", "MRO"},
            {"Mauritian rupee","Mauritius", "MUR", "MUR"},
            {"Mexican peso","Mexico", "MXN", "MXN"},
            {"Moldovan leu","Moldova", "MDL", "MDL"},
            {"Mongolian tugrik","Mongolia", "MNT", "MNT"},
            {"Moroccan dirham","Morocco", "MAD", "MAD"},
            {"Mozambican metical","Mozambique", "MZN", "MZN"},
            {"Myanmar kyat","Myanmar", "MMK", "MMK"},
            {"Nicaraguan cordoba","Nicaragua", "NIO", "NIO"},
            {"Nigerian naira","Nigeria", "NGN", "NGN"},
            {"North Korean won","North Korea", "KPW", "KPW"},
            {"Norwegian krone","Norway", "NOK", "NOK"},
            {"Omani rial","Oman", "OMR", "OMR"},
            {"Pakistani rupee","Pakistan", "PKR", "PKR"},
            {"Papua New Guinean kina","Papua New Guinea", "PGK", "PGK"},
            {"Paraguayan guarani","Paraguay", "PYG", "PYG"},
            {"Peruvian nuevo sol","Peru", "PEN", "PEN"},
            {"Philippine peso","Philippines", "PHP", "PHP"},
            {"Polish zloty","Poland", "PLN", "PLN"},
            {"Romanian leu","Romania", "RON", "RON"},
            {"Russian ruble","Russia", "RUB", "RUB"},
            {"Rwandan franc","Rwanda", "RWF", "RWF"},
            {"Saint Helena pound","Saint Helena", "SHP", "SHP"},
            {"Samoan tala","Samoa", "WST", "WST"},
            {"Sao Tome and Principe dobra","Sao Tome and Principe", "STD", "STD"},
            {"Serbian dinar","Serbia", "RSD", "RSD"},
            {"Seychellois rupee","Seychelles", "SCR", "SCR"},
            {"Sierra Leonean leone","Sierra Leone", "SLL", "SLL"},
            {"Solomon Islands dollar","Solomon Islands", "SBD", "SBD"},
            {"Somali shilling","Somalia", "SOS", "SOS"},
            {"South Korean won","South Korea", "KRW", "KRW"},
            {"South Sudanese pound","South Sudan", "SSP", "SSP"},
            {"Sudanese pound","Sudan", "SDG", "SDG"},
            {"Surinamese dollar","Suriname", "SRD", "SRD"},
            {"Swazi lilangeni","Swaziland", "SZL", "SZL"},
            {"Syrian pound","Syria", "SYP", "SYP"},
            {"New Taiwan dollar","Taiwan", "TWD", "TWD"},
            {"Tajikistani somoni","Tajikistan", "TJS", "TJS"},
            {"Tanzanian shilling","Tanzania", "TZS", "TZS"},
            {"Tongan paanga","Tonga", "TOP", "TOP"},
            {"Trinidad and Tobago dollar","Trinidad and Tobago", "TTD", "TTD"},
            {"Tunisian dinar","Tunisia", "TND", "TND"},
            {"Turkish lira","Turkey", "TRY", "TRY"},
            {"Turkmenistani manat","Turkmenistan", "TMT", "TMT"},
            {"Ugandan shilling","Uganda", "UGX", "UGX"},
            {"Ukrainian hryvnia","Ukraine", "UAH", "UAH"},
            {"Uruguayan peso","Uruguay", "UYU", "UYU"},
            {"Uzbekistani som","Uzbekistan", "UZS", "UZS"},
            {"Vanuatu vatu","Vanuatu", "VUV", "VUV"},
            {"Venezuelan bolivar","Venezuela", "VEF", "VEF"},
            {"Vietnamese dong","Vietnam", "VND", "VND"},
            {"Yemeni rial","Yemen", "YER", "YER"},
            {"Zambian kwacha","Zambia", "ZMW", "ZMW"},
    };
    
    @Override
    public void execute(Realm realm) {
        try {
            // Keys start at 1 and go up after each use.
            int zero = 1;
            for(String chronicCondition: this.chronicConditions) {
                // If a Specialty with this key already exists, createObject throws and the catch
                // ends all seeding, so the seed only completes on a Realm that holds none of these
                // keys.
                Specialty specialty = realm.createObject(Specialty.class, zero++);
                specialty.setName(chronicCondition);
            }
            // categoryEntry indexes the rows of serviceCategories. serviceEntry is one counter
            // across all rows, so ServiceCharge keys never restart per category.
            int categoryEntry = 0;
            long serviceEntry = 0;
            // Walks each row: position 0 names the category and the remaining positions become its
            // charges. With the current table the categories get keys 1 to 5, and the charges run
            // 1-3 for Consultation, 4-7 for Nursing, 8-10 for OPD Procedures, 11-17 for
            // Vaccinations and 18 for Miscellaneous.
            while (categoryEntry < this.serviceCategories.length) {
                ServiceCategory serviceCategory = realm.createObject(ServiceCategory.class, categoryEntry + 1);
                // Charges are gathered in an unmanaged list and attached in one call after the
                // inner loop.
                RealmList<ServiceCharge> services = new RealmList<>();
                int innerEntry = 0;
                while (innerEntry < this.serviceCategories[categoryEntry].length) {
                    // A row holding only a header leaves the list empty, and the category is still
                    // stored with an empty services list.
                    if (innerEntry == 0) {
                        serviceCategory.setCategoryNameValue(this.serviceCategories[categoryEntry][0]);
                    } else {
                        // The pre-increment makes the first key 1 rather than 0.
                        ServiceCharge serviceCharge = realm.createObject(ServiceCharge.class, ++serviceEntry);
                        serviceCharge.setServiceNameAndSave(this.serviceCategories[categoryEntry][innerEntry]);
                        // Every seeded charge starts at 0.0 and is marked applicable.
                        serviceCharge.setServiceChargesAndSave(0.0);
                        serviceCharge.setApplicableAndSave(true);
                        services.add(serviceCharge);
                    }
                    ++innerEntry;
                }
                // Attached only after all charges of the row exist, so the list holds them in
                // table order.
                serviceCategory.setServicesList(services);
                categoryEntry++;
            }

            // The category index is reused as the currency row index.
            categoryEntry=0;
            // the first currency in the list becomes the default one
            ReferralContact firstCurrency = null;
            while (categoryEntry < this.currencies.length) {
                // Keys follow row position plus one, so "Indian Rupee" gets 1 and "Zambian kwacha"
                // gets the last key.
                ReferralContact currency = realm.createObject(ReferralContact.class, categoryEntry + 1);
                // The four columns go into the name, phone, email and address fields, in that
                // order.
                currency.setName(this.currencies[categoryEntry][0]);
                currency.setPhone(this.currencies[categoryEntry][1]);
                currency.setEmail(this.currencies[categoryEntry][2]);
                currency.setAddress(this.currencies[categoryEntry][3]);
                // Only row 0 is kept. If the table were empty, firstCurrency would stay null and
                // ClinicSettings would receive that null.
                if (categoryEntry == 0) {
                    firstCurrency = currency;
                }
                categoryEntry++;
            }

            // Created without a key argument, so this step yields exactly one settings object.
            ClinicSettings clinicSettings = realm.createObject(ClinicSettings.class);
            // The timestamp is set to 1 rather than left at its default.
            clinicSettings.setUpdatedAtAndSave(1L);
            // Links the settings to the object created from row 0 of currencies.
            clinicSettings.setDoctorAndSave(firstCurrency);


            // The counter is reset so that Tag keys also start at 1.
            zero=1;
            for(String docType: documentTypes) {
                Tag tag = realm.createObject(Tag.class, zero++);
                tag.setName(docType);
            }


            // The ++vitalEntry below both advances the loop and yields the key, so the row read is
            // vitalEntry-1. On the first pass, key 1 maps to row 0 ("BP-SYS").
            int vitalEntry=0;
            while(vitalEntry<vitalSigns.length) {
                VitalThreshold vitalThreshold = realm.createObject(VitalThreshold.class, ++vitalEntry);

                vitalThreshold.setParamName(vitalSigns[vitalEntry-1][0]);
                vitalThreshold.setParamUnit(vitalSigns[vitalEntry-1][1]);
                // For "BP-SYS" this stores min 0.0 and max 120.0; for "Weight" both are 0.0.
                vitalThreshold.setMinThreshold(Double.parseDouble(vitalSigns[vitalEntry-1][2]));
                vitalThreshold.setMaxThreshold(Double.parseDouble(vitalSigns[vitalEntry-1][3]));
                // Every threshold gets order 0, so seeding imposes no ordering among them.
                vitalThreshold.setOrder(0);

            }

            // Declared outside the loops and reassigned for each created object.
            InvestigationEntry investigationEntry;
            Diagnosis diagnosisEntry;
            // Investigation names come from a string-array resource. Each is trimmed before it is
            // stored, and its count starts at 0. An empty array creates nothing.
            String[] array = LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.investigations);
            int count = 0;
            for (String investigation : Arrays.asList(array)) {
                investigationEntry = realm.createObject(InvestigationEntry.class, ++count);
                investigationEntry.setNameValue(investigation.trim());
                investigationEntry.setCountValue(0);
            }
            array = LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.diagnosis);
            count = 0;
            for (String diagnosis : Arrays.asList(array)) {
                diagnosisEntry = realm.createObject(Diagnosis.class, ++count);
                // Names are trimmed and upper-cased, so " fever " is stored as "FEVER".
                diagnosisEntry.setDiagnosisName(diagnosis.trim().toUpperCase());
                diagnosisEntry.setCount(0);
            }

            array = LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.medicine_forms);
            count = 0;
            for (String item : Arrays.asList(array)) {
                // Forms are upper-cased but not trimmed, unlike investigations and diagnoses.
                realm.createObject(NamedEntry.class, ++count).setLabel(item.toUpperCase());
            }

            array = LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.therapy_areas);
            count = 0;
            for (String item : Arrays.asList(array)) {
                // Therapy areas are stored exactly as the resource gives them.
                realm.createObject(Item.class, ++count).setLabel(item);
            }

            array = LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.rx_special_conditions);
            count = 0;
            for (String item : Arrays.asList(array)) {
                // Each special condition becomes a Category whose title is the raw string.
                realm.createObject(Category.class, ++count).setTitle(item);
            }

            array = LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.common_advice_list);
            count = 0;
            for (String item : Arrays.asList(array)) {
                // Advice entries keep their raw text and start with a usage count of 0.
                Counter counter = realm.createObject(Counter.class, ++count);
                counter.setLabel(item);
                counter.setCount(0);
            }

            array = LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.complaints);
            count = 0;
            for (String item : Arrays.asList(array)) {
                // Complaints are trimmed only; their case is kept.
                realm.createObject(Complaint.class, ++count).setText(item.trim());
            }

            // A single sample entry with key 1, whose text comes from one string resource rather
            // than an array.
            Tally label = realm.createObject(Tally.class, 1);
            label.setLabel(LanbeMexApplication.getAppContext().getResources().getString(R.string.text_sample_clinical_finding));
            label.setCount(0);

            array = LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.sms_templates);
            count = 0;
            for (String item : Arrays.asList(array)) {
                MessageTemplate messageTemplate = realm.createObject(MessageTemplate.class, ++count);

                messageTemplate.setText(item.trim());
                // Every seeded template gets its header from the visit-reminder constant's enum
                // name, so all of them fall under that one category.
                messageTemplate.setHeader(ReminderTemplates.NotificationCategory.categoryVisitReminder.name());
            }

            // entries look like "<age>###<min days>::<max days>"
            List<String> immunizationAgeList = Arrays.asList(LanbeMexApplication.getAppContext().getResources().getStringArray(R.array.immunization_age_list));
            // Keys for AgeRecommendation start at 1.
            int i = 0;
            for (String ageEntry : immunizationAgeList) {
                // split takes a regex, but "###" and "::" have no special meaning there. For a
                // sample entry "6 weeks###42::56" this yields the label "6 weeks", a min of 42 and
                // a max of 56. An entry missing "###" or "::" throws
                // ArrayIndexOutOfBoundsException, and non-integer day values throw
                // NumberFormatException; either one ends the loop in the catch below.
                String ageInString = ageEntry.split("###")[0];
                String ageInDaysRaw = ageEntry.split("###")[1];
                int min_days = Integer.parseInt(ageInDaysRaw.split("::")[0]);
                int max_days = Integer.parseInt(ageInDaysRaw.split("::")[1]);

                final AgeRecommendation ageRecommendation = realm.createObject(AgeRecommendation.class, ++i);
                // Only the label is trimmed; parseInt would reject spaces around the day numbers.
                ageRecommendation.setRecommendedAgeInString(ageInString.trim());
                ageRecommendation.setRecommendedDaysMin(min_days);
                ageRecommendation.setRecommendedDaysMax(max_days);

            }
        }catch (Exception ex) {
            // The exception is logged and swallowed, so execute returns normally. The caller's
            // transaction is therefore not cancelled: objects created before the failing step are
            // kept, and all later steps are skipped.
            Log.e(TAG, "execute: Error " + ex.getMessage() );
            ex.printStackTrace();
        }
    }

}
