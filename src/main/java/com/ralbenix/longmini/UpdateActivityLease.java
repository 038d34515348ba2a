/*
 * Holds the latest status report from the page as a short-lived lease that gates update actions.
 * record parses a report and refuses ones that are malformed or out of order; any rejection
 * revokes the lease. allows requires a fresh report that is not busy and has recovery saved, and
 * allowsInstaller also requires the handoff to be frozen. The static helpers check a version
 * string and a digest against an expected target.
 */
package com.ralbenix.longmini;

import org.json.JSONObject;

final class UpdateActivityLease {
    static final long TTL_MS = 6_000;
    private String session = "";
    private long sequence = -1;
    private long received = -1;
    /**
     * Starts busy, so nothing is allowed until a valid report arrives.
     */
    private boolean busy = true;
    private boolean saved;
    private boolean foreground;
    private boolean frozen;
    boolean installing;

    synchronized boolean record(String json, long now) {
        try {
            JSONObject value = new JSONObject(json);
            String nextSession = value.getString("sessionId");
            long nextSequence = value.getLong("sequence");
            // Sequence must strictly increase within one session, while a new session id starts
            // over; for example, after session "a" seq 5, "a" seq 5 is refused but "b" seq 0 is
            // accepted.
            if (value.getInt("schemaVersion") != 1
                || nextSession.isEmpty() || nextSession.length() > 128
                || nextSequence < 0
                || (nextSession.equals(session) && nextSequence <= sequence)
            ) throw new IllegalArgumentException();
            // Any listed reason counts as busy, even when the busy flag itself is false.
            busy = value.getBoolean("busy") || value.getJSONArray("reasons").length() > 0;
            saved = value.getBoolean("recoverySaved");
            foreground = value.optBoolean("foreground", false);
            frozen = value.optBoolean("handoffFrozen", false);
            session = nextSession;
            sequence = nextSequence;
            received = now;
            return true;
        } catch (Exception error) {
            // A rejected report revokes the lease but keeps the last session and sequence for
            // ordering.
            received = -1;
            busy = true;
            return false;
        }
    }

    synchronized boolean allows(long now, boolean requiresForeground, boolean updatePending) {
        // With received=1000, reports count for now from 1000 to 6999; a clock that goes backward
        // fails the now>=received check.
        return received >= 0 && now >= received && now - received < TTL_MS
            && !busy && saved && !updatePending && (!requiresForeground || foreground);
    }

    synchronized void invalidate() {
        received = -1;
        busy = true;
    }

    synchronized boolean allowsInstaller(long now, boolean updatePending) {
        return frozen && allows(now, true, updatePending);
    }

    static boolean validVersion(String value) {
        // Three dot-separated digit groups, such as "1.2.3"; "1.2" and "v1.2.3" fail.
        return value != null && value.length() <= 64 && value.matches("[0-9]+[.][0-9]+[.][0-9]+");
    }

    static boolean matchesTarget(
        String version,
        String digest,
        String expectedVersion,
        String expectedDigest
    ) {
        // The digest must be 64 hex characters and is compared to the expected one without regard
        // to case.
        return validVersion(version) && version.equals(expectedVersion)
            && digest != null && digest.matches("[a-fA-F0-9]{64}")
            && digest.equalsIgnoreCase(expectedDigest);
    }
}
