/*
 * Records every matched pair of an ms peak and an annotated peak, grouped by the pair of source
 * files they come from, along with the pair's retention time differences. The constructor seeds
 * the map with the iteration 0 matches. For each later iteration, getShiftedClonePeaks builds
 * copies of the ms peaks whose rt is corrected by a local shift estimate; MatcherThread matches
 * those copies against annotated peaks, and update records the results. Shift estimation reads
 * only entries confirmed in the requested iteration, and it sorts each file pair's entries by ms
 * peak rt lazily, on first use after they change. The report methods return tab-separated shift
 * and mass error strings, plus stats text that builds up across calls.
 */
package syvara.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.SyvaRaInput;

/**
 * One of the key data structures in the SyvaRa approach, the match map keeps track of the RT shift
 * and the evolution of the matches. The map contains entries which keep the RT value of the initial
 * (annotated) peak and its RT shift to its best match with each ms peak in the same MS source file
 *
 */
public class MatchMap extends HashMap<String, MatchMap.MatchEntries> {

    /**
     * Only LOG_LEVEL_FULL turns output on; any other value, including this default, keeps log and
     * logEntry silent and skips the shift sampling in getShiftedClonePeaks.
     */
    public static final int LOG_LEVEL_NONE = 1;

    public static final int LOG_LEVEL_FULL = 2;

    private int logLevel = LOG_LEVEL_NONE;

    /**
     * Iteration passed to the most recent update call, or 0 before any update; the current and
     * discovered reports and getDeltaPpmList select entries by it.
     */
    private int lastIteration = 0;

    /**
     * Counts every pair added by the constructor; update never changes it.
     */
    private int initialNrMatches = 0;

    /**
     * Counts the pairs recorded by update for the latest iteration; it is reset when a higher
     * iteration arrives.
     */
    private int finalNrMatches = 0;

    private String iterationStatsString = "";

    private String shiftDetectionStatsString = "\n\nShift detection stats\n" +
            "iteration, rt, avgShift:\n\n";

    /**
     * For debugging purposes, the log level is used to determine how much output to write
     * @param logLevel
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Creates a match map based on a list of matches between initial (annotated) peaks and ms peaks in the same source file
     * @param initialMatchList
     */
    public MatchMap(List<MatcherThread.Matches> initialMatchList) {

        log(">>>Initial MATCH MAP<<<");
        log("deltaRtIni \t\t deltaRtPrev \t\t deltaRtCurr");
        // Each Matches holds one annotated peak and all ms peaks matched to it. Every such pair
        // becomes its own entry, added without a lookup, so a repeated pair adds a second list
        // element while the multi-key map keeps only the later one.
        for (int resIndex=0; resIndex<initialMatchList.size(); resIndex++) {

            MatcherThread.Matches m = initialMatchList.get(resIndex);
            for (int matchIndex = 0; matchIndex < m.matchList.size(); matchIndex++) {
                MatchEntry me = addNewEntry(m.matchList.get(matchIndex), m.annotatedPeak);
                // Marks the entry as confirmed in iteration 0, so a shift estimate for iteration 0
                // can see it; MatcherThread asks for iteration - 1 when it runs iteration 1.
                me.lastIteration = 0;
                me.iterationFound = 0;
                initialNrMatches++;
                logEntry(me);
            }
        }

    }

    private MatchEntry addNewEntry(AnnotatedFeatureCoordinate msPeak,
                                 AnnotatedFeatureCoordinate annotatedPeak) {

        MatchEntry me = new MatchEntry();
        me.ms1Peak = msPeak;
        me.ms2Peak = annotatedPeak;
        me.ms1File = me.ms1Peak.sourceName;
        me.ms2File = me.ms2Peak.sourceName;
        // Raw shift in ms minus annotated order, e.g. an ms peak at 2010 and an annotated peak at
        // 2000 give 10; the current value starts out equal to it.
        me.deltaRtInitial = me.ms1Peak.rt - me.ms2Peak.rt;
        me.deltaRtCurrent = me.deltaRtInitial;
        String hv = getHashValue(me);
        MatchEntries d = get(hv);
        if (d == null) {
            d = new MatchEntries();
            put(hv, d);
        }
        d.entriesList.add(me);
        d.entriesMap.put(msPeak, annotatedPeak, me);
        // Adding to the list breaks its rt order, so the next calculateAvgShift sorts it again
        // before getEntries relies on that order.
        d.sorted = false;
        return me;
    }

