/*
 * Gson maps the server's reply into MESSAGE, STATUS and RESP_DATA. The manager compares the status
 * with SUCCESS, ignoring case, and reads results from RESP_DATA.
 */
package in.lanbemex.android.rest;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class ResponseObject {


    @SerializedName("MESSAGE")
    private String serverMessage;

    @SerializedName("STATUS")
    private String status;

    @SerializedName("RESP_DATA")
    private JsonObject respJsonObject;

    public JsonObject getRespJsonObject() {
        return respJsonObject;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public String getStatus() {
        return status;
    }
}
