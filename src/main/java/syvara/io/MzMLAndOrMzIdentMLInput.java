/*
 * Turns mass spectrometry search results into AnnotatedFeatureCoordinate objects, using mzIdentML
 * identification files and, optionally, the matching mzML spectrum files, each unmarshalled with
 * JAXB. When both formats are given, the files are unmarshalled one pair at a time into a map
 * keyed by source name, and every complete pair is then walked. When only mzIdentML is given,
 * precursor m/z and charge come from the identification items and retention time is zero. Each
 * spectrum identification result becomes one feature: its spectrumID gives an mzML spectrum index,
 * and its items become peptide identifications grouped by substituted sequence. Those
 * identifications are resolved through an id-indexed sequence collection. The troubleshooter and
 * statistical-measure names passed to the constructor are used on every parse.
 */
package syvara.io;

import com.mitaren.general.FileSet;
import com.mitaren.general.Utils;
import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.Protein;
import syvara.core.entities.SpectrumPeak;
import syvara.parsers.mzidentml.jaxb.AbstractParamType;
import syvara.parsers.mzidentml.jaxb.AnalysisSoftwareType;
import syvara.parsers.mzidentml.jaxb.CVParamType;
import syvara.parsers.mzidentml.jaxb.DBSequenceType;
import syvara.parsers.mzidentml.jaxb.ModificationType;
import syvara.parsers.mzidentml.jaxb.MzIdentMLType;
import syvara.parsers.mzidentml.jaxb.PeptideEvidenceRefType;
import syvara.parsers.mzidentml.jaxb.PeptideEvidenceType;
import syvara.parsers.mzidentml.jaxb.PeptideType;
import syvara.parsers.mzidentml.jaxb.SequenceCollectionType;
import syvara.parsers.mzidentml.jaxb.SpectraDataType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationItemType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationListType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationProtocolType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationResultType;
import syvara.parsers.mzidentml.jaxb.SubstitutionModificationType;
import syvara.parsers.mzml.jaxb.BinaryDataArrayType;
import syvara.parsers.mzml.jaxb.MzMLType;
import syvara.parsers.mzml.jaxb.ObjectFactory;
import syvara.parsers.mzml.jaxb.ParamGroupType;
import syvara.parsers.mzml.jaxb.PrecursorType;
import syvara.parsers.mzml.jaxb.ScanType;
import syvara.parsers.mzml.jaxb.SpectrumType;
import syvara.tool.Troubleshooter;

public class MzMLAndOrMzIdentMLInput {

	
	/**
	 * When null, every parsed feature is passed on to InputUtils. Otherwise only the features its
	 * select method accepts are passed on.
	 */
	private Troubleshooter troubleshooter;
	/**
	 * CV accessions listed here go into a feature's statistical measures instead of its search
	 * scores. When null, every CV param is treated as a score.
	 */
	private List<String> statisticalMeasuresNames;

	public MzMLAndOrMzIdentMLInput(Troubleshooter troubleshooter, List<String> statisticalMeasuresNames) {
		this.troubleshooter = troubleshooter;
		this.statisticalMeasuresNames = statisticalMeasuresNames;
	}


	public Object getUnmarshalledMsPeaks() {
		return null;
	}


	public List<AnnotatedFeatureCoordinate> parseAsSimplePeaks(String mzMlFileName) throws JAXBException {
		throw new RuntimeException("mzML format not yet supported for MS1 data");
	}


