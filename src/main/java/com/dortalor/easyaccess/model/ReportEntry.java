/*
 * Immutable holder for one stored report: its local id, data version, the last attempt as text,
 * the attempt count and the data string, all fixed by the constructor.
 */
package com.dortalor.easyaccess.model;

/**
 * One row of the reports table.
 */
public class ReportEntry {

    private final long localId;
    private final int dataVersion;
    /**
     * Kept as the stored string; nothing here parses it into a time.
     */
    private final String lastAttempt;
    private final int attemptsCount;
    private final String data;

    public ReportEntry(long localId, int dataVersion, String lastAttempt, int attemptsCount, String data) {
        this.localId = localId;
        this.dataVersion = dataVersion;
        this.lastAttempt = lastAttempt;
        this.attemptsCount = attemptsCount;
        this.data = data;
    }

    public long getLocalId() {
        return localId;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public String getLastAttempt() {
        return lastAttempt;
    }

    public int getAttemptsCount() {
        return attemptsCount;
    }

    public String getData() {
        return data;
    }
}
