package in.lanbemex.android.rest;

import app.clinic2.ReminderTemplates;

import app.util.AppUtils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds two lazily built Retrofit instances: one for the main service and one for the payment
 * service. Both use Gson for request and response bodies.
 */
public class ApiClient {

    /**
     * Built on first use and then reused. The unsynchronized check means two threads racing on
     * first use may each build an instance.
     */
    private static Retrofit retrofit = null;
    private static Retrofit retrofitPayment = null;

    /*
    Base url needs to be completed with a service endpoint on the adaptors annotation.
     */
    public static Retrofit getClient() {
        // The base URL is decoded at first use only, so later changes to the encoded value are not
        // picked up until the process restarts.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(AppUtils.base64Decode(ReminderTemplates.encodedServerUrl()))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /*
    Base url needs to be completed with a service endpoint on the adaptors annotation.
     */
    public static Retrofit getPaymentClient() {
        // Kept separate from the main client because the payment interface paths resolve against a
        // different base URL.
        if (retrofitPayment == null) {
            retrofitPayment = new Retrofit.Builder()
                    .baseUrl(AppUtils.base64Decode(ReminderTemplates.encodedDoctorsUrl()))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofitPayment;
    }
}
