/*
 * A one-method call that returns a T and can be written as a lambda.
 */
package com.apptimize;

/**
 * A deferred API call, run under the SDK lock.
 *
 * @param <T> the call's result type.
 */
interface Invocation<T> {
    T invoke();
}