    private String getHashValue(MatchEntry me) {
        return getHashValue(me.ms1File, me.ms2File);
    }

    private String getHashValue(String ms1File, String ms2File) {
        return ms1File + "," + ms2File;
    }

    /**
     * Constructs a clone peak list for the ms peaks in msFile
     * The clone peaks are ms peaks shifted in the rt with an amount equal to the average rt shift
     * observed for the peaks from the annotatedFile closest to the ms peak
     * @param msFile
     * @param msPeakList
     * @param shiftTimeWindow
     * @param currentIteration
     * @param matchTable
     * @return
     */
    public List<AnnotatedFeatureCoordinate> getShiftedClonePeaks(String msFile, List<AnnotatedFeatureCoordinate> msPeakList, int shiftTimeWindow, int currentIteration,
                                                      SyvaRaInput.MatchTable matchTable) {

        log("-------CLONES--------");

        // With full logging, samples the shift estimate at 90 rt points from 1800 to 2690 in steps
        // of 10 and adds them to the stats text; it reads the first peak's source, so msPeakList
        // must not be empty in this mode.
        if (logLevel == LOG_LEVEL_FULL) {
            for (int i = 1800; i<2700; i+=10) {
                double x = calculateAvgShift(msPeakList.get(0).sourceName, msFile, i, shiftTimeWindow, currentIteration);
                shiftDetectionStatsString += currentIteration + ", " + i + ", " + x + "\n";
            }
        }

        List<AnnotatedFeatureCoordinate> shiftedMsPeakList = new ArrayList<>();

        for (int i = 0; i < msPeakList.size(); i++) {

            AnnotatedFeatureCoordinate originalMsPeak = msPeakList.get(i);
            // Uses the same source and naming convention filters as MatcherThread.peaksMatch, so a
            // peak that could never match msFile gets no clone at all.
            if (matchTable.getMatchOnSameSourceOnly()
                    && !matchTable.isSameSource(originalMsPeak.sourceName, msFile)) {
                continue;
            }
            if (matchTable.getNamingConventionCodesForMatching() != null
                    && !matchTable.isMatchableAccordingToNamingConvention(originalMsPeak.sourceName, msFile)) {
                continue;
            }

            AnnotatedFeatureCoordinate shiftedMsPeak =  new AnnotatedFeatureCoordinate();
            shiftedMsPeak.mz = originalMsPeak.mz;
            shiftedMsPeak.setChargeState(originalMsPeak.getChargeState());
            shiftedMsPeak.sourceName = originalMsPeak.sourceName;
            // The map key is (ms peak source, annotated file), the same order addNewEntry uses, so
            // the shift is read from this peak's own file pair.
            double avgShift = calculateAvgShift(originalMsPeak.sourceName,
                    msFile, originalMsPeak.rt, shiftTimeWindow, currentIteration);
            // Subtracting the ms-minus-annotated shift moves the clone toward the annotated file's
            // time scale, e.g. rt 2000 with a shift of 12 becomes 1988.
            shiftedMsPeak.rt = originalMsPeak.rt - avgShift;
            log(originalMsPeak.rt + "\t" + "---> " + shiftedMsPeak.rt);
            // Links the clone back to its original peak, which lets update find the entry for the
            // original pair.
            shiftedMsPeak.cloneSource = originalMsPeak;

            shiftedMsPeakList.add(shiftedMsPeak);
        }

        return shiftedMsPeakList;
    }

