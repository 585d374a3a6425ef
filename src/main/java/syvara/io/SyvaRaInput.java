/*
 * Chooses a parser by a case-insensitive format label and, through MatchTable, limits MS1 peaks
 * and MS/MS-annotated peaks to sources that have a partner in the other set. parsePeaksFile
 * handles APML, MPL and PROGENESIS and keeps the parser's unmarshalled object in a public field.
 * parseAnnotatedPeaksFile handles APML and MZID, and the MZID branch reads readAsFileSets, so
 * setReadAsFileSets must be called first to change it. MatchTable computes its matchable source
 * lists once in the constructor, the filtered-list getters then read them, and naming-convention
 * checks are cached per name pair.
 */
package syvara.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.tool.Troubleshooter;

public class SyvaRaInput {

	/**
	 * Each call to parsePeaksFile overwrites this with the chosen parser's object; for PROGENESIS
	 * that object is the file path.
	 */
	public Object unmarshalledMsPeaks;
	private boolean readAsFileSets = false;
	private Troubleshooter troubleshooter;
	
	public SyvaRaInput(Troubleshooter troubleshooter) {
		this.troubleshooter = troubleshooter;
	}
	
	public void setReadAsFileSets(boolean readAsFileSets) {
		this.readAsFileSets = readAsFileSets;
	}
	/**
	 * Called for separate invocation of just parsing 
	 * 
	 * @param filePath
	 * @param inputLabel
	 * @return
	 * @throws JAXBException
	 * @throws IOException 
	 */
	public List<AnnotatedFeatureCoordinate> parsePeaksFile(String filePath, String inputLabel) throws JAXBException, IOException {
		// Labels are compared ignoring case; any other label throws a RuntimeException.
		if("APML".equalsIgnoreCase(inputLabel)) {
			ApmlInput apmlInput = new ApmlInput(troubleshooter, null);
			List<AnnotatedFeatureCoordinate> apmlPeaks = apmlInput.parseAsSimplePeaks(filePath);
			unmarshalledMsPeaks = apmlInput.getUnmarshalledMsPeaks();
			return apmlPeaks;
		} else if("MPL".equalsIgnoreCase(inputLabel)) {
			MPLInput mplInput = new MPLInput(troubleshooter);
			List<AnnotatedFeatureCoordinate> mplPeaks = mplInput.parseAsSimplePeaks(filePath);
			unmarshalledMsPeaks = mplInput.getUnmarshalledMsPeaks();
			return mplPeaks;
		} else if("PROGENESIS".equalsIgnoreCase(inputLabel)) {
			ProgenesisInput progenesisInput = new ProgenesisInput(troubleshooter);
			List<AnnotatedFeatureCoordinate> progenesisPeaks = progenesisInput.parseAsSimplePeaks(filePath);
			unmarshalledMsPeaks = progenesisInput.getUnmarshalledMsPeaks();
			return progenesisPeaks;
		} else {
			throw new RuntimeException("Input file format [" + inputLabel + "] not yet supported");
		}
	}

	/**
	 * Called as part of processing pipeline with secondary file path
	 * 
	 * @param msmsAnnotationPath
	 * @param msmsFormatLabel
	 * @param ms1AnnotationPath
	 * @param indicesOfTargetedFileSets
	 * @return
	 * @throws Exception 
	 */
	public List<AnnotatedFeatureCoordinate> parseAnnotatedPeaksFile(
			String msmsAnnotationPath, String msmsFormatLabel, String ms1AnnotationPath, int [] indicesOfTargetedFileSets) throws Exception {
		// Only the MZID branch uses ms1AnnotationPath and readAsFileSets; the APML branch reads
		// the MS/MS path and the targeted indices alone.
		if("APML".equalsIgnoreCase(msmsFormatLabel)) {
			return (new ApmlInput(troubleshooter, null)).parseAsAnnotatedPeaks(
					msmsAnnotationPath, indicesOfTargetedFileSets);
		} else if("MZID".equalsIgnoreCase(msmsFormatLabel)) {
			MzMLAndOrMzIdentMLInput mzIdentMLInput = new MzMLAndOrMzIdentMLInput(troubleshooter, null);
			boolean storeSpectrumPeaks = false;
			return (mzIdentMLInput.parseAsAnnotatedPeaks(ms1AnnotationPath, msmsAnnotationPath, 
					readAsFileSets, indicesOfTargetedFileSets, true, storeSpectrumPeaks));
		} else {
			throw new RuntimeException("Input file format [" + msmsFormatLabel + "] not supported");
		}
	}