	/**
	 * In file-set mode both names are opened as FileSets, and the mzML and mzIdentML files are
	 * paired by their position in the two file lists. Otherwise the two names are taken as one
	 * pair. All pairs are unmarshalled before any feature is built.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsAnnotatedPeaks(String mzMLFileName, String mzIdentMLFileName, 
			boolean mayBeFileSets, int[] loadRows, boolean requireRetentionTime, boolean storeSpectrumPeaks) throws Exception {
		Map<String, MzMLMzIdentMLCombi> mzMLMzIdentMLCombis = new HashMap<String, MzMLMzIdentMLCombi>();
		if (mayBeFileSets) {
			FileSet fsMzml = new FileSet(mzMLFileName);
			fsMzml.excludeFileName("fileSetFile.xml");
			FileSet fsMzIdentMl = new FileSet(mzIdentMLFileName);
			fsMzIdentMl.excludeFileName("fileSetFile.xml");
			try {
				// Pairing is by position, so both sets must hold the same number of files after
				// the set descriptor file is excluded.
				if (fsMzml.getFileNames().size() != fsMzIdentMl.getFileNames().size()) {
					throw new Exception("The given mzML and mzIdentML datasets are incompatible because "
							+ "they have different number of files");
				}
				for (int i = 0; i < fsMzml.getFileNames().size(); i++) {
					unmarshalAndArrangeInCouplesMap(fsMzml.getFileNames().get(i), fsMzIdentMl.getFileNames().get(i), 
							mzMLMzIdentMLCombis, null);
				}
			} finally {
				// The finally block releases both file sets even when unmarshalling or the count
				// check throws.
				fsMzml.cleanUp();
				fsMzIdentMl.cleanUp();
			}
		} else {
			unmarshalAndArrangeInCouplesMap(mzMLFileName, mzIdentMLFileName, mzMLMzIdentMLCombis, ".");//single pair shares one fixed source name
		}
		return parseAsMzMLAndMzIdentMLAnnotatedPeaks(mzMLMzIdentMLCombis, loadRows, requireRetentionTime, storeSpectrumPeaks);
	}
		

	/**
	 * mzIdentML-only entry point. No spectra are read, so m/z and charge come from the
	 * identification items, and retention time and stored peaks are left at their defaults.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsAnnotatedPeaks(String mzIdentMLFileName, 
			boolean mayBeFileSet, int[] loadRows) throws Exception {
		List<MzIdentMLType> mzIdentMLs = new ArrayList<MzIdentMLType>();
		if (mayBeFileSet) {
			FileSet fsMzIdentMl = new FileSet(mzIdentMLFileName);
			fsMzIdentMl.excludeFileName("fileSetFile.xml");
			try {
				// An empty file set is rejected here rather than yielding an empty result list.
				if (fsMzIdentMl.getFileNames().size() == 0) throw new Exception("Error: empty file set.");
				for (int i = 0; i < fsMzIdentMl.getFileNames().size(); i++) {
					unmarshalAndAddToList(fsMzIdentMl.getFileNames().get(i), mzIdentMLs);
				}
			} finally {
				fsMzIdentMl.cleanUp();
			}
		} else {
			unmarshalAndAddToList(mzIdentMLFileName, mzIdentMLs);
		}
		return parseAsMzIdentMLAnnotatedPeaks(mzIdentMLs, loadRows);
	}

	
	/**
	 * Unmarshals one mzML and one mzIdentML file and stores both under the same key in the shared
	 * map. A null sourceName is replaced by the mzML file name before the mzIdentML step runs, so
	 * both halves of a pair land under that one key. Any failure is rethrown as a RuntimeException
	 * that carries only the original message text.
	 */
	private void unmarshalAndArrangeInCouplesMap(String mzMLFileName, String mzIdentMLFileName, 
			Map<String, MzMLMzIdentMLCombi> mzMLMzIdentMLCombis, String sourceName) throws JAXBException {
		try {
			MzMLType mzML = (MzMLType)JaxbUtils.getNewUnmarshaller(MzMLType.class, new ObjectFactory())
					.unmarshal(new File(mzMLFileName));
			// The key is the bare file name, so two mzML files with the same name in different
			// directories fall under one key. The later file replaces the earlier one's mzML.
			if (sourceName == null) sourceName = new File(mzMLFileName).getName();
			addMzMLToCorrectMapLocation(sourceName, mzML, mzMLMzIdentMLCombis);
		} catch (Exception e) {
			throw new RuntimeException("Error while parsing MzML file. Make sure your files are really in MzML format; and indexed "
					+ "mzML is not (yet) supported. Error: " + e.getMessage());
		}
		try {
			MzIdentMLType mzIdentML = (MzIdentMLType)JaxbUtils.getNewUnmarshaller(MzIdentMLType.class, new ObjectFactory())
					.unmarshal(new File(mzIdentMLFileName));
			if (sourceName == null) sourceName = getSourceNameForMzIdentML(mzIdentML);
			addMzIdentMLToCorrectMapLocation(sourceName, mzIdentML, mzMLMzIdentMLCombis);
		} catch (Exception e) {
			throw new RuntimeException("Error while parsing MzIdentML file. Make sure your files are really in MzIdentML format. Error: " + 
					e.getMessage());
		}
	}
	

	private void unmarshalAndAddToList(String mzIdentMLFileName, List<MzIdentMLType> mzIdentMLs) {
		try {
			MzIdentMLType mzIdentML = (MzIdentMLType)JaxbUtils.getNewUnmarshaller(MzIdentMLType.class, new ObjectFactory())
					.unmarshal(new File(mzIdentMLFileName));
			mzIdentMLs.add(mzIdentML);
		} catch (Exception e) {
			throw new RuntimeException("Error while parsing MzIdentML file. Make sure your files are really in MzIdentML format. Error: " + 
					e.getMessage());
		}
	}

	
	/**
	 * Gets or creates the pair for this key and sets its mzML half, leaving any mzIdentML half
	 * already stored there as it is.
	 */
	private void addMzMLToCorrectMapLocation(String sourceName, MzMLType mzML,
			Map<String, MzMLMzIdentMLCombi> mzMLMzIdentMLCombis) {
		MzMLMzIdentMLCombi couple = mzMLMzIdentMLCombis.get(sourceName);
		if (couple == null) couple = new MzMLMzIdentMLCombi();
		couple.mzML = mzML;
		couple.sourceName = sourceName;
		mzMLMzIdentMLCombis.put(sourceName, couple);
	}
	

