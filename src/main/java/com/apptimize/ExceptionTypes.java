/*
 * Holds one exception class under two names, and both fields refer to the same Class object.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

/** Remote-call failures that are worth a short pause and another try. */
final class ExceptionTypes {
    static final Class<?> deadObjectType = TransactionTooLargeException.class;
    static final Class<?> retryableRemoteException = deadObjectType;

    private ExceptionTypes() {
    }
}