    private double calculateAvgShift(String ms1File, String ms2File, double rt, int shiftTimeWindow, int currentIteration) {

        MatchEntries dem = get(getHashValue(ms1File, ms2File));
        // With no entries for this file pair the shift is 0, so clones keep their original rt.
        if (dem == null) return 0.0;

        if (!dem.sorted) {
            dem.sort();
        }

        double avgShift = 0.0;
        double maxShiftPD = 0.0;
        MatchEntry peakWithMaxShiftPD = null;

        // Integer division halves the window, e.g. window 61 at rt 2000 selects ms peak rt in
        // [1970, 2030]; only entries confirmed in currentIteration count.
        List<MatchEntry> entries = dem.getEntries(rt - shiftTimeWindow/2, rt + shiftTimeWindow/2, currentIteration);
        if (entries.size() > 0) {
            for (int i = 0; i < entries.size(); i++) {

                MatchEntry e1 = entries.get(i);
                // shiftPd is a field reused across calls, so it must be cleared before each
                // entry's density is summed again.
                e1.shiftPd = 0;
                for (int j = 0; j < entries.size(); j++) {
                    MatchEntry e2 = entries.get(j);
                    double dif = Math.abs(e1.deltaRtInitial - e2.deltaRtInitial);

                    // Triangular weighting over initial shifts: with window 60 and shifts 10, 12
                    // and 40, the entry at 10 scores 1 + 0.967 + 0.5 = 2.467, the one at 12 scores
                    // 2.5 and the one at 40 scores 2.033, so 12 wins.
                    if (dif <= shiftTimeWindow) {
                        double difQ = 1 - dif / shiftTimeWindow;
                        e1.shiftPd += difQ;
                    }
                }

                // Every entry counts itself with weight 1, so a non-empty list always sets a peak.
                // The strict comparison keeps the first entry, in rt order, among equal scores.
                if (e1.shiftPd > maxShiftPD) {
                    maxShiftPD = e1.shiftPd;
                    peakWithMaxShiftPD = e1;
                }
            }

            // The result is the initial shift of the densest entry, not an arithmetic mean.
            avgShift = peakWithMaxShiftPD.deltaRtInitial;
        }


        return avgShift;

    }


    /**
     * Called after the matches for an iteration are known, to update the match map
     * @param initialMatchList
     * @param iteration
     * @return
     */
    public synchronized int update(List<MatcherThread.Matches> initialMatchList, int iteration) {

        int nrNewEntries = 0;
        log(">>>MATCH MAP<<<");
        log("deltaRtIni \t\t deltaRtPrev \t\t deltaRtCurr");
        // Because the count resets only when the iteration grows, several calls with the same
        // iteration, such as one per thread result, add up into one total.
        if (iteration > lastIteration) {
            finalNrMatches = 0;
        }

        Map<String, Integer> newMatchesMap = new HashMap<String, Integer>();

        for (int resIndex=0; resIndex<initialMatchList.size(); resIndex++) {

            MatcherThread.Matches m = initialMatchList.get(resIndex);
            AnnotatedFeatureCoordinate ms2Peak = m.annotatedPeak;
            for (int matchIndex = 0; matchIndex < m.matchList.size(); matchIndex++) {

                AnnotatedFeatureCoordinate ms1Clone = m.matchList.get(matchIndex);
                // Matched peaks are clones, so the entry is looked up by the original peak they
                // point to; pairs not seen before are tagged with the iteration that found them.
                AnnotatedFeatureCoordinate ms1Peak = ms1Clone.cloneSource;
                MatchEntry me = findEntry(ms1Peak, ms2Peak);
                if (me == null) {
                    me = addNewEntry(ms1Peak, ms2Peak);
                    me.iterationFound = iteration;

                    Integer newMatchesCount = newMatchesMap.get(ms2Peak.sourceName);
                    if (newMatchesCount == null) {
                        newMatchesMap.put(ms2Peak.sourceName, 1);
                    } else {
                        newMatchesMap.put(ms2Peak.sourceName, newMatchesCount+1);
                    }
                    log("NEW ENTRY FOUND after shifting!!!!!!!");
                    nrNewEntries++;
                }
                // The current value is the residual rt difference after shifting, measured on the
                // clone; the earlier value moves to previous.
                me.deltaRtPrevious = me.deltaRtCurrent;
                me.deltaRtCurrent = ms1Clone.rt - ms2Peak.rt;
                me.lastIteration = iteration;
                logEntry(me);
                finalNrMatches++;
            }
        }
        lastIteration = iteration;

        // Stats lines number iterations from 1, so iteration 0 is reported as 1.
        String[] ms2FileList = newMatchesMap.keySet().toArray(new String[0]);
        for (int i = 0; i < ms2FileList.length; i++) {
            iterationStatsString += "Nr new matches at iteration " + (iteration + 1) + " for " + ms2FileList[i] +
                    ": " + newMatchesMap.get(ms2FileList[i]) + "\n";
        }

        return nrNewEntries;
    }

