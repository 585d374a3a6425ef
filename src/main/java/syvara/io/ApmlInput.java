/*
 * Turns an APML document into AnnotatedFeatureCoordinate objects: parse unmarshals the whole file
 * with JAXB, keeps the root for getUnmarshalledMsPeaks, then hands every peak-list feature and
 * every feature inside an aligned feature to addFeature. addFeature copies the coordinate values
 * and references and, in annotated mode, translates the ppids. The troubleshooter, when there is
 * one, then decides whether InputUtils.addFeatureToResult receives the feature. The two public
 * parse methods differ only in whether ppids are read and whether loadRows is passed on. Each
 * parse replaces the kept root, so getUnmarshalledMsPeaks reflects the last file read.
 */
package syvara.io;

import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.Protein;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.ObjectFactory;
import syvara.parsers.apml.jaxb.PeakListType;
import syvara.parsers.apml.jaxb.PpidCollectionType;
import syvara.parsers.apml.jaxb.SequenceLocationType;
import syvara.tool.Troubleshooter;

/**
 * Reads the features of an APML file: those of every peak list (source: the peak list's) and those
 * of every aligned feature of an alignment (source: the feature's own, alignmentRef: the aligned
 * feature); read as annotated peaks, their ppids come back as in OutputUtils they were written.
 */
public class ApmlInput {

	/**
	 * Null lets every feature through; otherwise only features its select accepts are added.
	 */
	private Troubleshooter troubleshooter;
	/**
	 * Score names listed here are read as statistical measures; null makes every score a search
	 * score.
	 */
	private List<String> statisticalMeasuresNames;
	private Apml unmarshalledMsPeaks = null;

	public ApmlInput(Troubleshooter troubleshooter, List<String> statisticalMeasuresNames) {
		this.troubleshooter = troubleshooter;
		this.statisticalMeasuresNames = statisticalMeasuresNames;
	}

	/**
	 * Null until the first parse; typed as Object, so callers cast it to Apml.
	 */
	public Object getUnmarshalledMsPeaks() {
		return unmarshalledMsPeaks;
	}

