/*
 * An immutable holder for a task's outcome. Each constructor fills only the fields of its case and
 * leaves the rest null, so readers test getError, getErrorMsg or getDisplayCode for null to tell a
 * plain result, a logged failure and a message for the user apart.
 */
package hu.lanroro.authenticator;

/**
 * The outcome of a ForegroundAsyncTask: a result, or an error with the message to log, and the
 * string id (with its arguments) to show the user.
 */
public class AsyncTaskResult<T> {

    private T result;
    private Exception error;
    private String errorMsg;
    /**
     * Boxed so that null means there is no message to show the user.
     */
    private Integer displayCode;
    private Object[] displayArgs;

    public AsyncTaskResult(T result) {
        this.result = result;
    }

    public AsyncTaskResult(T result, int displayCode) {
        this.result = result;
        this.displayCode = displayCode;
    }

    public AsyncTaskResult(int displayCode) {
        this.displayCode = displayCode;
    }

    public AsyncTaskResult(String errorMsg, int displayCode) {
        this.errorMsg = errorMsg;
        this.displayCode = displayCode;
    }

    public AsyncTaskResult(String errorMsg, Exception error) {
        this.errorMsg = errorMsg;
        this.error = error;
    }

    public AsyncTaskResult(String errorMsg, Exception error, int displayCode) {
        this(errorMsg, error);
        this.displayCode = displayCode;
    }

    /**
     * Unlike the other constructors, this one accepts a null displayCode.
     */
    public AsyncTaskResult(String errorMsg, Exception error, Integer displayCode, String displayArg) {
        this(errorMsg, error);
        this.displayCode = displayCode;
        // A null argument leaves displayArgs null rather than an array holding null; for example,
        // "x" gives {"x"}.
        this.displayArgs = displayArg == null ? null : new Object[] {displayArg};
    }

    public T getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Integer getDisplayCode() {
        return displayCode;
    }

    public Object[] getDisplayArgs() {
        return displayArgs;
    }
}
