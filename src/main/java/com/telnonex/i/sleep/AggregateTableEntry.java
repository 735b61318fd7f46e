/*
 * Reads a table of metric, value and percent rows from an app asset. It keeps the rows that match
 * the user's gender, five-year age band and the last BMI band not above theirs, and caches those
 * rows in a per-user file. loadAggregateData does the whole job: it picks the cache or the asset
 * as input, finds the columns from the header, filters and groups the rows, writes the cache when
 * none exists, and returns the entries in reverse file order. split is its field splitter.
 */
package com.telnonex.i.sleep;

import com.telnonex.coach.UserProfile;
import com.telnonex.logging.AppContext;
import com.telnonex.logging.Logger2;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AggregateTableEntry {
    private static final Logger2 log = Logger2.getLogger(AggregateTableEntry.class);
    final String metric;
    final int value;
    final int percent;

    public AggregateTableEntry(String metric, int value, int percent) {
        this.metric = metric;
        this.value = value;
        this.percent = percent;
    }

    @Override
    public String toString() {
        return String.format("%s v=%d %d%%", metric, value, percent);
    }

    /**
     * Load aggregate data from a CSV table. The header line names the columns
     * metric, value and %, and optionally gender, age and bmi.
     *
     * The gender, age and bmi columns are used to select the matching rows.
     * From this, a new table is created and cached in a file with the columns
     * "metric,value,%", which is used until the application is updated.
     * 
     * @param tablename name of the table in the assets
     * @param profile user whose gender, age and bmi select the rows
     * @return table of loaded entries
     */
    public static synchronized List<AggregateTableEntry> loadAggregateData(String tablename, UserProfile profile) {
        // BMI is weight over height squared, rounded: 70 kg at 1.75 m gives 70 / 3.0625 = 22.86,
        // so 23.
        int bmi = (int)Math.round(profile.weightKg / (profile.heightMeters*profile.heightMeters));
        int age = profile.getAgeInYearsFromNow();
        String gender = profile.isFemale ? "female" : "male";
        List<AggregateTableEntry> list = new ArrayList<AggregateTableEntry>();
        log.info("loading aggregate data table %s", tablename);
        try {
            // If we have a cached file for this table, use it
            String cachedFileName = gender+"."+age+"."+bmi+"."+tablename;
            File cachedFile = new File(AppContext.getCacheDir(), cachedFileName);
            BufferedReader inputReader = null;
            if (cachedFile.exists()) {
                // A cache is used only if it was written after the last app update. An older
                // cache, or one that fails to open, is deleted, so the asset is read and the cache
                // is rebuilt below.
                if (cachedFile.lastModified() > AppContext.getApplicationUpdateTime()) {
                    log.debug("loading from cache file %s size %d bytes",
                        cachedFileName, cachedFile.length());
                    try {
                        inputReader = new BufferedReader(new FileReader(cachedFile));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        log.error("problem opening cache file, so deleting and starting over");
                        cachedFile.delete();
                    }
                } else {
                    log.info("nuking cache file older than apk install");
                    cachedFile.delete();
                }
            }

            // Otherwise open the assets CSV file, then process it
            String line;
            int lastBmi = -1;
            int lastBegin = 0;
            String lastMetric = "";
            String[] fields = new String[10];
            List<String> header = null;
            int ageIndex = -1;
            int genderIndex = -1;
            int metricIndex = -1;
            int valueIndex = -1;
            int percentIndex = -1;
            int bmiIndex = -1;
            if (inputReader == null) {
                inputReader = new BufferedReader(new InputStreamReader(AppContext.openAssetsFile(tablename)));
            }
            try {
                for (;;) {
                    line = inputReader.readLine();
                    if (line == null) break;
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (line.startsWith("#")) continue;
                    // The first non-blank, non-comment line is the header. A missing metric, value
                    // or % column throws to the outer catch, which ends the load with whatever was
                    // read so far, here nothing.
                    if (header == null) {
                        header = Arrays.asList(line.split(","));
                        ageIndex = header.indexOf("age");
                        log.debug("ageIndex=%d", ageIndex);
                        genderIndex = header.indexOf("gender");
                        log.debug("genderIndex=%d", genderIndex);
                        metricIndex = header.indexOf("metric");
                        if (metricIndex < 0) throw new Exception("Cannot find 'metric' in header: "+line);
                        log.debug("metricIndex=%d", metricIndex);
                        valueIndex = header.indexOf("value");
                        if (valueIndex < 0) throw new Exception("Cannot find 'value' in header: "+line);
                        log.debug("valueIndex=%d", valueIndex);
                        percentIndex = header.indexOf("%");
                        if (percentIndex < 0) throw new Exception("Cannot find 'percent' in header: "+line);
                        log.debug("percentIndex=%d", percentIndex);
                        bmiIndex = header.indexOf("bmi");
                        log.debug("bmiIndex=%d", bmiIndex);
                        continue;
                    }
                    // A bad row is reported and skipped
                    try {
                        split(line, ',', fields, header.size());
                        // Absent age, gender or bmi columns default to the user's own values, so
                        // every row of a cache file, which has only metric,value,%, passes the
                        // filter.
                        int aage = (ageIndex >= 0) ? Integer.parseInt(fields[ageIndex]) : age;
                        String agender = (genderIndex >= 0) ? fields[genderIndex] : gender;
                        String metric = fields[metricIndex];
                        int value = Integer.parseInt(fields[valueIndex]);
                        int percent = Integer.parseInt(fields[percentIndex]);
                        int abmi = (bmiIndex >= 0) ? Integer.parseInt(fields[bmiIndex]) : bmi;
                        // Age bands are five years wide, starting at the row's age: a row with age
                        // 35 matches users aged 35 to 39.
                        if (aage <= age && age < aage+5 &&
                            agender.equals(gender) &&
                            abmi <= bmi) {
                            // Entries for one metric form a block starting at lastBegin. When a
                            // new BMI value appears, the block's earlier entries are removed, so
                            // each metric keeps only the rows of the last matching BMI band read.
                            // With user BMI 23 and bands 18 then 22, the 18 rows are dropped when
                            // the first 22 row arrives, and a 25 band never passes the abmi <= bmi
                            // test.
                            if (!lastMetric.equals(metric)) {
                                lastBegin = list.size();
                                lastMetric = metric;
                            }
                            if (lastBmi != abmi) {
                                log.debug("removing %d entries", list.size()-lastBegin);
                                while (list.size() > lastBegin) {
                                    list.remove(lastBegin);
                                }
                                lastBegin = list.size();
                                lastBmi = abmi;
                            }
                            list.add(new AggregateTableEntry(metric, value, percent));
                        }
                    } catch (Exception ex) {
                        // A bad row, such as one with a non-numeric value, is printed and skipped.
                        ex.printStackTrace();
                    }
                }
            } finally {
                inputReader.close();
            }

            // Write cache file
            if (!cachedFile.exists()) {
                log.info("Caching results to: %s", cachedFileName);
                PrintStream ps = new PrintStream(new FileOutputStream(cachedFile));
                try {
                    ps.println("metric,value,%");
                    for (AggregateTableEntry ate : list) {
                        ps.println(String.format("%s,%s,%s", ate.metric, ate.value, ate.percent));
                    }
                } finally {
                    ps.close();
                }
            }
        } catch (Exception ex) {
            log.error("Exception: %s", ex);
        }
        log.info("loaded %d table entries for age=%d gender=%s bmi=%s", list.size(), age, gender, bmi);
        // The cache keeps file order because it is written before this reversal, so a reload from
        // the cache reverses the same order and returns the same list.
        Collections.reverse(list);
        return list;
    }

    /**
     * Fills fields[0..count-1] with the text between successive ch separators; the field with no
     * separator after it takes the rest of the line.
     */
    private static void split(String line, char ch, String[] fields, int count) {
        int p = 0, q = line.indexOf(ch), i = 0;
        while (i < count) {
            fields[i] = (q < 0) ? line.substring(p) : line.substring(p,q);
            i++;
            p = q + 1;
            q = line.indexOf(ch, p);
        }
    }
}