    private MatchEntry findEntry(AnnotatedFeatureCoordinate msPeak,
                                 AnnotatedFeatureCoordinate annotatedPeak) {

        // Uses the same (ms source, annotated source) key as addNewEntry; without a group for that
        // file pair, the pair is unknown.
        MatchEntries demPrim = get(getHashValue(msPeak.sourceName, annotatedPeak.sourceName));
        if (demPrim == null) return null;
        return (MatchEntry) demPrim.entriesMap.get(msPeak, annotatedPeak);
    }

    private void log(String txt) {
        if (logLevel == LOG_LEVEL_FULL) {
            System.out.println(txt);
        }
    }

    private void logEntry(MatchEntry me) {
        if (logLevel == LOG_LEVEL_FULL) {
            log(me.deltaRtInitial + "\t\t" + me.deltaRtPrevious + "\t\t" + me.deltaRtCurrent);
        }
    }

    public List<String> getDeltaRtInitialList(String ms2FileName,
                                              List<String> ms1FileNameList,
                                              boolean printPeakRt) {

        List<String> result = new ArrayList<String>();

        for (int i = 0; i < ms1FileNameList.size(); i++) {

            result.addAll(getDeltaRtInitialListMs2xMs1(ms2FileName, ms1FileNameList.get(i), printPeakRt));
        }

        return result;
    }

    public List<String> getDeltaRtInitialListMs2xMs1(String ms2FileName,
                                              String ms1FileName,
                                              boolean printPeakRt) {

        List<String> result = new ArrayList<String>();

        MatchEntries d = get(getHashValue(ms1FileName, ms2FileName));
        if (d == null) return result;

        for (int i = 0; i < d.entriesList.size(); i++) {
            MatchEntry me = d.entriesList.get(i);
            // Keeps only the pairs the constructor found; these are listed in rt order if a shift
            // estimate has already sorted the group.
            if (me.iterationFound == 0) {
                result.add((printPeakRt? me.ms1Peak.rt + "\t" : "" )
                        + me.deltaRtInitial);
            }
        }
        return result;
    }

    public List<String> getDeltaRtCurrentList(String ms2FileName,
                                              List<String> ms1FileNameList,
                                              boolean printPeakRt) {

        List<String> result = new ArrayList<String>();

        for (int i = 0; i < ms1FileNameList.size(); i++) {

            result.addAll(getDeltaRtCurrentListMs2xMs1(ms2FileName, ms1FileNameList.get(i), printPeakRt));
        }

        return result;
    }

    public List<String> getDeltaRtCurrentListMs2xMs1(String ms2FileName,
                                              String ms1FileName,
                                              boolean printPeakRt) {

        List<String> result = new ArrayList<String>();

        MatchEntries d = get(getHashValue(ms1FileName, ms2FileName));
        if (d == null) return result;

        for (int i = 0; i < d.entriesList.size(); i++) {
            MatchEntry me = d.entriesList.get(i);
            // Keeps only pairs reconfirmed by the most recent update, reporting their residual
            // shift.
            if (me.lastIteration == lastIteration) {
                result.add((printPeakRt? me.ms1Peak.rt + "\t" : "" )
                        + me.deltaRtCurrent);
            }
        }
        return result;
    }

    public List<String> getDeltaRtDiscoveredListMs2xMs1(String ms2FileName,
                                                     String ms1FileName,
                                                     boolean printPeakRt) {

        List<String> result = new ArrayList<String>();

        MatchEntries d = get(getHashValue(ms1FileName, ms2FileName));
        if (d == null) return result;

        for (int i = 0; i < d.entriesList.size(); i++) {
            MatchEntry me = d.entriesList.get(i);
            // Keeps pairs that are still matched at the last iteration but were first found after
            // iteration 0, reporting their raw initial shift.
            if (me.lastIteration == lastIteration && me.iterationFound > 0) {
                result.add((printPeakRt? me.ms1Peak.rt + "\t" : "" )
                        + me.deltaRtInitial);
            }
        }
        return result;
    }

    public String getStatsString() {

        String statsStr = "";
        statsStr += "Nr matches at start: " + initialNrMatches + "\n";
        statsStr += "Nr matches at end  : " + finalNrMatches + "\n";
        statsStr += iterationStatsString + "\n";
        statsStr += shiftDetectionStatsString;
        return statsStr;
    }

