/*
 * Declares the interface an app implements for a code-block test, with baseline() as the method
 * run when no variant applies.
 */
package com.apptimize;

/**
 * A code-block test. The app implements {@link #baseline()} and one public no-argument method
 * per variant, named after the variant; the SDK calls the method of the variant the user is in,
 * or {@code baseline()} when there is none. Variant methods must not declare checked exceptions.
 */
public interface ApptimizeTest {

    void baseline();
}
