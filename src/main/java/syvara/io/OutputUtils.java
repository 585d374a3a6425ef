/*
 * Converts internal peaks (AnnotatedFeatureCoordinate) and their annotations into JAXB-generated
 * APML element objects, and marshals a complete APML document to a file.
 * translateInternalFeatureToApmlFeature builds each feature's coordinate and passes every
 * annotation to translateInternalPpidToApmlPpid, which uses the private helpers for search scores,
 * proteins (with their sequence locations) and modifications. The writeOutApml overloads place
 * already-built aligned features under one alignment element. writeOutApmlAsPeakLists instead
 * groups raw peaks into one peak list per source name, using the sorted names from getSourcesList.
 * Both writers finish in marshalApmlToFile, which creates the parent folders before marshalling.
 */
package syvara.io;

import com.mitaren.general.Utils;
import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.Protein;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.AlignedFeaturesType;
import syvara.parsers.apml.jaxb.AlignmentType;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.DataProcessingType;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.FeaturesType;
import syvara.parsers.apml.jaxb.ObjectFactory;
import syvara.parsers.apml.jaxb.PeakListType;
import syvara.parsers.apml.jaxb.PpidCollectionType;
import syvara.parsers.apml.jaxb.SequenceLocationType;
import syvara.parsers.apml.jaxb.SequenceLocationsType;
import syvara.parsers.apml.jaxb.SoftwareType;

public class OutputUtils {

	/**
	 * These two values choose which JAXB subclass translateInternalFeatureToApmlFeature creates;
	 * any origin string other than FEATURE_TYPE_PEAK_LIST gives an aligned-feature element.
	 */
	private static final String FEATURE_TYPE_PEAK_LIST = "FEATURE_TYPE_PEAK_LIST";
	private static final String FEATURE_TYPE_PEAK_ALIGNMENT = "FEATURE_TYPE_PEAK_ALIGNMENT";

	/**
	 * Translate an internal representation of a peak (AnnotatedFeatureCoordinate) to an APML feature element (1 element per peak)
	 * 
	 * @param peak internal representation of feature
	 * @param id unique numeric identifier
	 * @param originData determines if feature is within a peak list or an alignment
	 * @return
	 */
	public static FeatureType translateInternalFeatureToApmlFeature(AnnotatedFeatureCoordinate peak
			, int id, String originData) {
		FeatureType feature = null;
		//Assign to appropriate object type
		if(originData.equals(FEATURE_TYPE_PEAK_LIST)) {
			feature = new FeaturesType.Feature();
		} else {
			feature = new AlignedFeatureType.Features.Feature();
		}
		
		// The id goes through its decimal string into a BigInteger, e.g. 7 becomes "7" and then 7.
		feature.setId(new BigInteger(""+id));
		FeatureType.Coordinate coordinate = new FeatureType.Coordinate();
		coordinate.setMz(peak.mz);
		// The coordinate keeps rt in the internal unit, unscaled; only the ppid's ms2ScanRt is
		// divided by 60, so a peak at rt 1500 is written with coordinate rt 1500 and ppid rt 25.0.
		coordinate.setRt(Float.parseFloat(peak.rt+""));
		coordinate.setCharge(peak.getChargeState());
		coordinate.setApexIntensity((float)peak.apexIntensity);
		coordinate.setNormalizedIntensity((float)peak.normalizedIntensity);
		coordinate.setIntensity((float)peak.intensity);
		feature.setCoordinate(coordinate);

		//Add annotations
		for(int j=0;j<peak.getAnnotations().size();j++) {
			PpidCollectionType.Ppid jaxbPpid = 
					translateInternalPpidToApmlPpid(peak.getAnnotations().get(j), peak.rt, peak.getChargeState(), peak.mz);
			if(feature.getPpids()==null) {
				feature.setPpids(new FeatureType.Ppids());
				feature.getPpids().setCount(new BigInteger(""+peak.getAnnotations().size()));	
			}
			feature.getPpids().getPpid().add(jaxbPpid);
		}
		return feature;
	}

