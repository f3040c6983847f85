package app.clinic2;

// Server setting: Java system property "lanbemex.server", else environment variable
// LANBEMEX_SERVER, else http://127.0.0.1:8089/ (the stand-in server on this machine). Both REST
// base URLs (encodedServerUrl, encodedDoctorsUrl), the appointment pages and the dynamic-link
// prefix are taken from it.

import android.content.Context;

import app.clinic3.Patient;
import app.clinic3.Visit;
import app.util.AppUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Constants of the app: product ids, SMS templates, the prescription's translation tables,
 * calling codes, the server setting and the enums stored with visits, documents and medicines.
 */
public class ReminderTemplates {

    public static final String SERVER_PROPERTY = "lanbemex.server";
    public static final String SERVER_ENV = "LANBEMEX_SERVER";
    public static final String SERVER_DEFAULT = "http://127.0.0.1:8089/";

    // Play product ids. Each product has one id; the other names below are the same products as
    // the billing screen, the restore paths and the tester console call them.
    public static final String firstStringKey = "premium_pack_lifetime";
    public static final String lookupKeyTwo = "premium_pack_lifetime_offer";
    public static final String lookupKeyThree = "premium_pack_lifetime_promo";
    public static final String lookupKeyFour = "patient_quota_pack";
    public static final String lookupKeyFive = "doctor_plan_monthly";
    public static final String fourthStringKey = "doctor_plan_yearly";
    public static final String lookupKeyEight = "doctor_receptionist_plan_monthly";
    public static final String ledgerKey = "doctor_receptionist_plan_yearly";
    public static final String lookupKeyTen = "receptionist_addon_monthly";
    public static final String lookupKeyNine = "receptionist_addon_yearly";
    // plan id of the "Unlimited Payments" plan sold through the payment server
    public static final String lookupKeyTwelve = "unlimited_payments_yearly";

    public static final String PRODUCT_KEY_FIRST = firstStringKey;
    public static final String PRODUCT_KEY_LOOKUPKEY_TWO = lookupKeyTwo;
    public static final String PRODUCT_KEY_LOOKUPKEY_THREE = lookupKeyThree;
    public static final String PRODUCT_KEY_LOOKUPKEY_FOUR = lookupKeyFour;
    public static final String PRODUCT_KEY_LOOKUPKEY_FIVE = lookupKeyFive;
    public static final String PRODUCT_KEY_FOURTH = fourthStringKey;
    public static final String PRODUCT_KEY_LOOKUPKEY_EIGHT = lookupKeyEight;
    public static final String PRODUCT_KEY_LEDGER = ledgerKey;
    public static final String PRODUCT_KEY_LOOKUPKEY_TEN = lookupKeyTen;
    public static final String PRODUCT_KEY_LOOKUPKEY_NINE = lookupKeyNine;

    // receptionist-capable subscriptions as the tester console finds them in the purchase history
    public static final String HASH_EIGHT = lookupKeyEight;
    public static final String REMIND_LEDGER = ledgerKey;
    public static final String HASH_TEN = lookupKeyTen;
    public static final String HASH_NINE = lookupKeyNine;

    // products read back by AppUtils.restorePremiumPurchases: the lifetime premium packs and the
    // older packs of earlier versions
    public static final String PREMIUM_SKU = firstStringKey;
    public static final String PREMIUM_OFFER_SKU = lookupKeyTwo;
    public static final String PREMIUM_PROMO_SKU = lookupKeyThree;
    public static final String PREMIUM_RENEWAL_SKU = "premium_pack_renewal";
    public static final String PREMIUM_UPGRADE_SKU = "premium_pack_upgrade";
    public static final String ADD_ON_PACK_SKU = "add_on_pack";
    public static final String ADD_ON_PACK_OFFER_SKU = "add_on_pack_offer";
    public static final String FEATURE_PACK_SKU = "feature_pack";
    public static final String FEATURE_PACK_OFFER_SKU = "feature_pack_offer";

