/*
 * Carries a read-only record of one experiment the user is enrolled in: the package-private
 * constructor fills every field once, and the getters only return them. The boxed Long ids and the
 * Date fields can be null. userHasParticipated is not stored but derived from whether a
 * participation date is present.
 */
package com.apptimize;

import java.util.Date;

/** Public information about one experiment (test) the user is enrolled in. */
public class ApptimizeTestInfo {
    private final String testName;
    private final Long enrolledVariantId;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date testStartedDate;
    private final Date userParticipatedDate;
    private final boolean participationRecorded;

    /**
     * Package-private, so only SDK code builds these; values are stored exactly as given, with no
     * null checks.
     */
    ApptimizeTestInfo(String testName, Long enrolledVariantId, String enrolledVariantName, Long testId,
                      Date testStartedDate, Date userParticipatedDate, boolean participationRecorded) {
        this.testName = testName;
        this.enrolledVariantId = enrolledVariantId;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.userParticipatedDate = userParticipatedDate;
        this.participationRecorded = participationRecorded;
    }

    public String getTestName() {
        return testName;
    }

    public Long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public Long getTestId() {
        return testId;
    }

    public Date getTestStartedDate() {
        return testStartedDate;
    }

    public Date getUserParticipatedDate() {
        return userParticipatedDate;
    }

    /** Whether the user has taken part (seen the variant). */
    public boolean userHasParticipated() {
        // Only the presence of a participation date decides this, independently of
        // participationRecorded, so this can return true while isParticipationRecorded() returns
        // false.
        return userParticipatedDate != null;
    }

    public boolean isParticipationRecorded() {
        return participationRecorded;
    }
}
