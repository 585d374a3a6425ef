package syvara.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.InputUtils;
import syvara.io.SyvaRaInput;

public class PeaksAndPeptidesMatcher {

  private List<AnnotatedFeatureCoordinate> msPeaks;
  private List<AnnotatedFeatureCoordinate> ms2PeakList;

  private int nrMsPeaks = 0; // total nr ms peaks
  private int nrMs2Peaks = 0; // total nr ms2 peaks, excluding "generatedFromOtherChargeState"
  private int nrGeneratedMs2Peaks = 0; // total nr ms2 peaks generated from other charge states
  private int nrSourceAnnotatedPeaks = 0; // ms2 peaks with annotations (= source annotated)
  private int nrSecondaryMatches = 0; // total secondary matches of ms2 to ms
  private int nrMatchedMsPeaks = 0; // total (primary matched) ms peaks
  private int nrMatchedMs2Peaks = 0; // total (primary matched) ms2 peaks
  private int nrAnnotatedMsPeaks = 0; // ms peaks with annotations (secondary matches)
  private int nrMatchedAnnotatedMs2Peaks = 0; // source annotated ms2 peaks with (primary) matches
  private int totalNrMatches = 0; // total nr of matches ms to ms/ms, including "generatedFromOtherChargeState" and secondary matches
  private int totalChargeStateMatches = 0; // total nr of peptide-sharing feature pairs from different charge state
  private int nrNotUsedPeptides = 0;
  private int currentMzTol = 0;
  private int currentRtTol = 0;
  private double bucketHeight;
  private MatchMap matchMap;

  // keys are peptides; Boolean items indicate whether corresponding peptide has been IDd, i.e. whether it is used in the (iterative) matching process, or not
  private Map<String, Boolean> peptidesAndMatchInfo = new HashMap<String, Boolean>();

  private List<String> msmsSources = null; // list of sources for ms/ms peaks
  private List<String> msSources = null; // list of sources for ms peaks

  /**
   * Counts ms2 peaks split by whether they were generated from another charge state, and registers
   * every peptide of the non-generated annotated peaks as not yet used; a duplicate sequence keeps
   * a single entry.
   */
  public PeaksAndPeptidesMatcher(List<AnnotatedFeatureCoordinate> msPeaks, List<AnnotatedFeatureCoordinate> ms2PeakList) {

    this.msPeaks = msPeaks;
    this.ms2PeakList = ms2PeakList;

    for (int i = 0; i < this.ms2PeakList.size(); i++) {

      if (this.ms2PeakList.get(i).generatedFromOtherChargeState) nrGeneratedMs2Peaks++;
      else {

        nrMs2Peaks++;

        if (this.ms2PeakList.get(i).getAnnotations().size() > 0) {

          nrSourceAnnotatedPeaks++;

          for (int j = 0; j < this.ms2PeakList.get(i).getAnnotations().size(); j++) {

            AnnotatedFeatureCoordinate.Ppid ppid = this.ms2PeakList.get(i).getAnnotations().get(j);

            peptidesAndMatchInfo.put(ppid.peptideSequence, false);

          }

        }

      }

    }

    nrMsPeaks = this.msPeaks.size();

  }

  public List<AnnotatedFeatureCoordinate> process(int rtTol, int mzTol, int rtShiftDetectionWindow, SyvaRaInput.MatchTable matchStrategy) throws InterruptedException {

    // init
    currentMzTol = mzTol;
    currentRtTol = rtTol;

    // we calculate bucketHeight in Daltons
    bucketHeight = 1000 * (mzTol/ 1000000.0);

    // get externally supplied sources of msms peaks
    List<String> msmsSources = getMsmsSources();

    int nrPrimaryMatches = -1;
    List<MatcherThread.Matches> allMatches = null;

    // Run 0 only builds the match map and leaves nrPrimaryMatches at -1, so the loop always runs
    // at least twice and stops on the first later run whose update reports zero primary matches.
    for (int run=0; nrPrimaryMatches!=0; run++) {

      List<MatcherThread> matchThreads = new ArrayList<MatcherThread>();
      for (int i = 0; i < msmsSources.size(); i++) {

        String currentSource = msmsSources.get(i);

        MatcherThread matchThread = new MatcherThread(ms2PeakList, msPeaks, currentSource, run, matchMap, rtTol, mzTol, rtShiftDetectionWindow, matchStrategy, bucketHeight);
        // run() executes the matching on this thread, so the sources are processed one after
        // another and join() below returns once that work is done.
        matchThread.run();
        matchThreads.add(matchThread);

      }

      allMatches = new ArrayList<MatcherThread.Matches>();
      for (int i = 0; i < matchThreads.size(); i++) {
        MatcherThread matchThread = matchThreads.get(i);
        matchThread.join();
        allMatches.addAll(matchThread.getResult());
      }

      // Later runs pass the map built here into each MatcherThread, so it must exist before run 1
      // starts.
      if (run == 0) matchMap = new MatchMap(allMatches);
      else nrPrimaryMatches = matchMap.update(allMatches, run);

    }

    // Only the matches from the final run are annotated onto the ms peaks.
    annotate(allMatches);
    // Thrown after annotation, so the peaks already carry whatever flags were set even though no
    // result is returned.
    if (totalNrMatches == 0) throw new RuntimeException("No matches found. Please check your data to make sure the files are compatible.");
    return msPeaks;

  }

  public List<String> getMsmsSources() {

    if (msmsSources == null) msmsSources = InputUtils.getSources(ms2PeakList);

    return msmsSources;

  }

  public List<String> getMsSources() {

    if (msSources == null) msSources = InputUtils.getSources(msPeaks);

    return msSources;

  }

