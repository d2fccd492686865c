package com.evlalin.steden.api;

/**
 * The outcome of a ContentApi call: its result, if any, and whether it succeeded, was cancelled
 * or failed with an error.
 */
public class ApiResponse<T> {

    private final T result;
    private final boolean success;
    private final boolean cancelled;
    private final boolean error;

    /**
     * The three flags are independent and more than one may be set. A refused alert for cityapp
     * reports cancelled and error together.
     */
    public ApiResponse(T result, boolean success, boolean cancelled, boolean error) {
        this.result = result;
        this.success = success;
        this.cancelled = cancelled;
        this.error = error;
    }

    /**
     * For calls whose outcome is stored rather than returned; the result is null.
     */
    public ApiResponse(boolean success, boolean cancelled, boolean error) {
        this(null, success, cancelled, error);
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isError() {
        return error;
    }
}
