/*
 * Holds the envelope that ApiInterface calls send, which Gson serializes under upper-case keys: an
 * operation code, a version string, a TTL and a nested JSON object with the operation's own
 * fields. LanbeMexApiManager fills all four through the setters before each call.
 */
package in.lanbemex.android.rest;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class RequestObject {


    @SerializedName("OPCODE")
    private String opCode;

    @SerializedName("VERSION")
    private String versionNumber;

    /**
     * LanbeMexApiManager sets this to the synced server TTL plus 90.
     */
    @SerializedName("TTL")
    private long timeToLive;

    @SerializedName("REQ_JSON_OBJECT")
    private JsonObject reqJsonObject;

    public String getOpCode() {
        return opCode;
    }

    public JsonObject getReqJsonObject() {
        return reqJsonObject;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public void setReqJsonObject(JsonObject reqJsonObject) {
        this.reqJsonObject = reqJsonObject;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }
}