  /**
   * Marks matched peaks, copies the ms2 annotations onto the clone source of each matched ms peak
   * with the rt difference, and flags those peptides as used.
   */
  private void annotate(List<MatcherThread.Matches> matches) {

    for (int i = 0; i < matches.size(); i++) {

      MatcherThread.Matches currentMatches = matches.get(i);

      currentMatches.annotatedPeak.matched = true;
      totalNrMatches += currentMatches.matchList.size();
      // Generated peaks are counted both here and in totalNrMatches.
      if (currentMatches.annotatedPeak.generatedFromOtherChargeState) totalChargeStateMatches += currentMatches.matchList.size();

      List<AnnotatedFeatureCoordinate.Ppid> ppids = currentMatches.annotatedPeak.getAnnotations();

      for (int j = 0; j < currentMatches.matchList.size(); j++) {

        AnnotatedFeatureCoordinate matchedPeak = currentMatches.matchList.get(j);

        AnnotatedFeatureCoordinate matchedPeakCloneSource = matchedPeak.cloneSource;

        if (matchedPeakCloneSource.matched) nrSecondaryMatches++; // a repeated match to an already matched ms peak counts as secondary
        matchedPeakCloneSource.matched = true;

        // The rt difference is matched peak minus ms2 peak, e.g. 120.5 - 118.0 = 2.5.
        matchedPeakCloneSource.addAnnotationsIfAny(ppids, matchedPeak.rt - currentMatches.annotatedPeak.rt);

        // A peptide that only occurs on a generated ms2 peak is added here as a new key, so the
        // key count can exceed what the constructor registered.
        for (int k = 0; k < ppids.size(); k++) peptidesAndMatchInfo.put(ppids.get(k).peptideSequence, true);

      }

    }

  }

  public int getNrUniquePeptides() {

    return peptidesAndMatchInfo.keySet().size();

  }

  /**
   * Computed once and cached, but a true result of zero is recomputed on every call.
   */
  public int getNrNotUsedPeptides() {

    if (nrNotUsedPeptides == 0) {

      Iterator<String> iterator = peptidesAndMatchInfo.keySet().iterator();

      while (iterator.hasNext()) {

        String currentKey = iterator.next();

        if (peptidesAndMatchInfo.get(currentKey) == false) nrNotUsedPeptides++;

      }

    }

    return nrNotUsedPeptides;

  }

  public Map<String, Boolean> getPeptidesAndMatchInfo() {

    return peptidesAndMatchInfo;

  }

  public int getNrMsPeaks() {

    return nrMsPeaks;

  }

  public int getNrSourceAnnotatedPeaks() {

    return nrSourceAnnotatedPeaks;

  }

  /**
   * Zero doubles as "not yet counted", so these cached counts are recounted whenever the result is
   * zero and never refreshed after that.
   */
  public int getNrMatchedMsPeaks() {

    if (nrMatchedMsPeaks == 0) for (int i = 0; i < msPeaks.size(); i++) {

      if (msPeaks.get(i).matched) nrMatchedMsPeaks++;

    }

    // for distinct ms peaks that have >= 1 matches
    return nrMatchedMsPeaks;

  }

  public int getNrMatchedMs2Peaks() {

    if (nrMatchedMs2Peaks == 0) for (int i = 0; i < ms2PeakList.size(); i++) {

      if (ms2PeakList.get(i).matched) nrMatchedMs2Peaks++;

    }

    return nrMatchedMs2Peaks;

  }

  public int getNrMatchedAnnotatedMs2Peaks() {

    if (nrMatchedAnnotatedMs2Peaks == 0) for (int i = 0; i < ms2PeakList.size(); i++) {

      if (ms2PeakList.get(i).matched && ms2PeakList.get(i).getAnnotations().size() > 0) nrMatchedAnnotatedMs2Peaks++;

    }

    return nrMatchedAnnotatedMs2Peaks;

  }

  public int getTotalNrMatches() {

    return totalNrMatches;

  }

  public int getTotalChargeStateMatches() {

    return totalChargeStateMatches;

  }

  public int getCurrentMzTol() {

    return currentMzTol;

  }

  public int getCurrentRtTol() {

    return currentRtTol;

  }

  public MatchMap getMatchMap() {

    return matchMap;

  }

  public int getNrGeneratedMs2Peaks() {

    return nrGeneratedMs2Peaks;

  }

  public int getNrMs2Peaks() {

    return nrMs2Peaks;

  }

  public int getNrAnnotatedMsPeaks() {

    if (nrAnnotatedMsPeaks == 0) {

      for (int i = 0; i < msPeaks.size(); i++) {

        if (msPeaks.get(i).getAnnotations().size() > 0) nrAnnotatedMsPeaks++;

      }

    }

    return nrAnnotatedMsPeaks;

  }

  public int getTotalNrSecondaryMatches() {

    return nrSecondaryMatches;

  }

  public List<AnnotatedFeatureCoordinate> getMsPeaks() {

    return msPeaks;

  }

  /**
   * Returns unmatched, annotated ms2 peaks of one source; with excludeGenerated set, peaks
   * generated from other charge states are left out.
   */
  public List<AnnotatedFeatureCoordinate> getUnmatchedAnnotatedMs2Peaks(String source, boolean excludeGenerated) {

    List<AnnotatedFeatureCoordinate> list = new ArrayList<AnnotatedFeatureCoordinate>();

    for (int i = 0; i < ms2PeakList.size(); i++) {

      AnnotatedFeatureCoordinate ms2Peak = ms2PeakList.get(i);

      if (!ms2Peak.matched && ms2Peak.getAnnotations().size() > 0 && ms2Peak.sourceName.equals(source) && (!excludeGenerated || excludeGenerated && !ms2Peak.generatedFromOtherChargeState)) list.add(ms2Peak);

    }

    return list;

  }

}