	public static AlignedFeatureType.Features.Feature translateInternalFeatureToApmlAlignedFeature(AnnotatedFeatureCoordinate peak, int i) {
		// The cast holds because FEATURE_TYPE_PEAK_ALIGNMENT makes the shared method build an
		// AlignedFeatureType.Features.Feature; only the source name is added on top.
		AlignedFeatureType.Features.Feature feature = (AlignedFeatureType.Features.Feature)OutputUtils.translateInternalFeatureToApmlFeature(peak, i, FEATURE_TYPE_PEAK_ALIGNMENT);
		feature.setSource(peak.sourceName);
		return feature;
	}

	/**
	 * Substantially the same as the overloaded method.
	 * @param ppid
	 * @param source
	 * @return
	 */
	public static PpidCollectionType.Ppid translateInternalPpidToApmlPpid(AnnotatedFeatureCoordinate.Ppid ppid
			, boolean source) {

		//Resolve extent of annotation details
		double ms1Rt, ms1Charge, ms1Mz;
		// With source true the rt, charge and m/z come from the ppid's source peak; with false
		// they come from the annotation-source fields stored on the ppid. The charge is held as a
		// double and cast back to int for the call below.
		if(source) {
			ms1Rt = ppid.getSource().rt;
			ms1Charge = ppid.getSource().getChargeState();
			ms1Mz = ppid.getSource().mz;
		} else {
			ms1Rt = ppid.getAnnotationSourceScanRt();
			ms1Charge = ppid.getAnnotationSourceCharge();
			ms1Mz = ppid.getAnnotationSourcePrecursorMz();
		}

		return translateInternalPpidToApmlPpid(ppid, ms1Rt, (int)ms1Charge, ms1Mz);

	}

	/**
	 * Translate an internal representation of a protein-peptide-interpretation (AnnotatedFeatureCoordinate.Ppid) 
	 * to an APML ppid collection element (n PPID per peak)
	 * 
	 * NOTE: not the *most* direct mapping as a PPID can be a collection of annotations for intermediate calculations
	 * though here acts as a simple wrapper for one or more annotations for same peak.
	 * 
	 * @param ppid
	 * @param ms1Rt
	 * @param ms1ChargeState
	 * @param ms1Mz
	 * @return
	 */
	public static PpidCollectionType.Ppid translateInternalPpidToApmlPpid(AnnotatedFeatureCoordinate.Ppid ppid
			, double ms1Rt, int ms1ChargeState, double ms1Mz) {
		
		//Populate the details 
		PpidCollectionType.Ppid outputPpid = new PpidCollectionType.Ppid();

		outputPpid.setPeptideSequence(ppid.peptideSequence);
		outputPpid.setAnnotationSourceType(ppid.getAnnotationSourceType());
		
		if(ppid.getAnnotationSource() != null) {
			outputPpid.setAnnotationSource(ppid.getAnnotationSource());
		}
		// The rt is divided by 60 before writing, e.g. 1500 becomes 25.0, and the double is
		// converted to float through its string form.
		outputPpid.setMs2ScanRt(Float.parseFloat((ms1Rt/60)+""));
		outputPpid.setCharge(BigInteger.valueOf(ms1ChargeState));
		outputPpid.setPrecursorMz(Float.parseFloat(ms1Mz+""));
		outputPpid.setAnnotationCorrectedDeltaRt(Float.parseFloat(ppid.getAnnotationCorrectedDeltaRt()+""));
		// A theoretical m/z of exactly 0.0 is treated as unset and no value is written.
		if(ppid.theoreticalMz!=0.0) {
			outputPpid.setTheoreticalMz((float) ppid.theoreticalMz);
		}

		// Search scores and statistical measures go into the same Ms2SearchScore list, scores
		// first, so readers cannot tell the two groups apart by position alone.
		outputPpid.getMs2SearchScore().addAll(getApmlMs2SearchScores(ppid.ms2SearchScores));
		outputPpid.getMs2SearchScore().addAll(getApmlMs2SearchScores(ppid.ms2SearchStatisticalMeasures));

		// Proteins and modifications are only set when their lists are non-empty, so empty lists
		// produce no element rather than an empty one.
		if(ppid.proteins.size()>0) {
			outputPpid.setProteins(getApmlProteinHits(ppid));
		}

		if(ppid.modifications.size()>0) {
			outputPpid.setModifications(getApmlModifications(ppid));
		}
		// A rank of -1 means unranked, and then neither rank nor rankScore is written.
		if(ppid.getRank()!=-1) {
			outputPpid.setRank(ppid.getRank());
			outputPpid.setRankScore((float) ppid.getRankScore());
		}

		return outputPpid;

	}