    /** The server setting, always ending in "/". */
    public static String serverUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url == null || url.trim().isEmpty()) {
            url = System.getenv(SERVER_ENV);
        }
        if (url == null || url.trim().isEmpty()) {
            url = SERVER_DEFAULT;
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    private static String encode(String url) {
        return Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }

    /** Base URL of the app server, in the encoded form that AppUtils.base64Decode reads. */
    public static String encodedServerUrl() {
        return encode(serverUrl());
    }

    /** Base URL of the payment API, on the same server; encoded like encodedServerUrl. */
    public static String encodedDoctorsUrl() {
        return encode(serverUrl());
    }

    /** Root of the public doctor and clinic pages, without a trailing "/". */
    public static String appointmentsUrl() {
        return serverUrl() + "appointments";
    }

    /** Domain prefix of the invite dynamic links. */
    public static String dynamicLinkUrl() {
        return serverUrl() + "link";
    }

    // SMS templates; $-keywords as in res/values/strings_sms.xml. One row per prescription
    // language (R.array.rx_languages), each with the same number of templates.
    public static final String[][] reminderTemplates = new String[][]{
            {"Dear +PATIENT_NAME, this is a reminder of your follow-up visit on +FOLLOW_UP_DATE. - +MY_NAME, +CLINIC_NAME",
                    "Dear +PATIENT_NAME, please visit +CLINIC_NAME on +FOLLOW_UP_DATE for your check-up. - +MY_NAME"},
            {"प्रिय +PATIENT_NAME, +FOLLOW_UP_DATE को आपकी अगली जांच है, कृपया याद रखें। - +MY_NAME, +CLINIC_NAME",
                    "प्रिय +PATIENT_NAME, कृपया +FOLLOW_UP_DATE को जांच के लिए +CLINIC_NAME आएं। - +MY_NAME"},
            {"प्रिय +PATIENT_NAME, +FOLLOW_UP_DATE रोजी आपली पुढील तपासणी आहे, कृपया लक्षात ठेवा. - +MY_NAME, +CLINIC_NAME",
                    "प्रिय +PATIENT_NAME, कृपया +FOLLOW_UP_DATE रोजी तपासणीसाठी +CLINIC_NAME येथे या. - +MY_NAME"},
            {"પ્રિય +PATIENT_NAME, +FOLLOW_UP_DATE ના રોજ આપની ફરી તપાસ છે, કૃપા કરી યાદ રાખો. - +MY_NAME, +CLINIC_NAME",
                    "પ્રિય +PATIENT_NAME, કૃપા કરી +FOLLOW_UP_DATE ના રોજ તપાસ માટે +CLINIC_NAME આવો. - +MY_NAME"},
            {"প্রিয় +PATIENT_NAME, +FOLLOW_UP_DATE তারিখে আপনার পরবর্তী চেক-আপ, অনুগ্রহ করে মনে রাখবেন। - +MY_NAME, +CLINIC_NAME",
                    "প্রিয় +PATIENT_NAME, অনুগ্রহ করে +FOLLOW_UP_DATE তারিখে চেক-আপের জন্য +CLINIC_NAME-এ আসুন। - +MY_NAME"},
            {"அன்புள்ள +PATIENT_NAME, உங்கள் மறு பரிசோதனை +FOLLOW_UP_DATE அன்று உள்ளது, நினைவில் கொள்ளவும். - +MY_NAME, +CLINIC_NAME",
                    "அன்புள்ள +PATIENT_NAME, பரிசோதனைக்காக +FOLLOW_UP_DATE அன்று +CLINIC_NAME வரவும். - +MY_NAME"},
            {"ప్రియమైన +PATIENT_NAME, మీ తదుపరి పరీక్ష +FOLLOW_UP_DATE న ఉంది, దయచేసి గుర్తుంచుకోండి. - +MY_NAME, +CLINIC_NAME",
                    "ప్రియమైన +PATIENT_NAME, దయచేసి పరీక్ష కోసం +FOLLOW_UP_DATE న +CLINIC_NAME కు రండి. - +MY_NAME"},
            {"ಪ್ರಿಯ +PATIENT_NAME, ನಿಮ್ಮ ಮರು ತಪಾಸಣೆ +FOLLOW_UP_DATE ರಂದು ಇದೆ, ದಯವಿಟ್ಟು ನೆನಪಿಡಿ. - +MY_NAME, +CLINIC_NAME",
                    "ಪ್ರಿಯ +PATIENT_NAME, ದಯವಿಟ್ಟು ತಪಾಸಣೆಗಾಗಿ +FOLLOW_UP_DATE ರಂದು +CLINIC_NAME ಗೆ ಬನ್ನಿ. - +MY_NAME"},
            {"പ്രിയ +PATIENT_NAME, നിങ്ങളുടെ തുടർ പരിശോധന +FOLLOW_UP_DATE ന് ആണ്, ദയവായി ഓർക്കുക. - +MY_NAME, +CLINIC_NAME",
                    "പ്രിയ +PATIENT_NAME, പരിശോധനയ്ക്കായി +FOLLOW_UP_DATE ന് +CLINIC_NAME ൽ വരിക. - +MY_NAME"},
            {"ਪਿਆਰੇ +PATIENT_NAME, ਤੁਹਾਡੀ ਅਗਲੀ ਜਾਂਚ +FOLLOW_UP_DATE ਨੂੰ ਹੈ, ਕਿਰਪਾ ਕਰਕੇ ਯਾਦ ਰੱਖੋ। - +MY_NAME, +CLINIC_NAME",
                    "ਪਿਆਰੇ +PATIENT_NAME, ਕਿਰਪਾ ਕਰਕੇ ਜਾਂਚ ਲਈ +FOLLOW_UP_DATE ਨੂੰ +CLINIC_NAME ਆਓ। - +MY_NAME"},
            {"ପ୍ରିୟ +PATIENT_NAME, ଆପଣଙ୍କର ପୁନର୍ବାର ଯାଞ୍ଚ +FOLLOW_UP_DATE ରେ ଅଛି, ଦୟାକରି ମନେ ରଖନ୍ତୁ। - +MY_NAME, +CLINIC_NAME",
                    "ପ୍ରିୟ +PATIENT_NAME, ଦୟାକରି ଯାଞ୍ଚ ପାଇଁ +FOLLOW_UP_DATE ରେ +CLINIC_NAME ଆସନ୍ତୁ। - +MY_NAME"},
            {"محترم +PATIENT_NAME، آپ کا دوبارہ معائنہ +FOLLOW_UP_DATE کو ہے، براہ کرم یاد رکھیں۔ - +MY_NAME، +CLINIC_NAME",
                    "محترم +PATIENT_NAME، براہ کرم معائنے کے لیے +FOLLOW_UP_DATE کو +CLINIC_NAME تشریف لائیں۔ - +MY_NAME"},
            {"عزيزي +PATIENT_NAME، موعد مراجعتك القادمة في +FOLLOW_UP_DATE، يرجى التذكر. - +MY_NAME، +CLINIC_NAME",
                    "عزيزي +PATIENT_NAME، يرجى زيارة +CLINIC_NAME في +FOLLOW_UP_DATE للفحص. - +MY_NAME"}
    };

    /** Follow-up templates of a language; an unknown index gives the English ones. */
    public static String[] getReminderTemplates(int languageIndex) {
        if (languageIndex < 0 || languageIndex >= reminderTemplates.length) {
            return reminderTemplates[0];
        }
        return reminderTemplates[languageIndex];
    }

    /**
     * Fills the patient's name and the follow-up date into a template for preview. The date is
     * the visit's follow-up date, or, when the visit has none, today plus reminderDays days and
     * offsetMinutes minutes. The clinic and doctor keywords are filled when the reminder is sent
     * (AppointmentReminder.buildMessage).
     */
    public static String formatReminder(String template, Context context, Patient patient, Visit visit,
                                        int reminderDays, int offsetMinutes) {
        String text = template;
        if (patient != null && patient.getPatientName() != null) {
            text = text.replace("+PATIENT_NAME", patient.getPatientName());
        }
        int followUpDate = visit != null ? visit.getFollowUpDate() : 0;
        if (followUpDate <= 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, reminderDays);
            calendar.add(Calendar.MINUTE, offsetMinutes);
            followUpDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(calendar.getTime()));
        }
        return text.replace("+FOLLOW_UP_DATE", AppUtils.formatIntDate(followUpDate));
    }

    // Outstanding-payment SMS, in the order of OutstandingPaymentReminderActivity's language list
    // (English, Hindi, Marathi); +AMOUNT and +CLINIC_NAME are filled by
    // AppointmentReminder.buildAmountSms.
    public static final String[] paymentReminderMessages = new String[]{
            "Dear patient, an amount of +AMOUNT is pending at +CLINIC_NAME. Kindly clear it at the earliest.",
            "प्रिय मरीज़, +CLINIC_NAME पर आपकी +AMOUNT की राशि बकाया है। कृपया जल्द से जल्द भुगतान करें।",
            "प्रिय रुग्ण, +CLINIC_NAME येथे आपली +AMOUNT रक्कम बाकी आहे. कृपया लवकरात लवकर भरणा करा."
    };

    // Prescription labels per language (rows as R.array.rx_languages). Columns: 0 days,
    // 1 morning, 2 afternoon, 3 evening, 4 night, 5 follow up, 6 duration, 7 weeks, 8 months,
    // 9 years, 10 hours, 11 tablet, 12 capsule, 13 quantity, 14 teaspoon, 15 drops.
    public static final String[][] localizedLabels = new String[][]{
            {"Days", "Morning", "Afternoon", "Evening", "Night", "Follow Up", "Duration", "Weeks", "Months", "Years", "Hours", "Tablet", "Capsule", "Quantity", "Teaspoon", "Drops"},
            {"दिन", "सुबह", "दोपहर", "शाम", "रात", "अगली जांच", "अवधि", "सप्ताह", "महीने", "वर्ष", "घंटे", "गोली", "कैप्सूल", "मात्रा", "चम्मच", "बूंदें"},
            {"दिवस", "सकाळी", "दुपारी", "संध्याकाळी", "रात्री", "पुढील तपासणी", "कालावधी", "आठवडे", "महिने", "वर्षे", "तास", "गोळी", "कॅप्सूल", "प्रमाण", "चमचा", "थेंब"},
            {"દિવસ", "સવારે", "બપોરે", "સાંજે", "રાત્રે", "ફરી તપાસ", "સમયગાળો", "અઠવાડિયા", "મહિના", "વર્ષ", "કલાક", "ગોળી", "કેપ્સ્યુલ", "માત્રા", "ચમચી", "ટીપાં"},
            {"দিন", "সকাল", "দুপুর", "সন্ধ্যা", "রাত", "পুনরায় সাক্ষাৎ", "সময়কাল", "সপ্তাহ", "মাস", "বছর", "ঘণ্টা", "ট্যাবলেট", "ক্যাপসুল", "পরিমাণ", "চা চামচ", "ফোঁটা"},
            {"நாட்கள்", "காலை", "மதியம்", "மாலை", "இரவு", "மறு பரிசோதனை", "கால அளவு", "வாரங்கள்", "மாதங்கள்", "ஆண்டுகள்", "மணி நேரம்", "மாத்திரை", "கேப்ஸ்யூல்", "அளவு", "தேக்கரண்டி", "சொட்டுகள்"},
            {"రోజులు", "ఉదయం", "మధ్యాహ్నం", "సాయంత్రం", "రాత్రి", "తదుపరి పరీక్ష", "వ్యవధి", "వారాలు", "నెలలు", "సంవత్సరాలు", "గంటలు", "మాత్ర", "క్యాప్సూల్", "పరిమాణం", "టీస్పూన్", "చుక్కలు"},
            {"ದಿನಗಳು", "ಬೆಳಿಗ್ಗೆ", "ಮಧ್ಯಾಹ್ನ", "ಸಂಜೆ", "ರಾತ್ರಿ", "ಮರು ತಪಾಸಣೆ", "ಅವಧಿ", "ವಾರಗಳು", "ತಿಂಗಳುಗಳು", "ವರ್ಷಗಳು", "ಗಂಟೆಗಳು", "ಮಾತ್ರೆ", "ಕ್ಯಾಪ್ಸೂಲ್", "ಪ್ರಮಾಣ", "ಟೀ ಚಮಚ", "ಹನಿಗಳು"},
            {"ദിവസം", "രാവിലെ", "ഉച്ചയ്ക്ക്", "വൈകുന്നേരം", "രാത്രി", "തുടർ പരിശോധന", "കാലയളവ്", "ആഴ്ചകൾ", "മാസങ്ങൾ", "വർഷങ്ങൾ", "മണിക്കൂർ", "ഗുളിക", "ക്യാപ്സ്യൂൾ", "അളവ്", "ടീസ്പൂൺ", "തുള്ളികൾ"},
            {"ਦਿਨ", "ਸਵੇਰੇ", "ਦੁਪਹਿਰ", "ਸ਼ਾਮ", "ਰਾਤ", "ਅਗਲੀ ਜਾਂਚ", "ਮਿਆਦ", "ਹਫ਼ਤੇ", "ਮਹੀਨੇ", "ਸਾਲ", "ਘੰਟੇ", "ਗੋਲੀ", "ਕੈਪਸੂਲ", "ਮਾਤਰਾ", "ਚਮਚ", "ਬੂੰਦਾਂ"},
            {"ଦିନ", "ସକାଳ", "ମଧ୍ୟାହ୍ନ", "ସନ୍ଧ୍ୟା", "ରାତି", "ପୁନର୍ବାର ଯାଞ୍ଚ", "ଅବଧି", "ସପ୍ତାହ", "ମାସ", "ବର୍ଷ", "ଘଣ୍ଟା", "ବଟିକା", "କ୍ୟାପସୁଲ", "ପରିମାଣ", "ଚାମଚ", "ବୁନ୍ଦା"},
            {"دن", "صبح", "دوپہر", "شام", "رات", "دوبارہ معائنہ", "مدت", "ہفتے", "مہینے", "سال", "گھنٹے", "گولی", "کیپسول", "مقدار", "چائے کا چمچ", "قطرے"},
            {"أيام", "صباحاً", "ظهراً", "مساءً", "ليلاً", "المراجعة", "المدة", "أسابيع", "أشهر", "سنوات", "ساعات", "قرص", "كبسولة", "الكمية", "ملعقة صغيرة", "قطرات"}
    };

    // Special conditions per language; row 0 is R.array.rx_special_conditions.
    public static final String[][] translations = new String[][]{
            {"Before Food", "After Food", "Empty Stomach", "At Bedtime", "With Milk", "With Warm Water", "If Required"},
            {"खाने से पहले", "खाने के बाद", "खाली पेट", "सोते समय", "दूध के साथ", "गुनगुने पानी के साथ", "ज़रूरत होने पर"},
            {"जेवणापूर्वी", "जेवणानंतर", "उपाशीपोटी", "झोपताना", "दुधासोबत", "कोमट पाण्यासोबत", "गरज असल्यास"},
            {"જમ્યા પહેલાં", "જમ્યા પછી", "ખાલી પેટે", "સૂતી વખતે", "દૂધ સાથે", "હૂંફાળા પાણી સાથે", "જરૂર પડે તો"},
            {"খাবারের আগে", "খাবারের পরে", "খালি পেটে", "শোয়ার সময়", "দুধের সাথে", "কুসুম গরম জলের সাথে", "প্রয়োজন হলে"},
            {"உணவுக்கு முன்", "உணவுக்குப் பின்", "வெறும் வயிற்றில்", "தூங்கும் முன்", "பாலுடன்", "வெதுவெதுப்பான நீருடன்", "தேவைப்பட்டால்"},
            {"భోజనానికి ముందు", "భోజనం తర్వాత", "ఖాళీ కడుపుతో", "నిద్రపోయే ముందు", "పాలతో", "గోరువెచ్చని నీటితో", "అవసరమైతే"},
            {"ಊಟಕ್ಕೆ ಮೊದಲು", "ಊಟದ ನಂತರ", "ಖಾಲಿ ಹೊಟ್ಟೆಯಲ್ಲಿ", "ಮಲಗುವ ಮುನ್ನ", "ಹಾಲಿನೊಂದಿಗೆ", "ಬೆಚ್ಚಗಿನ ನೀರಿನೊಂದಿಗೆ", "ಅಗತ್ಯವಿದ್ದರೆ"},
            {"ഭക്ഷണത്തിന് മുമ്പ്", "ഭക്ഷണത്തിന് ശേഷം", "വെറും വയറ്റിൽ", "ഉറങ്ങുന്നതിന് മുമ്പ്", "പാലിനൊപ്പം", "ചെറുചൂടുവെള്ളത്തിനൊപ്പം", "ആവശ്യമെങ്കിൽ"},
            {"ਖਾਣੇ ਤੋਂ ਪਹਿਲਾਂ", "ਖਾਣੇ ਤੋਂ ਬਾਅਦ", "ਖਾਲੀ ਪੇਟ", "ਸੌਣ ਵੇਲੇ", "ਦੁੱਧ ਨਾਲ", "ਕੋਸੇ ਪਾਣੀ ਨਾਲ", "ਲੋੜ ਪੈਣ ਤੇ"},
            {"ଖାଇବା ପୂର୍ବରୁ", "ଖାଇବା ପରେ", "ଖାଲି ପେଟରେ", "ଶୋଇବା ସମୟରେ", "କ୍ଷୀର ସହିତ", "ଉଷୁମ ପାଣି ସହିତ", "ଆବଶ୍ୟକ ହେଲେ"},
            {"کھانے سے پہلے", "کھانے کے بعد", "خالی پیٹ", "سوتے وقت", "دودھ کے ساتھ", "نیم گرم پانی کے ساتھ", "ضرورت پڑنے پر"},
            {"قبل الأكل", "بعد الأكل", "على معدة فارغة", "عند النوم", "مع الحليب", "مع ماء دافئ", "عند الحاجة"}
    };

    // ISO country -> international calling code
    private static final Map<String, String> CALLING_CODES = new HashMap<>();

    static {
        String[] table = {
                "IN:91", "US:1", "CA:1", "GB:44", "AU:61", "NZ:64", "IE:353", "ZA:27", "NG:234", "KE:254",
                "GH:233", "UG:256", "TZ:255", "ET:251", "EG:20", "MA:212", "AE:971", "SA:966", "QA:974",
                "KW:965", "BH:973", "OM:968", "JO:962", "LB:961", "IQ:964", "IR:98", "TR:90", "IL:972",
                "PK:92", "BD:880", "NP:977", "LK:94", "BT:975", "MV:960", "AF:93", "MM:95", "TH:66",
                "MY:60", "SG:65", "ID:62", "PH:63", "VN:84", "KH:855", "CN:86", "HK:852", "TW:886",
                "JP:81", "KR:82", "RU:7", "KZ:7", "UA:380", "PL:48", "DE:49", "FR:33", "IT:39", "ES:34",
                "PT:351", "NL:31", "BE:32", "CH:41", "AT:43", "SE:46", "NO:47", "DK:45", "FI:358",
                "GR:30", "CZ:420", "HU:36", "RO:40", "BR:55", "AR:54", "CL:56", "CO:57", "PE:51",
                "MX:52", "VE:58", "FJ:679", "MU:230"
        };
        for (String entry : table) {
            String[] parts = entry.split(":");
            CALLING_CODES.put(parts[0], parts[1]);
        }
    }

    /** ISO code of a country given by its English name or by its ISO code; null if unknown. */
    private static String isoCode(String country) {
        if (country == null) return null;
        String name = country.trim();
        if (name.length() == 2 && CALLING_CODES.containsKey(name.toUpperCase(Locale.ENGLISH))) {
            return name.toUpperCase(Locale.ENGLISH);
        }
        for (String iso : Locale.getISOCountries()) {
            if (new Locale("", iso).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name)) {
                return iso;
            }
        }
        return null;
    }

    private static String callingDigits(String country) {
        String iso = isoCode(country);
        if (iso == null) return "";
        String code = CALLING_CODES.get(iso);
        return code == null ? "" : code;
    }

    /** "+91" for "India"; "" for a country without a known code. */
    public static String getCountryCode(String country) {
        String digits = callingDigits(country);
        return digits.isEmpty() ? "" : "+" + digits;
    }

    /** The calling code without "+" ("91" for "India"), as chat links take it. */
    public static String getCallingCode(String country) {
        return callingDigits(country);
    }

    /** "+91" for the ISO code "IN". */
    public static String getDialingCode(String isoCountryCode) {
        return getCountryCode(isoCountryCode);
    }

    public enum ConsultationMode {
        IN_PERSON, TELECONSULTATION
    }

    public enum ConsultationType {
        IN_PERSON, TELECONSULTATION
    }

    public enum NotificationCategory {
        categoryWelcome,
        categoryAppointmentConfirmation,
        categoryAppointmentReminder,
        categoryVisitReminder,
        categoryPaymentReminder,
        categoryReview
    }

    /** What a stored document is for (Document.documentType). */
    public enum ImageType {
        PHOTOS, AVATAR, DOCTOR_AVATAR, CLINIC_LOGO, DOCTOR_SIGN, PAYMENT_QR, HEADER_IMAGE
    }

    /** Kind of a stored file. */
    public enum FileType {
        IMAGE, PDF, DOC, XLS, PPT, VIDEO
    }

    public enum DurationUnit {
        Hrs, Days, Weeks, Months
    }

    public enum PaymentMode {
        CASH, CHEQUE, ONLINE
    }

    /**
     * How a medicine form is dosed: TYPE_1 counted units, TYPE_2 liquids in ml or teaspoons,
     * TYPE_3 drops, TYPE_4 injections with a route, TYPE_5 applied forms marked with a tick.
     */
    public enum DosageForm {
        TYPE_1("TABLET", "CAPSULE", "DISPERSIBLE TABLET", "SOFTGELS", "INHALER", "POWDER", "SACHET"),
        TYPE_2("SYRUP", "SUSPENSION", "LIQUID", "SOLUTION"),
        TYPE_3("DROPS", "EYE DROPS", "EAR DROPS", "NASAL DROPS"),
        TYPE_4("INJECTION"),
        TYPE_5("OINTMENT", "CREAM", "GEL", "LOTION", "SPRAY");

        private final List<String> values;

        DosageForm(String... values) {
            this.values = Arrays.asList(values);
        }

        public List<String> getValues() {
            return values;
        }

        /** The form whose names include the given one (ignoring case); counted units otherwise. */
        public static DosageForm find(String name) {
            if (name != null) {
                for (DosageForm form : values()) {
                    for (String value : form.values) {
                        if (value.equalsIgnoreCase(name.trim())) {
                            return form;
                        }
                    }
                }
            }
            return TYPE_1;
        }
    }

    /** Choices offered for a dose (per DosageForm) or a duration; the last one asks for a value. */
    public enum QuantityOption {
        TYPE_1("1/4", "1/2", "1", "2", "3", "Other"),
        TYPE_2("1/2", "1", "2", "2.5", "5", "10", "Other"),
        TYPE_3("1", "2", "3", "4", "5", "Other"),
        TYPE_4("0.5", "1", "2", "Other"),
        DURATION("1", "2", "3", "4", "5", "6", "7", "10", "14", "15", "21", "30", "Other");

        private final String[] values;

        QuantityOption(String... values) {
            this.values = values;
        }

        public String[] getValues() {
            return values.clone();
        }
    }
}
