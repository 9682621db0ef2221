/*
 * Plain serializable holder for one server error's numeric code and message; the parameter name
 * passed to its setter is not kept.
 */
package core.communication;

import java.io.Serializable;

public class ApiError implements Serializable {
    private String message;
    private int code;

    public ApiError() {
    }

    public void setParameterName(String parameterName) {
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public int getCode() {
        return code;
    }
}