	/**
	 * Builds one Modification per internal modification, in list order, copying position, value,
	 * search type and trimmed description.
	 */
	private static PpidCollectionType.Ppid.Modifications getApmlModifications(AnnotatedFeatureCoordinate.Ppid ppid) {
		PpidCollectionType.Ppid.Modifications jaxbMods = new PpidCollectionType.Ppid.Modifications();
		List<PpidCollectionType.Ppid.Modifications.Modification> list = 
				new ArrayList<PpidCollectionType.Ppid.Modifications.Modification>();
		for(int i=0;i<ppid.modifications.size();i++) {
			PpidCollectionType.Ppid.Modifications.Modification jaxbModification = 
					new PpidCollectionType.Ppid.Modifications.Modification();
			jaxbModification.setPosition(new BigInteger(""+ppid.modifications.get(i).position));
			jaxbModification.setValue(Float.parseFloat(""+ppid.modifications.get(i).value));
			jaxbModification.setMs2SearchType(ppid.modifications.get(i).ms2SearchType);
			jaxbModification.setDescription(ppid.modifications.get(i).description.trim());
			//Declare position indices -1 and -10 at the end of the description as (C-TERM) and (N-TERM) respectively
			if("-1".equalsIgnoreCase(ppid.modifications.get(i).position+""))
				jaxbModification.setDescription(jaxbModification.getDescription() + " (" + "C-TERM" + ")");
			// The position is compared through its string form; e.g. a description " Oxidation "
			// at position -10 is written as "Oxidation (N-TERM)".
			if("-10".equalsIgnoreCase(ppid.modifications.get(i).position+""))
				jaxbModification.setDescription(jaxbModification.getDescription() + " (" + "N-TERM" + ")");
			list.add(jaxbModification);
		}

		jaxbMods.getModification().addAll(list);
		return jaxbMods;
	}

	public static PpidCollectionType.Ppid.Proteins getApmlProteinHits(AnnotatedFeatureCoordinate.Ppid ppid) {
		return getApmlProteinHits(ppid.proteins);

	}
	/**
	 * Each protein gets its accession and length; sequence locations are attached only when the
	 * protein has some. The protein is added to the list before its locations are set, which works
	 * because the list holds the same object.
	 */
	public static PpidCollectionType.Ppid.Proteins getApmlProteinHits(List<Protein> proteins) {
		PpidCollectionType.Ppid.Proteins jaxbProteins = new PpidCollectionType.Ppid.Proteins();
		List<PpidCollectionType.Ppid.Proteins.Protein> list = 
				new ArrayList<PpidCollectionType.Ppid.Proteins.Protein>();

		for(int i=0;i<proteins.size();i++) {

			PpidCollectionType.Ppid.Proteins.Protein jaxbProtein = 
					new PpidCollectionType.Ppid.Proteins.Protein();
			jaxbProtein.setAccessionNum(proteins.get(i).getAccessionNum());
			jaxbProtein.setLength(proteins.get(i).sequenceLength);
			list.add(jaxbProtein);

			//Store sequence positions if required
			if(proteins.get(i).peptideSequenceLocations.size()>0) {
				jaxbProtein.setSequenceLocations(getApmlSequenceLocations(proteins.get(i)));
			}
		}
		jaxbProteins.getProtein().addAll(list);
		return jaxbProteins;		
	}

