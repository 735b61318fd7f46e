/*
 * Accumulates counters and timings for band transactions within a sync and renders them as a text
 * report for performance measurement. The owner writes the public fields directly, clear() zeroes
 * all thirteen, and getCopy() takes a field-by-field snapshot. A new field has to be added to
 * clear, getCopy and toString by hand. toString prints a transaction section and a band-manager
 * section, each replaced by a "NO ... STATS" line when its gating fields are zero.
 */
package com.telnonex.band;

import com.telnonex.m.settings.Encodable;

/**
 * All the stats for individual band transactions and its totals. This object's
 * purpose is for performance measurements.
 */
public class BandStats implements Encodable {

    /**
     * Wall-clock length of the sync in seconds; the report divides the transaction count and byte
     * totals by it.
     */
    public double deltaSyncTime;
    /**
     * Summed time spent inside transactions; it can be less than deltaSyncTime when there are gaps
     * between transactions.
     */
    public double cumTransactionTime;
    public double syncStartTime;
    public int totalTransactions;
    /**
     * Reported as the retry count in the summary line.
     */
    public int transactionErrors;
    public int rxBytes;
    public int txBytes;
    /**
     * Only checked for zero to decide whether the band-manager section is printed; its value never
     * appears.
     */
    public double deltaSecs;
    public int totalRecords;
    /**
     * Rate figures that are stored as given; toString prints them without computing or checking
     * them against totalRecords.
     */
    public double recPerSec;
    public double secPerRec;
    /**
     * Printed with an "x" suffix as a speed multiplier.
     */
    public int startingSpeed;
    public int endingSpeed;

    public void clear() {
        deltaSyncTime = 0;
        cumTransactionTime = 0;
        syncStartTime = 0;
        totalTransactions = 0;
        transactionErrors = 0;
        rxBytes = 0; // bytes received from band
        txBytes = 0; // bytes sent to band
        deltaSecs = 0;
        totalRecords = 0;
        recPerSec = 0.0;
        secPerRec = 0.0;
        startingSpeed = 0;
        endingSpeed = 0;

    }

    /**
     * @return a copy of this object.
     */
    public BandStats getCopy() {
        // A fresh object receives each primitive field, so later changes to either copy do not
        // affect the other.
        BandStats retStats = new BandStats();
        retStats.deltaSyncTime = deltaSyncTime;
        retStats.cumTransactionTime = cumTransactionTime;
        retStats.syncStartTime = syncStartTime;
        retStats.totalTransactions = totalTransactions;
        retStats.transactionErrors = transactionErrors;
        retStats.rxBytes = rxBytes;
        retStats.txBytes = txBytes;
        retStats.deltaSecs = deltaSecs;
        retStats.totalRecords = totalRecords;
        retStats.recPerSec = recPerSec;
        retStats.secPerRec = secPerRec;
        retStats.startingSpeed = startingSpeed;
        retStats.endingSpeed = endingSpeed;
        return retStats;
    }

    @Override
    public String toString() {
        StringBuilder descr = new StringBuilder();
        // Both times must be non-zero before the transaction section is printed; otherwise a
        // single placeholder line stands in for it.
        if (syncStartTime == 0 || cumTransactionTime == 0) {
            descr.append("**** ----------------- NO BAND STATS -----------------\n");
        } else {
            descr.append("\n**** ----------------- BAND STATS -----------------\n");
            descr.append(String.format("**** SUMMARY: %d transactions [%d rxBytes %d txBytes] w/ %d retries\n",
                                       totalTransactions, rxBytes, txBytes, transactionErrors));
            descr.append("**** -----------------------------------------\n");
            // The bit rate counts both directions at 8 bits per byte. With rxBytes 600, txBytes
            // 400 and deltaSyncTime 10 it prints 8000 / 10 = 800.00 bps.
            descr.append(String.format("**** TotalTime: %.1f secs (%.1f trans/sec => %.3f sec/trans [%.2f bps])\n",
                                       deltaSyncTime,
                                       totalTransactions / deltaSyncTime,
                                       deltaSyncTime / totalTransactions,
                                       (8.0 * (rxBytes + txBytes)) / deltaSyncTime));
            // The same ratios as above, but over cumTransactionTime, so the rates reflect time
            // spent in transactions only.
            descr.append(String.format("**** CumulativeTime: %.1f secs (%.1f trans/sec => %.3f sec/trans [%.2f bps])\n",
                                       cumTransactionTime,
                                       totalTransactions / cumTransactionTime,
                                       cumTransactionTime / totalTransactions,
                                       (8.0 * (rxBytes + txBytes)) / cumTransactionTime));
            descr.append(String.format("**** Starting speed: %dx - Ending speed: %dx\n", startingSpeed, endingSpeed));
            descr.append("**** --------------------------------------------\n");
        }

        // Gated on deltaSecs and totalRecords rather than on the rate fields, which are printed
        // exactly as stored.
        if (deltaSecs == 0 || totalRecords == 0) {
            descr.append("**** ------------ NO BAND MANAGER STATS --------------");
        } else {
            descr.append("\n**** ------------- BAND MANAGER STATS -------------\n");
            descr.append(String.format("*** %d Records @ %.1f records/sec => %.3f sec/record\n",
                                       totalRecords,
                                       recPerSec,
                                       secPerRec));
            descr.append("**** --------------------------------------------------\n");
        }
        return descr.toString();
    }
}