	/**
	 * Mirrors addMzMLToCorrectMapLocation for the mzIdentML half of the pair.
	 */
	private void addMzIdentMLToCorrectMapLocation(String sourceName, MzIdentMLType mzIdentML, 
			Map<String, MzMLMzIdentMLCombi> mzMLMzIdentMLCombis) {
		MzMLMzIdentMLCombi couple = mzMLMzIdentMLCombis.get(sourceName);
		if (couple == null) couple = new MzMLMzIdentMLCombi();
		couple.mzIdentML = mzIdentML;
		couple.sourceName = sourceName;
		mzMLMzIdentMLCombis.put(sourceName, couple);
	}
	

	/**
	 * Walks the pairs in HashMap order, so features from different sources are not guaranteed to
	 * come out in file order. All features go into one shared list.
	 */
	private List<AnnotatedFeatureCoordinate> parseAsMzMLAndMzIdentMLAnnotatedPeaks(
			Map<String, MzMLMzIdentMLCombi> mzMLMzIdentMLCombis, int[] loadRows, boolean requireRetentionTime, 
			boolean storeSpectrumPeaks) {

		List<AnnotatedFeatureCoordinate> apmlList = new ArrayList<AnnotatedFeatureCoordinate>();
		for (MzMLMzIdentMLCombi couple: mzMLMzIdentMLCombis.values()) {
			// A pair missing either half means the two inputs did not line up under matching
			// source names. The whole parse is aborted rather than skipping that source.
			if (couple.mzIdentML == null || couple.mzML == null) {
				throw new RuntimeException("Error while trying to couple the mzIdentML and mzML datasets. "
						+ "The names of the files in both sets are not compatible.");
			}
			parseSpectrumIdentificationListToApml(couple.mzIdentML, couple.mzML, requireRetentionTime, 
					storeSpectrumPeaks, couple.sourceName, loadRows, apmlList);
		}
		return apmlList;
	}

	
	/**
	 * Builds one feature for each SpectrumIdentificationResult of the first identification list,
	 * after working out three per-file values once. These are the search engine name, the fragment
	 * mass type and the id index of the sequence collection. The feature is tagged with the source
	 * name and handed to InputUtils with loadRows, which applies any row filtering.
	 */
	private void parseSpectrumIdentificationListToApml(MzIdentMLType mzIdentML, MzMLType mzML, 
			boolean requireRetentionTime, boolean storeSpectrumPeaks, String sourceName, int[] loadRows, 
			List<AnnotatedFeatureCoordinate> apmlList) {
		// Only the first list is read, and the rest are reported with a console warning.
		if (mzIdentML.getDataCollection().getAnalysisData().getSpectrumIdentificationList().size() > 1) {
			System.out.println("WARNING: parsing only first SpectrumIdentificationList item although "
					+ "more are found in your file(s)");
		}
		List<SpectrumIdentificationResultType> spectrumIdentificationResults = 
				mzIdentML.getDataCollection().getAnalysisData().getSpectrumIdentificationList().get(0).getSpectrumIdentificationResult();
		String msms_search_engine_name = getMsMsSearchEngineName(mzIdentML);
		boolean isMS2PeakMassMonoisotopic = isMsMsFragmentMassTypeMono(mzIdentML);
		Map<String, Object> collection = getIndexedSequenceCollection(mzIdentML.getSequenceCollection());
		for (int i = 0; i < spectrumIdentificationResults.size(); i++) {
			SpectrumIdentificationResultType spectrumIdentificationResult = spectrumIdentificationResults.get(i);
			AnnotatedFeatureCoordinate apml = translateToAnnotatedFeatureCoordinate(msms_search_engine_name, 
					mzML, spectrumIdentificationResult, collection, isMS2PeakMassMonoisotopic, requireRetentionTime,
					storeSpectrumPeaks);
			// The source name is set after translation, so any troubleshooter check and InputUtils
			// both see it.
			apml.sourceName = sourceName;
			
			if (troubleshooter == null || troubleshooter.select(apml)) InputUtils.addFeatureToResult(
					apmlList, apml, loadRows);
		}
	}
	
	
	private List<AnnotatedFeatureCoordinate> parseAsMzIdentMLAnnotatedPeaks(List<MzIdentMLType> mzIdentMLs, int[] loadRows) {
		List<AnnotatedFeatureCoordinate> apmlList = new ArrayList<AnnotatedFeatureCoordinate>();
		for (MzIdentMLType mzIdentML: mzIdentMLs) {
			// A null mzML makes translateToAnnotatedFeatureCoordinate take m/z and charge from the
			// identification items. Retention time and spectrum peaks are not requested in this
			// mode.
			parseSpectrumIdentificationListToApml(mzIdentML, null, false, false, getSourceNameForMzIdentML(mzIdentML), loadRows, apmlList);
		}
		return apmlList;
	}


	/**
	 * Uses the file name part of the first SpectraData location. For example, a location of
	 * /data/run1.mzML gives run1.mzML.
	 */
	private String getSourceNameForMzIdentML(MzIdentMLType mzIdentML) {
		return new File(mzIdentML.getDataCollection().getInputs().getSpectraData().get(0).getLocation()).getName();
	}