	/**
	 * Structure for matching ms1 and msms
	 */
	public static class MatchTable {
		
		private List<AnnotatedFeatureCoordinate> msPeakLists;
		private List<AnnotatedFeatureCoordinate> annotatedPeakList;
		private boolean matchOnSameSourceOnly;
		private String[] namingConventionCodesForMatching = null;
		/**
		 * Caches naming-convention results keyed by "name1,name2", so the reversed pair is
		 * computed and stored separately.
		 */
		private Map<String, Boolean> matchableCache = new HashMap<String, Boolean>();
		
		private List<String> listOfMatchableMsSources;
		private List<String> listOfMatchableMsMsSources;
		
		public MatchTable(List<AnnotatedFeatureCoordinate> msPeakLists,
				List<AnnotatedFeatureCoordinate> annotatedPeakList,
				String namingConventionCodesForMatching,
				boolean matchOnSameSourceOnly) {
			this.msPeakLists = msPeakLists;
			this.annotatedPeakList = annotatedPeakList;
			// Codes are comma-separated, so "A,B" gives ["A","B"]; a null or empty string leaves
			// the array null, which switches naming-convention matching off.
			if(namingConventionCodesForMatching!=null && namingConventionCodesForMatching.length()>0) {
				this.namingConventionCodesForMatching = namingConventionCodesForMatching.split(",");
			}
			this.matchOnSameSourceOnly = matchOnSameSourceOnly;
			// The two matching modes exclude each other, and enabling both throws.
			if(this.matchOnSameSourceOnly && this.namingConventionCodesForMatching!=null) {
				throw new RuntimeException("Invalid options: either match on same source only OR match according to naming convention");
			}
		
			List<String> listOfSourceFilesInMpl = InputUtils.getSources(this.msPeakLists);
			List<String> listOfSourceFilesInMsms = InputUtils.getSources(this.annotatedPeakList);

			// Matchable sources are computed in both directions, so each side keeps only sources
			// that have a partner on the other side.
			listOfMatchableMsSources = this.getListOfMatchableSources(listOfSourceFilesInMpl,
			listOfSourceFilesInMsms);
			listOfMatchableMsMsSources = this.getListOfMatchableSources(listOfSourceFilesInMsms,
			listOfSourceFilesInMpl);
			
		}

		private List<String> getListOfMatchableSources(
				List<String> listOfSourceFileSet1,
				List<String> listOfSourceFileSet2) {

			List<String> listOfMatchableMsSources = new ArrayList<String>();
	
			// With neither mode on, the input list itself is returned as the matchable list.
			if(getMatchOnSameSourceOnly() || getNamingConventionCodesForMatching() != null) {
				for(String sourceSet1: listOfSourceFileSet1) {
					if(hasCouple(listOfSourceFileSet2, sourceSet1)) {
						listOfMatchableMsSources.add(sourceSet1);
					}
				}
			} else {
				listOfMatchableMsSources = listOfSourceFileSet1;
			}			
			return listOfMatchableMsSources;
		}

