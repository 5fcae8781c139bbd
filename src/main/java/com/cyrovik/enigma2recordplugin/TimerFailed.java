/*
 * Holds a timer that failed, a record flag and a reason text. getFailReason replaces a missing
 * reason with a fixed text.
 */
package com.cyrovik.enigma2recordplugin;

public class TimerFailed {
    private Enigma2Timer timer;
    private boolean record;
    private String failReason;

    public TimerFailed(Enigma2Timer timer, boolean record, String failReason) {
        this.timer = timer;
        this.record = record;
        this.failReason = failReason;
    }

    public Enigma2Timer getTimer() {
        return timer;
    }

    public boolean isRecord() {
        return record;
    }

    public String getFailReason() {
        // Null, empty or the literal text "null" all count as no reason, so callers always get a
        // readable string. For example, a reason built by concatenating a null value arrives as
        // "null".
        if (failReason == null || failReason.isEmpty() || failReason.equals("null")) {
            return "unknown reason";
        } else {
            return failReason;
        }
    }
}