	/**
	 * Copies start, end, substitutions, type and other details of each peptide location one to
	 * one, keeping their order.
	 */
	public static SequenceLocationsType getApmlSequenceLocations(Protein protein) {
		SequenceLocationsType jaxbSequenceLocations = new SequenceLocationsType();
		List<SequenceLocationType> list = 
				new ArrayList<SequenceLocationType>();
		for(int i=0;i<protein.peptideSequenceLocations.size();i++) {
			SequenceLocationType jaxbSequenceLocation = new SequenceLocationType();
			jaxbSequenceLocation.setStart(protein.peptideSequenceLocations.get(i).start);
			jaxbSequenceLocation.setEnd(protein.peptideSequenceLocations.get(i).end);
			jaxbSequenceLocation.setSubstitutions(protein.peptideSequenceLocations.get(i).getSubstitutions());
			jaxbSequenceLocation.setType(protein.peptideSequenceLocations.get(i).type);
			jaxbSequenceLocation.setOtherDetails(protein.peptideSequenceLocations.get(i).getOtherDetails());
			list.add(jaxbSequenceLocation);
		}
		jaxbSequenceLocations.getSequenceLocation().addAll(list);
		return jaxbSequenceLocations;		
	}

	/**
	 * Converts each internal score one to one in list order and returns a fresh list, which the
	 * caller appends to the ppid's existing score list.
	 */
	private static Collection<PpidCollectionType.Ppid.Ms2SearchScore> 
	getApmlMs2SearchScores(List<AnnotatedFeatureCoordinate.Ms2SearchScore> ms2SearchScores) {

		List<PpidCollectionType.Ppid.Ms2SearchScore> list = new ArrayList<PpidCollectionType.Ppid.Ms2SearchScore>();

		for(int i=0;i<ms2SearchScores.size();i++) {
			AnnotatedFeatureCoordinate.Ms2SearchScore internalScore = ms2SearchScores.get(i);
			PpidCollectionType.Ppid.Ms2SearchScore jaxbScore = new PpidCollectionType.Ppid.Ms2SearchScore();
			jaxbScore.setName(internalScore.name);
			jaxbScore.setValue(internalScore.value);
			jaxbScore.setType(internalScore.getType());

			list.add(jaxbScore);
		}
		return list;
	}

	/**
	 * Write out to APML, differs from writeOutApmlAsPeakLists in that all features are part of one list
	 * 
	 * @param fileName
	 * @param alignedFeaturesMaster
	 * @throws JAXBException 
	 */
	public static void writeOutApml(String fileName, List<AlignedFeatureType> alignedFeaturesMaster
			, String[] sourceArray, String softwareType, String softwareName) throws JAXBException {
		// Copies the array into a list and delegates to the list overload; a null array throws
		// NullPointerException in the loop.
		List<String> sourcesList = new ArrayList<String>();
		for(String source:sourceArray) {
			sourcesList.add(source);
		}
		writeOutApml(fileName, alignedFeaturesMaster, sourcesList, softwareType, softwareName);

	}
	/**
	 * Write out to APML, differs from writeOutApmlAsPeakLists in that all features are part of one list
	 * 
	 * @param filename
	 * @param alignedFeatures
	 * @param sourceLocations
	 * @param softwareType
	 * @param softwareName
	 * @throws JAXBException 
	 */
	public static void writeOutApml(String filename, List<AlignedFeatureType> alignedFeatures
			, List<String> sourceLocations, String softwareType, String softwareName) throws JAXBException {

		//Initialize primary object and appendages
		Apml apml = new Apml();

		// The document records a single software entry built from the given type and name.
		DataProcessingType dataProcessing = new DataProcessingType();
		SoftwareType software = new SoftwareType();
		software.setType(softwareType);
		software.setName(softwareName);
		dataProcessing.getSoftware().add(software);
		apml.setDataProcessing(dataProcessing);

		Apml.Data data = new Apml.Data();
		apml.setData(data);

		Apml.Data.Alignment alignment = new Apml.Data.Alignment();
		alignment.setFeatureSourceList(new AlignmentType.FeatureSourceList());
		alignment.setAlignedFeatures(new AlignedFeaturesType());

		data.setAlignment(alignment);

		// One Source element is added per location, in list order, and the count equals the number
		// of locations.
		for(int i=0;i<sourceLocations.size();i++) {
			AlignmentType.FeatureSourceList.Source source = 
					new AlignmentType.FeatureSourceList.Source();
			source.setLocation(sourceLocations.get(i));
			data.getAlignment().getFeatureSourceList().getSource().add(source);
		}
		data.getAlignment().getFeatureSourceList().setCount(sourceLocations.size());

		//Add all aligned features as one output 
		data.getAlignment().getAlignedFeatures().getAlignedFeature().addAll(alignedFeatures);
		// The aligned features are added as given, without being rebuilt, and the count is the
		// list's size.
		data.getAlignment().getAlignedFeatures().setCount(new BigInteger(""+alignedFeatures.size()));

		marshalApmlToFile(apml, filename);

	}