	/**
	 * Skips ppids and passes null as loadRows.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsSimplePeaks(String path) throws JAXBException {
		return parse(path, null, false);
	}

	/**
	 * loadRows is passed unchanged to InputUtils.addFeatureToResult for each feature that gets
	 * past the troubleshooter.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsAnnotatedPeaks(String path, int[] loadRows) throws JAXBException {
		return parse(path, loadRows, true);
	}

	private List<AnnotatedFeatureCoordinate> parse(String path, int[] loadRows, boolean annotated) throws JAXBException {
		// A new unmarshaller is made for each call, and the root element is cast to Apml.
		unmarshalledMsPeaks = (Apml) JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory()).unmarshal(new File(path));
		List<AnnotatedFeatureCoordinate> result = new ArrayList<AnnotatedFeatureCoordinate>();
		Apml.Data data = unmarshalledMsPeaks.getData();
		// Peak lists are read before the alignment, so all peak-list features precede aligned ones
		// in the result; either part may be absent.
		if (data.getPeakLists() != null) {
			for (PeakListType.PeakList peakList : data.getPeakLists().getPeakList()) {
				for (FeatureType feature : peakList.getFeatures().getFeature()) {
					addFeature(result, feature, peakList.getSource(), null, loadRows, annotated);
				}
			}
		}
		if (data.getAlignment() != null) {
			for (AlignedFeatureType alignedFeature : data.getAlignment().getAlignedFeatures().getAlignedFeature()) {
				// Every member feature of an aligned feature becomes its own entry, carrying its
				// own source and the aligned feature as alignmentRef, which ties the members of
				// one alignment together.
				for (AlignedFeatureType.Features.Feature feature : alignedFeature.getFeatures().getFeature()) {
					addFeature(result, feature, feature.getSource(), alignedFeature, loadRows, annotated);
				}
			}
		}
		return result;
	}

	private void addFeature(List<AnnotatedFeatureCoordinate> result, FeatureType feature, String source,
			Object alignmentRef, int[] loadRows, boolean annotated) {
		AnnotatedFeatureCoordinate peak = new AnnotatedFeatureCoordinate();
		FeatureType.Coordinate coordinate = feature.getCoordinate();
		peak.mz = coordinate.getMz();
		peak.rt = coordinate.getRt();
		peak.setChargeState(coordinate.getCharge());
		peak.intensity = coordinate.getIntensity();
		peak.apexIntensity = coordinate.getApexIntensity();
		peak.normalizedIntensity = coordinate.getNormalizedIntensity();
		peak.sourceName = source;
		// inputRef keeps the JAXB feature itself, so the parsed element stays reachable from the
		// peak.
		peak.inputRef = feature;
		peak.alignmentRef = alignmentRef;
		// Ppids are read only in annotated mode and only when the feature has a ppids element;
		// otherwise addParsedAnnotations is not called.
		if (annotated && feature.getPpids() != null) {
			List<AnnotatedFeatureCoordinate.Ppid> ppids = new ArrayList<AnnotatedFeatureCoordinate.Ppid>();
			for (PpidCollectionType.Ppid ppid : feature.getPpids().getPpid()) {
				ppids.add(translateApmlPpidToInternalPpid(ppid));
			}
			peak.addParsedAnnotations(ppids, peak, false);
		}
		if (troubleshooter == null || troubleshooter.select(peak)) InputUtils.addFeatureToResult(result, peak, loadRows);
	}

	/**
	 * The reverse of OutputUtils.translateInternalPpidToApmlPpid; ms2ScanRt is written in minutes
	 * and read back in seconds.
	 */
	private AnnotatedFeatureCoordinate.Ppid translateApmlPpidToInternalPpid(PpidCollectionType.Ppid apmlPpid) {
		// Each score goes to exactly one of the two lists, chosen by its name.
		List<AnnotatedFeatureCoordinate.Ms2SearchScore> scores = new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>();
		List<AnnotatedFeatureCoordinate.Ms2SearchScore> measures = new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>();
		for (PpidCollectionType.Ppid.Ms2SearchScore apmlScore : apmlPpid.getMs2SearchScore()) {
			AnnotatedFeatureCoordinate.Ms2SearchScore score = new AnnotatedFeatureCoordinate.Ms2SearchScore();
			score.name = apmlScore.getName();
			score.value = apmlScore.getValue();
			score.setType(apmlScore.getType());
			// As in MzMLAndOrMzIdentMLInput: names in the statistical measures list are measures,
			// all others (all, with a null list) are scores.
			if (statisticalMeasuresNames != null && statisticalMeasuresNames.contains(score.name)) measures.add(score);
			else scores.add(score);
		}
		List<Protein> proteins = new ArrayList<Protein>();
		if (apmlPpid.getProteins() != null) {
			for (PpidCollectionType.Ppid.Proteins.Protein apmlProtein : apmlPpid.getProteins().getProtein()) {
				Protein protein = new Protein();
				protein.setAccessionNum(apmlProtein.getAccessionNum());
				// Length, sequence locations, substitutions and other details are optional in
				// APML; when one is absent the Protein keeps its default.
				if (apmlProtein.getLength() != null) protein.sequenceLength = apmlProtein.getLength();
				if (apmlProtein.getSequenceLocations() != null) {
					for (SequenceLocationType apmlLocation : apmlProtein.getSequenceLocations().getSequenceLocation()) {
						Protein.PeptideSequenceLocation location = new Protein.PeptideSequenceLocation();
						location.start = apmlLocation.getStart();
						location.end = apmlLocation.getEnd();
						if (apmlLocation.getSubstitutions() != null) location.setSubstitutions(apmlLocation.getSubstitutions());
						location.type = apmlLocation.getType();
						if (apmlLocation.getOtherDetails() != null) location.setOtherDetails(apmlLocation.getOtherDetails());
						protein.peptideSequenceLocations.add(location);
					}
				}
				proteins.add(protein);
			}
		}
		List<AnnotatedFeatureCoordinate.Ppid.Modification> modifications = new ArrayList<AnnotatedFeatureCoordinate.Ppid.Modification>();
		if (apmlPpid.getModifications() != null) {
			for (PpidCollectionType.Ppid.Modifications.Modification apmlModification : apmlPpid.getModifications().getModification()) {
				AnnotatedFeatureCoordinate.Ppid.Modification modification = new AnnotatedFeatureCoordinate.Ppid.Modification();
				modification.position = apmlModification.getPosition().intValue();
				modification.value = apmlModification.getValue();
				modification.description = apmlModification.getDescription();
				modification.ms2SearchType = apmlModification.getMs2SearchType();
				modifications.add(modification);
			}
		}
		// The ppid's charge serves both as its own charge and as the annotation source charge.
		int charge = apmlPpid.getCharge().intValue();
		// An absent theoretical m/z becomes 0.0.
		AnnotatedFeatureCoordinate.Ppid ppid = new AnnotatedFeatureCoordinate.Ppid(apmlPpid.getPeptideSequence(),
				apmlPpid.getTheoreticalMz() == null ? 0.0 : apmlPpid.getTheoreticalMz(), charge, proteins, modifications, scores, measures);
		ppid.setAnnotationSourceType(apmlPpid.getAnnotationSourceType());
		ppid.setAnnotationSource(apmlPpid.getAnnotationSource());
		// Minutes to seconds: an ms2ScanRt of 12.5 gives 750.0.
		ppid.setAnnotationSourceScanRt(apmlPpid.getMs2ScanRt() * 60.0);
		ppid.setAnnotationSourceCharge(charge);
		ppid.setAnnotationSourcePrecursorMz(apmlPpid.getPrecursorMz());
		ppid.setAnnotationCorrectedDeltaRt(apmlPpid.getAnnotationCorrectedDeltaRt());
		// Rank and rank score are set together and only when a rank is present; a rank score
		// without a rank is not read.
		if (apmlPpid.getRank() != null) {
			ppid.setRank(apmlPpid.getRank());
			ppid.setRankScore(apmlPpid.getRankScore());
		}
		return ppid;
	}
}