    public List<String> getDeltaPpmList(PeaksAndPeptidesMatcher peaksAndPeptidesMatcher,
                                        String ms2FileName,
                                        SyvaRaInput.MatchTable matchTable,
                                        int shiftTimeWindow) {

        List<String> result = new ArrayList<String>();
        // Clones are shifted using the entries of the last update, with the annotated file name as
        // the msFile argument.
        List<AnnotatedFeatureCoordinate> unmatchedAnnotatedMs2Peaks =
                peaksAndPeptidesMatcher.getUnmatchedAnnotatedMs2Peaks(ms2FileName, false);
        List<AnnotatedFeatureCoordinate> shiftedMsPeaks =
                getShiftedClonePeaks(ms2FileName,
                        peaksAndPeptidesMatcher.getMsPeaks(),
                        shiftTimeWindow,
                        lastIteration,
                        matchTable);
        for (int i = 0; i < unmatchedAnnotatedMs2Peaks.size(); i++) {

            AnnotatedFeatureCoordinate ms2Peak = unmatchedAnnotatedMs2Peaks.get(i);
            AnnotatedFeatureCoordinate bestMatch = null;
            double dif = Double.MAX_VALUE;
            for (int j = 0; j < shiftedMsPeaks.size(); j++) {
                AnnotatedFeatureCoordinate ms1Clone = shiftedMsPeaks.get(j);
                // Fixed tolerances of 30 rt units and 1000 ppm here; among the clones that pass,
                // the one closest in mz is chosen.
                if (MatcherThread.peaksMatch(ms2Peak, ms1Clone, 30, 1000,
                        matchTable)) {

                    double newDif = Math.abs(ms2Peak.mz - ms1Clone.mz);
                    if (newDif < dif) {
                        dif = newDif;
                        bestMatch = ms1Clone;
                    }
                }
            }

            if (bestMatch != null) {
                // Mass error in ppm, e.g. an annotated mz of 500 and a clone at 500.005 give 0.005
                // / 0.0005 = 10.
                double deltaPpm = (bestMatch.mz - ms2Peak.mz) / (ms2Peak.mz/1000000.0);
                result.add(deltaPpm + "\t" + ms2Peak.mz);
            }
        }

        return result;
    }

    /**
     * One matched pair: iterationFound is the iteration that first produced it, and lastIteration
     * is the latest iteration that confirmed it.
     */
    public static class MatchEntry {
        public int iterationFound;
        public int lastIteration;
        public String ms1File = "";
        public String ms2File = "";
        AnnotatedFeatureCoordinate ms1Peak;
        AnnotatedFeatureCoordinate ms2Peak;
        double deltaRtInitial = 0.0; // ms1Peak.rt - ms2Peak.rt
        double deltaRtPrevious = 0.0;
        double deltaRtCurrent = 0.0;
        /**
         * Scratch density score, overwritten on every calculateAvgShift call that selects this
         * entry.
         */
        double shiftPd = 0.0;
    }

    /**
     * All pairs for one file pair: the list supports rt-ordered scans, the multi-key map looks
     * entries up by (ms peak, annotated peak), and sorted records whether the list is still in rt
     * order.
     */
    public static class MatchEntries {
        boolean sorted = false;
        List<MatchEntry> entriesList = new ArrayList<MatchEntry>();
        MultiKeyMap entriesMap = new MultiKeyMap();

        void sort() {
            Collections.sort(entriesList,
                    new MatchEntryComparator());
            sorted = true;
        }

        private class MatchEntryComparator implements Comparator<MatchEntry> {

            /**
             * Orders by ascending ms peak rt, the order getEntries needs for its early exit.
             */
            public int compare(MatchEntry me1, MatchEntry me2) {
                if (me1.ms1Peak.rt < me2.ms1Peak.rt) {
                    return -1;
                }else if (me1.ms1Peak.rt > me2.ms1Peak.rt) {
                    return 1;
                }else {
                    return 0;
                }
            }
        }

        /**
         * Expects entriesList sorted by ms peak rt: the scan stops at the first rt past
         * rightBoundary, and both boundaries are inclusive.
         */
        public List<MatchEntry> getEntries(double leftBoundary, double rightBoundary, int currentIteration) {
            List<MatchEntry> result = new ArrayList<MatchEntry>();
            for (int i = 0; i < entriesList.size(); i++) {
                MatchEntry e = entriesList.get(i);
                if (e.ms1Peak.rt > rightBoundary) {
                    break;
                }
                if (e.ms1Peak.rt >= leftBoundary && e.lastIteration == currentIteration) {
                    result.add(e);
                }
            }
            return result;
        }
    }
}