	/**
	 * Write out to APML, differs from writeOutAPML in that output is split into native groups (peak lists)
	 * as opposed to what is iow all in one alignment list
	 * 
	 * @param filename
	 * @param filteredAlignedList 
	 * @param softwareType
	 * @param softwareName
	 * @throws JAXBException 
	 */

	public static void writeOutApmlAsPeakLists(String filename, List<AnnotatedFeatureCoordinate> filteredAlignedList
			, String softwareType, String softwareName) throws JAXBException {

		//Initialize primary object and appendages
		Apml apml = new Apml();

		DataProcessingType dataProcessing = new DataProcessingType();
		SoftwareType software = new SoftwareType();
		software.setType(softwareType);
		software.setName(softwareName);
		dataProcessing.getSoftware().add(software);
		apml.setDataProcessing(dataProcessing);

		Apml.Data data = new Apml.Data();
		apml.setData(data);
		data.setPeakLists(new Apml.Data.PeakLists());

		// Peak lists are created in sorted source-name order, and the map from source name to its
		// features container lets the second loop route each peak to its list.
		List<String> sourcesList = getSourcesList(filteredAlignedList);
		Map<String, FeaturesType> featuresHashMap = new HashMap<String, FeaturesType>();
		for(int i=0;i<sourcesList.size();i++) {
			PeakListType.PeakList peakListElement = new PeakListType.PeakList();
			String sourceName = sourcesList.get(i);
			peakListElement.setSource(sourceName);
			
			FeaturesType featuresList = new FeaturesType();
			peakListElement.setFeatures(featuresList);
			featuresHashMap.put(sourceName, featuresList);
			
			apml.getData().getPeakLists().getPeakList().add(peakListElement);
		}
		apml.getData().getPeakLists().setCount(new BigInteger(apml.getData().getPeakLists().getPeakList().size()+""));
		
		//Now adds the peaks to the correct peaklist object...
		int i=0;
		for(AnnotatedFeatureCoordinate peak : filteredAlignedList) {
			i++;
			FeatureType feature = OutputUtils.translateInternalFeatureToApmlFeature(peak, i, FEATURE_TYPE_PEAK_LIST);
			// The lookup finds a container for every peak, because each sourceName in the list was
			// registered from getSourcesList over the same list.
			FeaturesType typeOfList = featuresHashMap.get(peak.sourceName);
			typeOfList.getFeature().add((FeaturesType.Feature)feature);
			
			// The count is rewritten on every add, so after the loop it equals that peak list's
			// number of features.
			typeOfList.setCount(new BigInteger(typeOfList.getFeature().size()+""));
		}
		
		marshalApmlToFile(apml, filename);

	}

	/**
	 * The map keys serve as a set to drop duplicate names, and the result is sorted in natural
	 * String order; sources B, A, B give [A, B].
	 */
	public static List<String> getSourcesList(List<AnnotatedFeatureCoordinate> filteredAlignedList) {
		Map<String, String> sourceNameSet = new HashMap<String, String>();

		for(AnnotatedFeatureCoordinate peak : filteredAlignedList) {
			sourceNameSet.put(peak.sourceName, "");			
		}

		List<String> sourceNameList = new ArrayList<String>(sourceNameSet.keySet());
		Collections.sort(sourceNameList);
		return sourceNameList;
	}

	public static void marshalApmlToFile(Apml apml, String outputPath) throws JAXBException {
		// Missing parent folders are created first so that marshalling to a path in a new
		// directory does not fail.
		initWorkingDir(outputPath);
		
		JaxbUtils
		.getNewMarshaller(Apml.class, new ObjectFactory(), true)
		.marshal(apml, new File(outputPath));
	}

	public static void initWorkingDir(String outputPath) {
		//Make necessary directories initially if not existing
		File f = new File(outputPath);
		Utils.makeOutputFolderStructure(f.getParent());
	}

}
