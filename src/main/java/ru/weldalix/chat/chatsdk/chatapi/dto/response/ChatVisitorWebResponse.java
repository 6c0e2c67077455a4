/*
 * Wraps a result of any type T with a status from the nested Result enum and a list of errors,
 * giving one envelope shape for many response types.
 */
package ru.weldalix.chat.chatsdk.chatapi.dto.response;

import java.util.Collections;
import java.util.List;

public class ChatVisitorWebResponse<T> {

    private Result status;
    private T result;
    /**
     * Empty and immutable by default, so callers can iterate it without a null check unless
     * setErrors stores null.
     */
    private List<ChatVisitorWebError> errors = Collections.emptyList();

    public Result getStatus() {
        return status;
    }

    public void setStatus(Result status) {
        this.status = status;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public List<ChatVisitorWebError> getErrors() {
        return errors;
    }

    public void setErrors(List<ChatVisitorWebError> errors) {
        this.errors = errors;
    }

    public enum Result {
        OK, ERROR, NOT_AUTHORIZED, ACCESS_DENIED
    }
}
