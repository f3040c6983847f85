/*
 * Declares two POST calls to the payment server, each sending and receiving free-form JSON chosen
 * by its opCode field.
 */
package in.lanbemex.android.rest;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiPaymentInterface {

    @POST("doctor")
    Call<JsonObject> doctor(@Body JsonObject requestObject);

    @POST("receptionist")
    Call<JsonObject> receptionist(@Body JsonObject requestObject);
}