		/**
		 * Returns true at the first partner found. The containment test runs first even in
		 * naming-convention mode, so a substring match counts regardless of codes and skips the
		 * convention check, which would otherwise throw for names lacking a code.
		 */
		public boolean hasCouple(List<String> listOfFileNames2, String filename1) {
			boolean hasCouple = false;
			for(int k=0;k<listOfFileNames2.size();k++) {
				if(isSameSource(listOfFileNames2.get(k), filename1)
						|| (getNamingConventionCodesForMatching()!=null && isMatchableAccordingToNamingConvention(listOfFileNames2.get(k), filename1)) ) {
					hasCouple = true;
					break;
				}
			}
			return hasCouple;
		}
		
		public String[] getNamingConventionCodesForMatching() {
			return namingConventionCodesForMatching;
		}

		public boolean getMatchOnSameSourceOnly() {
			return matchOnSameSourceOnly;
		}

		/**
		 * With neither mode on, the original list is returned; otherwise a new list holds only
		 * peaks whose sourceName is in the matchable MS list.
		 */
		public List<AnnotatedFeatureCoordinate> getFilteredMsPeakLists() {
			if(!matchOnSameSourceOnly && namingConventionCodesForMatching==null) {
				return msPeakLists;
			} else {
				List<AnnotatedFeatureCoordinate> filteredPeakLists = new ArrayList<AnnotatedFeatureCoordinate>();
				for(AnnotatedFeatureCoordinate peak:msPeakLists) {
					if(listOfMatchableMsSources.contains(peak.sourceName)) {
						filteredPeakLists.add(peak);
					}
				}
				return filteredPeakLists;
			}
		}

		/**
		 * Mirrors getFilteredMsPeakLists for the annotated side, using the matchable MS/MS source
		 * list.
		 */
		public List<AnnotatedFeatureCoordinate> getFilteredAnnotatedPeakList() {
			if(!matchOnSameSourceOnly && namingConventionCodesForMatching==null) {
				return annotatedPeakList;
			} else {
				List<AnnotatedFeatureCoordinate> filteredAnnotatedPeaks = new ArrayList<AnnotatedFeatureCoordinate>();
				for(AnnotatedFeatureCoordinate peak:annotatedPeakList) {
					if(listOfMatchableMsMsSources.contains(peak.sourceName)) {
						filteredAnnotatedPeaks.add(peak);
					}
				}
				return filteredAnnotatedPeaks;
			}
		}
		
		
		/**
		 * Names match when either contains the other, so "run1" matches "run1_ms2.mzid" and also
		 * "run10".
		 */
		public boolean isSameSource(String sourceName1, String anotherSourceName) {
			
			//default approach, either name contains the other
			if(sourceName1.contains(anotherSourceName) || anotherSourceName.contains(sourceName1)) {
				return true;
			}
			return false;
		}
		
		/**
		 * Each name takes the index of the last code it contains, and the pair matches only when
		 * both indices are equal; with codes ["S1","X2"], "a_S1" and "b_S1.mzid" both get 0 and
		 * match. A name containing no code throws, and nothing is cached for that pair.
		 */
		public boolean isMatchableAccordingToNamingConvention(String sourceName1, String anotherSourceName) {
			String key = sourceName1 + "," + anotherSourceName;
			Boolean hasTest = matchableCache.get(key);
			if(hasTest==null) {
				int indx1 = -1;
				int indx2 = -1;
				for(int i=0;i<namingConventionCodesForMatching.length;i++) {
					String nCode = namingConventionCodesForMatching[i];
					if(sourceName1.contains(nCode)) {
						indx1 = i;
					}
					if(anotherSourceName.contains(nCode)) {
						indx2 = i;
					}
				}
				if(indx1==-1 || indx2==-1) {
					throw new RuntimeException("Naming convention codes not found in names " + sourceName1 + " OR " + anotherSourceName);
				} else if(indx1==indx2) {
					hasTest = true;
				} else {
					hasTest = false;
				}
				matchableCache.put(key, hasTest);
			}
			return hasTest;
		}
	}
}
