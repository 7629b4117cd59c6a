package ru.pelvaFen.net.callbacks;

/**
 * Result of a server call that is delivered as decoded JSON: {@link #fireDone} with the data, or
 * {@link #fireFail} with whatever is known about the failure (both arguments may be null).
 */
public interface CallbackResult {

    void fireDone(Object result);

    /**
     * Both arguments are typed Object, so each caller casts to the type of its own call.
     */
    void fireFail(Object error, String message);
}
