/*
 * Wraps the result of an SMS provider call: a success flag, a message, and a status that may be a
 * String or an Integer, always returned as text.
 */
package com.mideno.mideno.model;

public class SmsProviderResponseHolder {

    private boolean isSuccess;
    private String message;
    private Object status;

    public SmsProviderResponseHolder(final boolean isSuccess, final String message, Object status) {
        this.isSuccess = isSuccess;
        this.message = message;
        this.status = status;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        // A String is returned as it is and an Integer is converted, so 404 becomes "404"; null or
        // any other type, such as a Long, gives "N/A".
        if(status instanceof String) {
            return (String)status;
        } else if (status instanceof Integer) {
            return Integer.toString((Integer) status);
        }
        return "N/A";
    }
}
