package syvara.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.FeatureCoordinate;
import syvara.io.SyvaRaInput;

/**
 * Finds matches between a subset of the ms peaks and a specific ms/ms file
 *
 */

public class MatcherThread extends Thread {
	private HashMap<String, List<AnnotatedFeatureCoordinate>> msPeaksMap;
	private HashMap<String, List<AnnotatedFeatureCoordinate>> msmsPeaksMap;
	private int rtTol;

	private int rtShiftDetectionWindow;
	
	private int mzTol;
	private double bucketHeight;
	private List<Matches> result;
	private String msmsSource;
	private List<AnnotatedFeatureCoordinate> annotatedPeakList;
	private List<AnnotatedFeatureCoordinate> msPeaks;
	private SyvaRaInput.MatchTable matchTable;
	private int iteration;
	private MatchMap matchMap;

	/**
	 * Constructor
	 * @param annotatedPeakList
	 * @param msPeaks
	 * @param msmsSource
	 * @param iteration - the current iteration in SyvaRa
	 * @param matchMap - the match map structure where the iterative match results are saved
	 * @param rtTol - the RT tolerance for the matching algorithm
	 * @param mzTol - the MZ tolerance for the matching algorithm
	 * @param rtShiftDetectionWindow - the size of window used to determine the average RT shift between two samples based on the MS peaks
	 * @param matchTable - a match table indicating the allowed matches
	 * @param bucketHeight - the bucket height for the hashing algorithms, used for quick matching
	 */
	public MatcherThread(List<AnnotatedFeatureCoordinate> annotatedPeakList,
						 List<AnnotatedFeatureCoordinate> msPeaks,
						 String msmsSource, int iteration, MatchMap matchMap,
						 int rtTol, int mzTol,
						 int rtShiftDetectionWindow, SyvaRaInput.MatchTable matchTable, double bucketHeight) {
		this.msmsSource = msmsSource;
		this.annotatedPeakList = annotatedPeakList;
		this.msPeaks = msPeaks;
		this.iteration = iteration;
		this.matchMap = matchMap;
		this.rtTol = rtTol;
		this.mzTol = mzTol;

		this.rtShiftDetectionWindow = rtShiftDetectionWindow;
		this.bucketHeight = bucketHeight;
		this.matchTable = matchTable;
	}	

	public void run() {
		msmsPeaksMap = getPeaksHashMap
				(getMsmsPeakListForSource(annotatedPeakList, msmsSource),
						rtTol, bucketHeight);
		// Iteration 0 matches raw ms peaks. Later iterations match clones shifted using the
		// entries refreshed in the previous iteration.
		if (iteration == 0) {
			msPeaksMap = getPeaksHashMap(msPeaks, rtTol, bucketHeight);
		}else {
			msPeaksMap = getPeaksHashMap(matchMap.getShiftedClonePeaks(msmsSource,
					msPeaks, rtShiftDetectionWindow, iteration - 1, matchTable), rtTol, bucketHeight);
		}
		this.result = new ArrayList<MatcherThread.Matches>();

		// Annotated peaks are walked bucket by bucket; the bucket key is passed on so neighbours
		// can be probed without rehashing.
		for (Map.Entry<String, List<AnnotatedFeatureCoordinate>> entry : msmsPeaksMap.entrySet())
			for (int i = 0; i < entry.getValue().size(); i++) {
				AnnotatedFeatureCoordinate annotatedPeak = entry.getValue().get(i);
				Matches result = getMatches(entry.getKey(), annotatedPeak, msPeaksMap, rtTol, mzTol);
				// Only annotated peaks with at least one hit are reported.
				if (result.matchList.size() > 0) {
					this.result.add(result);
				}
			}

	}
	
	private List<AnnotatedFeatureCoordinate> getMsmsPeakListForSource(List<AnnotatedFeatureCoordinate> annotatedPeakList,
	 																  String source) {
		
		List<AnnotatedFeatureCoordinate> result = new ArrayList<AnnotatedFeatureCoordinate>();
		for (int i=0; i<annotatedPeakList.size(); i++) {
	
			if (annotatedPeakList.get(i).sourceName.equals(source)) {
				result.add(annotatedPeakList.get(i));
			}
		}
		
		return result;		
	}

	/**
	 * Transforms the {@code peaks} list into a HashMap used for quick matching using hashing techniques
	 * This mapping divides the RT x MZ space into cells
	 * The name of the cell is returned by @getHashValue
	 * @param peaks
	 * @param rtTol
	 * @param bucketHeight
	 * @return
	 */
	public static HashMap<String, List<AnnotatedFeatureCoordinate>> getPeaksHashMap
			(List<AnnotatedFeatureCoordinate> peaks, int rtTol, double bucketHeight) {
		
		HashMap<String, List<AnnotatedFeatureCoordinate>> peaksMap
				= new HashMap<String, List<AnnotatedFeatureCoordinate>>();
		for (int i = 0; i < peaks.size(); i++) {
			AnnotatedFeatureCoordinate p = peaks.get(i);
			String hv = getHashValue(p, rtTol, bucketHeight);
			List<AnnotatedFeatureCoordinate> l = peaksMap.get(hv);
			if (l == null) {
				l = new ArrayList<AnnotatedFeatureCoordinate>();
				peaksMap.put(hv, l);
			}
			l.add(p);
		}
		return peaksMap;
	}
	
	private static String getHashValue(FeatureCoordinate p, int rtTol,
			double bucketHeight) {
		return getHashValue(p.rt, p.mz, rtTol, bucketHeight);
	}
	
