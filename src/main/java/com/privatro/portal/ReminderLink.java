package com.privatro.portal;

/** Checks for reminder links coming from a push message or a notification intent. */
final class ReminderLink {
    private ReminderLink() {}

    /** A link names a record kind, a record id and the server notification it came from. */
    static boolean valid(String kind, String recordId, String notificationId) {
        return present(kind) && present(recordId) && present(notificationId);
    }

    /** The server's notification row (id, kind, record_id) is this link only when all three agree. */
    static boolean matches(String kind, String recordId, String notificationId, String candidateKind, String candidateRecordId, String candidateId) {
        return kind.equals(candidateKind) && recordId.equals(candidateRecordId) && notificationId.equals(candidateId);
    }

    /** For example, "job" gives "Privatro job reminder". */
    static String title(String kind) { return "Privatro " + kind.replace('_', ' ') + " reminder"; }

    private static boolean present(String value) { return value != null && !value.trim().isEmpty(); }
}
