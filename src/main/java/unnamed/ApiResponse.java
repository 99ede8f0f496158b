/*
 * Holds an HTTP status code, its parsed JSON body and a timestamp.
 */
package unnamed;

import org.json.JSONObject;

public final class ApiResponse {
    public final int status;
    public final JSONObject json;
    public final long timestamp;

    public ApiResponse(int status, JSONObject json, long timestamp) {
        this.status = status;
        this.json = json;
        this.timestamp = timestamp;
    }

    /**
     * True for any 2xx status, such as 204; false for 199 or 300.
     */
    public final boolean isSuccess() {
        return 200 <= this.status && this.status < 300;
    }

    /**
     * Returns the body's error field, or fallback when that field is missing or blank; optString
     * yields an empty string for a missing key.
     */
    public final String errorOr(String fallback) {
        String strOptString = this.json.optString("error");
        return StringUtils.isBlank(strOptString) ? fallback : strOptString;
    }
}