	public static String getHashValue(double rt, double mz, int rtTol,
			double bucketHeight) {
		// RT bucket index
		long rt1 = Math.round(rt);
		long rt2 = rt1 / rtTol;

		// MZ bucket index
		long mz1 = (long) Math.floor(mz / bucketHeight);

		// The returned string uses the "rt,mz" format that getBucketIdsList parses.
		return "" + rt2 + "," + mz1;
	}

	private Matches getMatches(String bucketStr,
							   AnnotatedFeatureCoordinate annotatedPeak, 
							   HashMap<String, List<AnnotatedFeatureCoordinate>> peaksMap, 
							   int rtTol, 
							   int mzTol) {

		Matches matches = new Matches(annotatedPeak);
		
		List<String> bucketList = getBucketIdsList(bucketStr, mzTol, annotatedPeak.mz);
		for (int i = 0; i < bucketList.size(); i++) {

			List<AnnotatedFeatureCoordinate> peakList = peaksMap.get(bucketList.get(i));
			if (peakList == null) {
				continue;
			}
			for (int j = 0; j < peakList.size(); j++) {
				AnnotatedFeatureCoordinate peak = peakList.get(j);
				if (peaksMatch(annotatedPeak, peak, rtTol, mzTol, matchTable)) {
					matches.matchList.add(peak);
					// This running sum has the opposite sign to MatchMap's deltaRtInitial
					// (annotated minus ms).
					matches.totalRtShift += annotatedPeak.rt - peak.rt;
				}
			}
		}

		return matches;
	}
	
	public static boolean peaksMatch(AnnotatedFeatureCoordinate annotatedPeak,
   									 FeatureCoordinate peak, 
									 int rtTol, 
									 int mzTol,
									 SyvaRaInput.MatchTable matchTable) {
		if (matchTable.getMatchOnSameSourceOnly() 
				&& !matchTable.isSameSource(peak.sourceName,
					annotatedPeak.sourceName)) {
			return false;
		}
		// A null code list disables naming convention filtering.
		if (matchTable.getNamingConventionCodesForMatching() != null 
				&& !matchTable.isMatchableAccordingToNamingConvention(peak.sourceName,
				annotatedPeak.sourceName)) {
			return false;
		}
		
		// mzTol is in ppm, and the tolerance scales with the annotated mz. For example, 10 ppm at
		// mz 500 allows 0.005.
		double mzTolFactor = (double)mzTol / 1000000;
		boolean match = false;
		if (Math.abs(annotatedPeak.rt - peak.rt) <= rtTol
				&& Math.abs(annotatedPeak.mz - peak.mz) <= (annotatedPeak.mz * mzTolFactor)) {
			match = true;
		}
		if (match) {
			// Charge is checked only when both peaks have a nonzero charge, so a zero charge
			// matches any charge.
			if (annotatedPeak.getChargeState() != 0 && peak.getChargeState() != 0) {
				if (annotatedPeak.getChargeState() == peak.getChargeState()) {
					match = true;
				}else {
					match = false;
				}
			}
		}
		return match;
	}

	private List<String> getBucketIdsList(String bucketStr, int mzTol, double mz) {

		// This is how many mz buckets the ppm tolerance spans, plus one to cover a peak that falls
		// just across a bucket edge. For example, 10 ppm at mz 500 with a height of 0.001 gives 5,
		// so 6 neighbours are probed on each side.
		int bucketTol = (int) Math.floor((mz * (((double) mzTol) / 1000000)) / bucketHeight);

		return getBucketIdsList(bucketStr, bucketTol+1);
	}

	/**
	 * Returns a list of neighbouring buckets in the hashing algorithm
	 * @param bucketStr
	 * @param bucketTol
	 * @return
	 */
	public static List<String> getBucketIdsList(String bucketStr, int bucketTol) {
		
		List<String> result = new ArrayList<String>();
		int rt = Integer.parseInt(bucketStr.split(",")[0]);

		int mz = Integer.parseInt(bucketStr.split(",")[1]);

		// Negative rt and mz bucket indices are skipped on the low side. The high side is never
		// bounded, because lookups of missing keys just return null.
		if (rt > 0) {
			result.add((rt - 1) + "," + mz);
			for (int i = 0; i < bucketTol; i++) {
				result.add((rt - 1) + "," + (mz + (i + 1)));
				if ((mz - (i + 1)) >= 0) {
					result.add((rt - 1) + "," + (mz - (i + 1)));
				}				
			}
		}
		result.add((rt + 1) + "," + mz);
		for (int i=0; i<bucketTol; i++) {
			result.add((rt + 1) + "," + (mz + (i+1)));
			if ((mz-(i+1))>=0) {
				result.add((rt + 1) + "," + (mz - (i+1)));
			}
		
		}
		// The result holds 3 rt rows of 2·bucketTol+1 mz buckets each, fewer near zero.
		result.add(rt + "," + mz);
		for (int i=0; i<bucketTol; i++) {
			result.add(rt + "," + (mz + (i+1)));
			if ((mz-(i+1))>=0) {
				result.add(rt + "," + (mz - (i+1)));
			}
		}
		
		return result;
	}

	public List<Matches> getResult() {
		return result;
	}

	public static class Matches {
		AnnotatedFeatureCoordinate annotatedPeak;
		List<AnnotatedFeatureCoordinate> matchList = new ArrayList<AnnotatedFeatureCoordinate>();		
		double totalRtShift = 0;
		
		public Matches(AnnotatedFeatureCoordinate annotatedPeak) {
			this.annotatedPeak = annotatedPeak;
		}
	}
}