	/**
	 * Returns false only if the first protocol's additional search params contain a CV param with
	 * accession MS:1001255, and true otherwise. The result decides which mass delta is read for
	 * each modification.
	 */
	private boolean isMsMsFragmentMassTypeMono(MzIdentMLType mzIdentML) {
		if (mzIdentML.getAnalysisProtocolCollection().getSpectrumIdentificationProtocol().size() > 1) {
			System.out.println("WARNING: parsing only first SpectrumIdentificationProtocol item although "
					+ "more are found in your file(s)");
		}
		List<AbstractParamType> paramList = mzIdentML.getAnalysisProtocolCollection().getSpectrumIdentificationProtocol()
				.get(0).getAdditionalSearchParams().getParamGroup();
		for (int i = 0; i < paramList.size(); i++) {
			// The check is on the exact class, so subclasses and non-CV params in the group are
			// skipped.
			if (paramList.get(i).getClass().equals(CVParamType.class)) {
				CVParamType param = (CVParamType) paramList.get(i);
				if (param.getAccession().equals("MS:1001255")) return false;
			}
		}
		return true;
	}


	/**
	 * Falls back to a generic label when there is no analysis software list or it is empty.
	 * Otherwise the name of the first software entry is used, even if that name is null.
	 */
	private String getMsMsSearchEngineName(MzIdentMLType mzIdentML) {
		String msms_search_engine_name = "MS/MS search engine";
		if (mzIdentML.getAnalysisSoftwareList() != null) {
			if (mzIdentML.getAnalysisSoftwareList().getAnalysisSoftware().size() > 0) {
				msms_search_engine_name = mzIdentML.getAnalysisSoftwareList().getAnalysisSoftware().get(0).getName();
			}
		}
		return msms_search_engine_name;
	}

	
	/**
	 * Puts DBSequences, Peptides and PeptideEvidences into one map keyed by their id. Callers look
	 * items up by reference and cast them to the expected type. If two items share an id, the one
	 * added later wins: peptide evidences over peptides, and peptides over DB sequences.
	 */
	private HashMap<String, Object> getIndexedSequenceCollection(SequenceCollectionType sequenceCollection) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < sequenceCollection.getDBSequence().size(); i++) {
			DBSequenceType dbSequence = sequenceCollection.getDBSequence().get(i);
			map.put(dbSequence.getId(), dbSequence);
		}
		for (int i = 0; i < sequenceCollection.getPeptide().size(); i++) {
			PeptideType peptide = sequenceCollection.getPeptide().get(i);
			map.put(peptide.getId(), peptide);
		}
		for (int i = 0; i < sequenceCollection.getPeptideEvidence().size(); i++) {
			PeptideEvidenceType peptideEvidence = sequenceCollection.getPeptideEvidence().get(i);
			map.put(peptideEvidence.getId(), peptideEvidence);
		}
		return map;
	}
	
	
	/**
	 * Builds one feature from one identification result. The spectrumID must contain "index="
	 * followed by nothing but an integer: "index=17" gives 17, which is used as a position in the
	 * mzML spectrum list. Items are then grouped by their substituted peptide sequence. The first
	 * item with a given sequence sets its mass, charge, modifications and scores, and later items
	 * with that sequence only add their proteins.
	 */
	private AnnotatedFeatureCoordinate translateToAnnotatedFeatureCoordinate(String msms_search_engine_name, 
			MzMLType mzML, SpectrumIdentificationResultType spectrumIdentificationResult, Map<String, Object> collection, 
			boolean isMS2PeakMassMonoisotopic, boolean requireRetentionTime, boolean storeSpectrumPeaks) {
		AnnotatedFeatureCoordinate apml;
		int mzml_spectrum_index = Integer.parseInt(spectrumIdentificationResult.getSpectrumID().split("index=")[1]);
		apml = new AnnotatedFeatureCoordinate();
		SpectrumType mzml_spectrum = null;
		if (mzML != null) {
			// The index is used as a list position, so a spectrum list that is not in index order
			// returns a different spectrum. An index past the end throws.
			mzml_spectrum = mzML.getRun().getSpectrumList().getSpectrum().get(mzml_spectrum_index);
			apml.mz = getMassToCharge(mzml_spectrum);
			apml.rt = getRetentionTime(mzml_spectrum, requireRetentionTime); 
			apml.setChargeState(getChargeState(mzml_spectrum));
			// Peaks are decoded only on request, since this means inflating and converting the
			// binary arrays of every spectrum.
			if (storeSpectrumPeaks) apml.spectrum = getSpectrumPeaks(mzml_spectrum);
		}
		PeptideType peptideType;
		Map<String, AnnotatedFeatureCoordinate.Ppid> indexedPpids = new HashMap<String, AnnotatedFeatureCoordinate.Ppid>();
		List<SpectrumIdentificationItemType> spectrumIdentificationItems = spectrumIdentificationResult.getSpectrumIdentificationItem();
		List<AnnotatedFeatureCoordinate.Ppid> ppids = new ArrayList<AnnotatedFeatureCoordinate.Ppid>();
		for (int j = 0; j < spectrumIdentificationItems.size(); j++) {
			SpectrumIdentificationItemType spectrumIdentificationItem = spectrumIdentificationItems.get(j);
			// Without mzML, the first item sets the feature's m/z and charge, and retention time
			// is set to zero. Each later item must have exactly the same experimental m/z
			// (compared as doubles) and charge, or the parse fails.
			if (mzML == null) {
				if (j == 0) {
					apml.mz = spectrumIdentificationItem.getExperimentalMassToCharge();
					apml.rt = 0;
					apml.setChargeState(spectrumIdentificationItem.getChargeState());
				} else if (apml.mz != spectrumIdentificationItem.getExperimentalMassToCharge() || 
						apml.getChargeState() != spectrumIdentificationItem.getChargeState()) {
					throw new RuntimeException("Unexpected values: expected SpectrumIdentificationItem in a SpectrumIdentificationResult "
							+ "to have the same experimentalMassToCharge and chargeState. For: SpectrumIdentificationResult spectrumID=" + 
							spectrumIdentificationResult.getSpectrumID()); 
				}
			}
			// A missing calculated m/z is stored as 0 rather than failing.
			double calculatedMassToCharge = spectrumIdentificationItem.getCalculatedMassToCharge() == null ? 0:
				spectrumIdentificationItem.getCalculatedMassToCharge();
			int chargeState = spectrumIdentificationItem.getChargeState();
			// Assumes the peptide ref resolves to a PeptideType in the index. A missing ref gives
			// a null peptide and fails when its modifications are read.
			peptideType = (PeptideType) collection.get(spectrumIdentificationItem.getPeptideRef());
			List<Protein> proteins = getProteinHits(msms_search_engine_name, 
					spectrumIdentificationItem.getPeptideEvidenceRef(), collection);
			List<AnnotatedFeatureCoordinate.Ppid.Modification> modifications = getTranslatedModificationsList(msms_search_engine_name, 
					peptideType.getModification(), isMS2PeakMassMonoisotopic);
			List<AnnotatedFeatureCoordinate.Ms2SearchScore> ms2SearchScores = getMs2SearchScores(
					spectrumIdentificationItem.getParamGroup(), statisticalMeasuresNames);
			// Scores and statistical measures are split from the same param group, so each CV
			// param ends up in exactly one of the two lists.
			List<AnnotatedFeatureCoordinate.Ms2SearchScore> ms2SearchStatisticalMeasures = getMs2SearchStatisticalMeasures(
					spectrumIdentificationItem.getParamGroup(), statisticalMeasuresNames);
			String realSequence = getRealPeptideSequence(peptideType);
			AnnotatedFeatureCoordinate.Ppid ppid = indexedPpids.get(realSequence);
			if (ppid == null) {
				ppid = new AnnotatedFeatureCoordinate.Ppid(realSequence, calculatedMassToCharge, chargeState, 
						proteins, modifications, ms2SearchScores, ms2SearchStatisticalMeasures);
				ppids.add(ppid);
				indexedPpids.put(realSequence, ppid);
			} else {
				// Duplicate sequences merge only their protein lists, so scores from later items
				// with the same sequence are dropped.
				ppid.proteins.addAll(proteins);
			}
		}
		apml.addParsedAnnotations(ppids, apml, false);
		return apml;
	}
	

	/**
	 * Applies each substitution to the stored sequence. Locations are 1-based, hence the minus
	 * one: a location of 3 replaces the character at index 2. Substitutions are applied in list
	 * order.
	 */
	private String getRealPeptideSequence(PeptideType peptideType) {
		String realSequence = peptideType.getPeptideSequence();
		for (SubstitutionModificationType substitution: peptideType.getSubstitutionModification()) {
			realSequence = Utils.replaceAtLocation(realSequence, substitution.getLocation()-1, substitution.getReplacementResidue());
		}
		return realSequence;
	}


	/**
	 * Converts peptide modifications into Ppid modifications. The position comes from the
	 * modification's location, and the value is the monoisotopic or average delta chosen by the
	 * file's fragment mass type. A null list gives an empty result.
	 */
	private List<AnnotatedFeatureCoordinate.Ppid.Modification> getTranslatedModificationsList(String msms_search_engine_name, 
			List<ModificationType> list, boolean isMS2PeakMassMonoisotopic) {
		List<AnnotatedFeatureCoordinate.Ppid.Modification> result = new ArrayList<AnnotatedFeatureCoordinate.Ppid.Modification>();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				AnnotatedFeatureCoordinate.Ppid.Modification modification = new AnnotatedFeatureCoordinate.Ppid.Modification();
				modification.position = list.get(i).getLocation();
				// The delta matching the file's mass type must be present. The other one is
				// neither needed nor read.
				if ((isMS2PeakMassMonoisotopic && list.get(i).getMonoisotopicMassDelta() == null) || 
						(!isMS2PeakMassMonoisotopic && list.get(i).getAvgMassDelta() == null)) {
					throw new RuntimeException("Unexpected error: correct massdelta attribute not filled in Peptide/Modification. "
							+ "Expected " + (isMS2PeakMassMonoisotopic ? "monoisotopicMassDelta ":"avgMassDelta ") + "attribute to be filled");
				}
				if (isMS2PeakMassMonoisotopic) modification.value = list.get(i).getMonoisotopicMassDelta();
				else modification.value = list.get(i).getAvgMassDelta();
				List<CVParamType> paramList = list.get(i).getCvParam();
				// The description joins the CV param names with a trailing separator. For example,
				// names A and B give "A;B;". No params gives an empty string.
				modification.description = "";
				for (int j = 0; j < paramList.size(); j++) {
					modification.description += paramList.get(j).getName() + ";";
				}
				modification.ms2SearchType = msms_search_engine_name;
				result.add(modification);
			}
		}
		return result;
	}


	/**
	 * Resolves each peptide evidence ref to its evidence, DB sequence and peptide. Evidences are
	 * grouped by protein accession, so two evidences on one protein produce a single Protein with
	 * two sequence locations. Proteins keep the order in which each accession first appears.
	 */
	private List<Protein> getProteinHits(String msms_search_engine_name, List<PeptideEvidenceRefType> list, 
			Map<String, Object> collection) {
		List<Protein> proteins = new ArrayList<Protein>();
		Map<String, Protein> indexedProteins = new HashMap<String, Protein>();
		for (int i = 0; i < list.size(); i++) {
			PeptideEvidenceType peptideEvidenceType = (PeptideEvidenceType) collection.get(list.get(i).getPeptideEvidenceRef());
			DBSequenceType dbSequenceType = (DBSequenceType)collection.get(peptideEvidenceType.getDBSequenceRef());
			PeptideType peptideType = (PeptideType)collection.get(peptideEvidenceType.getPeptideRef());
			Protein protein = indexedProteins.get(dbSequenceType.getAccession());
			if (protein == null) {
				protein = new Protein();
				indexedProteins.put(dbSequenceType.getAccession(), protein);
				proteins.add(protein);
				protein.setAccessionNum(dbSequenceType.getAccession());
				protein.sequenceLength = dbSequenceType.getLength();
			}
			protein.peptideSequenceLocations.add(getTranslatedSequenceLocation(
					msms_search_engine_name, peptideEvidenceType, peptideType));
		}
		return proteins;
	}


	/**
	 * Start and end come from the evidence. The substitution string and the plain, unsubstituted
	 * peptide sequence come from the peptide, and the search engine name is stored as the location
	 * type.
	 */
	private Protein.PeptideSequenceLocation getTranslatedSequenceLocation(String msms_search_engine_name, 
			PeptideEvidenceType peptideEvidenceType, PeptideType peptideType) {
		Protein.PeptideSequenceLocation sequenceLocation = new Protein.PeptideSequenceLocation();
		sequenceLocation.start = peptideEvidenceType.getStart();
		sequenceLocation.end = peptideEvidenceType.getEnd();
		sequenceLocation.setSubstitutions(getSubstitutionsString(peptideType.getSubstitutionModification()));
		sequenceLocation.type = msms_search_engine_name; 
		sequenceLocation.setOtherDetails("protein_subsequence=" + peptideType.getPeptideSequence());
		return sequenceLocation;
	}
	

	/**
	 * Encodes each substitution as original, closing brace, replacement, then the location in
	 * parentheses, followed by a semicolon. For example, A replaced by G at 5 gives "A}G(5);". An
	 * empty list gives an empty string.
	 */
	public String getSubstitutionsString(List<SubstitutionModificationType> list) {
		String result = "";
		for (SubstitutionModificationType modif: list) {
			result += modif.getOriginalResidue() + "}" + modif.getReplacementResidue() + "(" + modif.getLocation() + ");";
		}
		return result;
	}


	/**
	 * Keeps every exact CVParamType whose accession is not among the statistical measure names.
	 * Each one is stored with its accession as name, its CV name as type, and its value.
	 */
	private List<AnnotatedFeatureCoordinate.Ms2SearchScore> getMs2SearchScores(List<AbstractParamType> paramList, 
			List<String> statisticalMeasuresNames) {
		List<AnnotatedFeatureCoordinate.Ms2SearchScore> ms2SearchScores = new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>();
		for (int i = 0; i < paramList.size(); i++) {
			if (paramList.get(i).getClass().equals(CVParamType.class)) {
				CVParamType paramGroupCv = (CVParamType)paramList.get(i);
				AnnotatedFeatureCoordinate.Ms2SearchScore ms2SearchScore = new AnnotatedFeatureCoordinate.Ms2SearchScore();
				ms2SearchScore.name = paramGroupCv.getAccession();
				if (statisticalMeasuresNames == null || !statisticalMeasuresNames.contains(ms2SearchScore.name)) {
					ms2SearchScore.setType(paramGroupCv.getName());
					ms2SearchScore.value = paramGroupCv.getValue();
					ms2SearchScores.add(ms2SearchScore);
				}
			}
		}
		return ms2SearchScores;
	}
	

	/**
	 * The complement of getMs2SearchScores: only accessions in the list are kept, so a null list
	 * yields no measures.
	 */
	private List<AnnotatedFeatureCoordinate.Ms2SearchScore> getMs2SearchStatisticalMeasures(List<AbstractParamType> paramList, 
			List<String> statisticalMeasuresNames) {
		List<AnnotatedFeatureCoordinate.Ms2SearchScore> measures = 
				new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>();
		for (int i = 0; i < paramList.size(); i++) {
			if (paramList.get(i).getClass().equals(CVParamType.class)) {
				CVParamType paramGroupCv = (CVParamType)paramList.get(i);
				AnnotatedFeatureCoordinate.Ms2SearchScore measure = new AnnotatedFeatureCoordinate.Ms2SearchScore();
				measure.name = paramGroupCv.getAccession();
				if (statisticalMeasuresNames != null && statisticalMeasuresNames.contains(measure.name)) {
					measure.setType(paramGroupCv.getName());
					measure.value = paramGroupCv.getValue();
					measures.add(measure);
				}
			}
		}
		return measures;
	}


	/**
	 * Reads "selected ion m/z" from the first selected ion of the first precursor and fails if
	 * that param is missing. Extra precursors trigger a warning.
	 */
	private double getMassToCharge(SpectrumType spectrum) {
		if (spectrum == null || spectrum.getPrecursorList() == null) {
			throw new RuntimeException("Unexpected error while searching for the mzML spectrum. Make sure the mzML data "
					+ "is the same as the data submitted to the peptide identification tool");
		}
		if (spectrum.getPrecursorList().getPrecursor().size() > 1) {
			System.out.println("WARNING: parsing only first Precursor item although more are found in your file(s)");
		}
		ParamGroupType precursor = spectrum.getPrecursorList().getPrecursor().get(0).getSelectedIonList().getSelectedIon().get(0);
		syvara.parsers.mzml.jaxb.CVParamType precursorMassToCharge = getParamByName(precursor.getCvParam(), "selected ion m/z", true);
		return Double.parseDouble(precursorMassToCharge.getValue());
	}


	/**
	 * Charge comes from the first selected ion's "charge state" param. A missing param gives 0. A
	 * value of "2.0" is reduced to "2", while "2.5" is rejected as a non-integer charge.
	 */
	private int getChargeState(SpectrumType spectrum) {
		if (spectrum == null || spectrum.getPrecursorList() == null) {
			throw new RuntimeException("Unexpected error while searching for the mzML spectrum. Make sure the mzML data "
					+ "is the same as the data submitted to the peptide identification tool");
		}
		ParamGroupType precursor = spectrum.getPrecursorList().getPrecursor().get(0).getSelectedIonList().getSelectedIon().get(0);
		syvara.parsers.mzml.jaxb.CVParamType chargeState = getParamByName(precursor.getCvParam(), "charge state", false);
		if (chargeState != null) {
			String chargeStr = chargeState.getValue();
			if (chargeStr.contains(".")) {
				if (chargeStr.split("\\.")[1].equals("0")) {
					chargeStr = chargeStr.split("\\.")[0];
				} else {
					throw new RuntimeException("Invalid charge state " + chargeStr);
				}
			}
			return Integer.parseInt(chargeStr);
		}
		return 0;
	}


	/**
	 * Reads "scan start time" from the first scan and returns seconds: 1.5 minutes becomes 90.0,
	 * while a value in seconds is returned as it is. When the param is absent and not required,
	 * 0.0 is returned. Any other unit name throws.
	 */
	private double getRetentionTime(SpectrumType spectrum, boolean requireRetentionTime) {
		if (spectrum == null || spectrum.getPrecursorList() == null) {
			throw new RuntimeException("Unexpected error while searching for the mzML spectrum. Make sure the mzML data "
					+ "is the same as the data submitted to the peptide identification tool");
		}
		if (spectrum.getScanList().getScan().size() > 1) {
			System.out.println("WARNING: parsing only first Scan item from each ScanList "
					+ "although more are found in your file(s)");
		}
		ScanType scan = spectrum.getScanList().getScan().get(0);
		syvara.parsers.mzml.jaxb.CVParamType retentionTime = getParamByName(scan.getCvParam(), "scan start time", requireRetentionTime);
		if (retentionTime == null) return 0.0; 
		if (retentionTime.getUnitName().equals("minute")) {
			return Double.parseDouble(retentionTime.getValue()) * 60; 
		} else if (retentionTime.getUnitName().equals("second")) {
			return Double.parseDouble(retentionTime.getValue()); 
		} else {
			throw new RuntimeException("Unexpected time format in scanList/scan cvParam: " + retentionTime.getUnitName());
		}
	}
	
	
	/**
	 * Collects the m/z and intensity byte arrays with their encoding flags, then decodes both.
	 * Both arrays must be found, and both decoded lengths must equal the spectrum's default array
	 * length. Peak i pairs m/z i with intensity i.
	 */
	private SpectrumPeak[] getSpectrumPeaks(SpectrumType spectrum) {
		syvara.parsers.mzml.jaxb.CVParamType mzsArrayParam = null;
		syvara.parsers.mzml.jaxb.CVParamType intensityArrayParam = null;
		int mzsBitWidth = 0, intensitiesBitWidth = 0;
		byte[] mzsBytes = null, intensitiesBytes = null;
		boolean mzsCompressed = false, intensitiesCompressed = false;
		List<BinaryDataArrayType> binaryDataArrays = spectrum.getBinaryDataArrayList().getBinaryDataArray();
		for (BinaryDataArrayType binDataArr: binaryDataArrays) {
			List<syvara.parsers.mzml.jaxb.CVParamType> cvParams = binDataArr.getCvParam();
			// The first array carrying each name wins, and later ones are ignored. Bit width is 64
			// only when a "64-bit float" param sits on the same array. Otherwise it is 32. A
			// "zlib compression" param on the same array marks its bytes as compressed.
			if (mzsArrayParam == null) {
				mzsArrayParam = getParamByName(cvParams, "m/z array", false);
				if (mzsArrayParam != null) {
					mzsBitWidth = getParamByName(cvParams, "64-bit float", false) != null ? 64:32;
					mzsCompressed = getParamByName(cvParams, "zlib compression", false) != null;
					mzsBytes = binDataArr.getBinary();				
				}
			}
			if (intensityArrayParam == null) {
				intensityArrayParam = getParamByName(cvParams, "intensity array", false);
				if (intensityArrayParam != null) {
					intensitiesBitWidth = getParamByName(cvParams, "64-bit float", false) != null ? 64:32;
					intensitiesCompressed = getParamByName(cvParams, "zlib compression", false) != null;
					intensitiesBytes = binDataArr.getBinary();				
				}
			}
		}
		if (mzsBytes == null || intensitiesBytes == null) {
			throw new RuntimeException("Error while parsing the m/z and intensity arrays from mzML.");
		}
		int arraySize = spectrum.getDefaultArrayLength();
		double[] mzs = getDecodedArray(mzsBytes, mzsBitWidth, mzsCompressed);
		double[] intensities = getDecodedArray(intensitiesBytes, intensitiesBitWidth, intensitiesCompressed);
		// The length check guards the pairing loop and catches a wrong bit width or truncated
		// data. For example, 64-bit data read as 32-bit yields twice the expected count.
		if (mzs.length != arraySize || intensities.length != arraySize) {
			throw new RuntimeException("Error while parsing the m/z and intensity arrays from mzML. "
					+ "Not the expected length");
		}
		SpectrumPeak[] peaks = new SpectrumPeak[arraySize];
		for(int i = 0; i < mzs.length; i++) {
			peaks[i] = new SpectrumPeak(mzs[i], intensities[i]);
		}
		return peaks;
	}

	
    /**
     * Inflates zlib data when flagged, then reads the bytes as little-endian doubles for a 64-bit
     * width or as floats otherwise, with floats widened to double. For example, 16 bytes give 2
     * doubles or 4 floats, and trailing bytes that do not fill a value are dropped.
     */
    private double[] getDecodedArray(byte[] bytes, int bitWidth, boolean compressed) {
    	ByteBuffer bb = ByteBuffer.wrap(bytes);
		if (compressed) {
			Inflater decompresser = new Inflater();
			decompresser.setInput(bytes);
			// The output buffer is ten times the compressed length, and only the byte count
			// returned by a single inflate call is wrapped for decoding.
			byte[] result = new byte[bb.capacity()*10];
			try {
				int infLength = decompresser.inflate(result);
				bb = ByteBuffer.wrap(result, 0, infLength);
			} catch (DataFormatException e) {
				throw new RuntimeException("Failed to decompress spectra data.", e);
			}
		}
        // Byte order must be set before the typed views are created, because asDoubleBuffer and
        // asFloatBuffer copy the order in force at that moment.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        double[] result;
        if (bitWidth == 64) {
            result = new double[bb.asDoubleBuffer().capacity()];
            bb.asDoubleBuffer().get(result);
        } else {
        	FloatBuffer fl = bb.asFloatBuffer();
            result = new double[fl.capacity()];
            for (int i = 0; i < fl.capacity(); ++i) result[i] = fl.get(i);
        }
        return result;
	}

	
	/**
	 * Returns the first CV param whose name matches exactly, case included. When none matches, it
	 * returns null or throws, depending on the flag.
	 */
	private syvara.parsers.mzml.jaxb.CVParamType getParamByName(List<syvara.parsers.mzml.jaxb.CVParamType> cvParamList, 
			String name, boolean throwRuntimeException) {
		for (int i = 0; i < cvParamList.size(); i++) {
			syvara.parsers.mzml.jaxb.CVParamType cvParam = cvParamList.get(i);
			if (cvParam.getName().equals(name)) return cvParam;
		}
		if (throwRuntimeException) throw new RuntimeException("MzML input error: cvParam item not found for name: " + name);
		return null;
	}


	/**
	 * Holds the halves of one source's input while both files are unmarshalled. Either half stays
	 * null until its file has been added under the same source name.
	 */
	private class MzMLMzIdentMLCombi {
		String sourceName;
		MzMLType mzML;
		MzIdentMLType mzIdentML;
	}
	

}
