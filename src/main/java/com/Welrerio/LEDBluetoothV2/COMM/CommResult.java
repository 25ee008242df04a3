package com.Welrerio.LEDBluetoothV2.COMM;

/**
 * The outcome of a call to a bulb: code 200 with its data on success, any other code (0 when
 * nothing was done) with a message on failure.
 */
public class CommResult<T> {
    private int code;
    private String message;
    private T data;

    /**
     * The code stays 0 until setData, so a result built empty counts as "nothing done".
     */
    public CommResult() {
    }

    /**
     * For failures; data stays null.
     */
    public CommResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    // setting the data marks the call successful
    public void setData(T data) {
        this.data = data;
        this.code = 200;
    }
}
