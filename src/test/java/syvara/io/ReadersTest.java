/*
 * Checks the readers field by field: an mzIdentML file with and without file sets, a spectrum with
 * compressed binary arrays, an APML written by OutputUtils and read back, and the MS1 peak formats
 * (APML peak lists, an APML alignment, MPL and Progenesis), including a Progenesis export without
 * sequences.
 */
package syvara.io;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static syvara.tool.ProgramRun.DATA;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;

public class ReadersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mzIdentMLWithItsMzMLGivesTheFilesValues() throws Exception {
		// No troubleshooter, so every feature is kept.
		SyvaRaInput input = new SyvaRaInput(null);
		// Reads the mzid together with its mzML; the last argument is left null, as SyvaRa passes
		// it.
		List<AnnotatedFeatureCoordinate> features = input.parseAnnotatedPeaksFile(DATA + "S1_A.mzid", "MZID", DATA + "S1_A.mzML", null);
		assertEquals(7, features.size());
		AnnotatedFeatureCoordinate first = features.get(0);
		assertEquals(420.2134, first.mz, 0);
		assertEquals(975.0, first.rt, 1e-6); // 16.25 minutes
		assertEquals(2, first.getChargeState());
		Ppid ppid = first.getAnnotations().get(0);
		assertEquals("PEPTIDEK", ppid.peptideSequence);
		// The charge of the theoretical m/z is 2, the same as the feature's charge state.
		assertEquals(2, ppid.getChargeStateTheoreticalMz());
		assertEquals("PROT0", ppid.proteins.get(0).getAccessionNum());
		assertEquals(300, ppid.proteins.get(0).sequenceLength);
		// Start and end come as one "start,end" text; PEPTIDEK's eight residues span 1 to 8 in
		// PROT0 and 5 to 12 in PROTX, since 12 - 5 + 1 = 8.
		assertEquals(asList("1,8"), ppid.proteins.get(0).getStartEndList());
		assertEquals("PROTX", ppid.proteins.get(1).getAccessionNum());
		assertEquals(asList("5,12"), ppid.proteins.get(1).getStartEndList());
		// The modification's position 3 and its mass value; the description keeps its trailing
		// semicolon.
		assertEquals(3, ppid.modifications.get(0).position);
		assertEquals(15.994915, ppid.modifications.get(0).value, 0);
		assertEquals("Oxidation;", ppid.modifications.get(0).description);
		// the cvParam is a score; the userParam beside it is not
		assertEquals(1, ppid.ms2SearchScores.size());
		assertEquals("MS:1001330", ppid.ms2SearchScores.get(0).name);
		assertEquals("0.001", ppid.ms2SearchScores.get(0).value);
		assertEquals("X!Tandem:expect", ppid.ms2SearchScores.get(0).getType());
		// The second feature carries two peptides, ELVISLIVESK first and GLYCANR second.
		assertEquals("ELVISLIVESK", features.get(1).getAnnotations().get(0).peptideSequence);
		assertEquals("GLYCANR", features.get(1).getAnnotations().get(1).peptideSequence);
		Ppid substituted = features.get(2).getAnnotations().get(0);
		assertEquals("SGMPLER", substituted.peptideSequence);
		// SGMPLER's protein location carries its substitution text exactly as given.
		assertEquals("A}G(2);", substituted.proteins.get(0).peptideSequenceLocations.get(0).getSubstitutions());

		// with file sets on, a plain pair is a set of one pair, named after its mzML file
		input.setReadAsFileSets(true);
		// The count stays 7; only the source name becomes the mzML file name.
		features = input.parseAnnotatedPeaksFile(DATA + "S1_A.mzid", "MZID", DATA + "S1_A.mzML", null);
		assertEquals(7, features.size());
		assertEquals("S1_A.mzML", features.get(6).sourceName);

		// spectrum peaks from zlib-compressed arrays: m/z 100.5 and 200.25 (64 bit), intensities 10 and 20 (32 bit)
		String arrays = "<binaryDataArrayList count=\"2\"><binaryDataArray><cvParam accession=\"MS:1000523\" name=\"64-bit float\"/>"
				+ "<cvParam accession=\"MS:1000574\" name=\"zlib compression\"/><cvParam accession=\"MS:1000514\" name=\"m/z array\"/>"
				+ "<binary>eJxjYAAChUgHEMXAkekAAAhUAWs=</binary></binaryDataArray><binaryDataArray><cvParam accession=\"MS:1000521\" name=\"32-bit float\"/>"
				+ "<cvParam accession=\"MS:1000574\" name=\"zlib compression\"/><cvParam accession=\"MS:1000515\" name=\"intensity array\"/>"
				+ "<binary>eJxjYFBwZGBY4AgAA44BQw==</binary></binaryDataArray></binaryDataArrayList>";
		// The copy sets the array length from 0 to 2 and adds the two arrays before every closing
		// spectrum tag, since String.replace replaces each occurrence.
		File compressed = folder.newFile("compressed.mzML");
		Files.write(compressed.toPath(), new String(Files.readAllBytes(Paths.get(DATA + "S1_A.mzML")))
				.replace("defaultArrayLength=\"0\"", "defaultArrayLength=\"2\"").replace("</spectrum>", arrays + "</spectrum>").getBytes());
		// The reader class is called directly here to read the compressed copy with the unchanged
		// mzid.
		features = new MzMLAndOrMzIdentMLInput(null, null).parseAsAnnotatedPeaks(compressed.getPath(), DATA + "S1_A.mzid", false, null, true, true);
		// Index 1 is the second peak of the first feature's spectrum, compared exactly with delta
		// 0.
		assertEquals(200.25, features.get(0).spectrum[1].mz, 0);
		assertEquals(20, features.get(0).spectrum[1].intensity, 0);
	}

	@Test
	public void anApmlThatOutputUtilsWroteReadsBackWithEveryValue() throws Exception {
		// Each field here gets a non-default value, so any value that the writer or the reader
		// loses fails an assertion below.
		AnnotatedFeatureCoordinate peak = new AnnotatedFeatureCoordinate();
		peak.mz = 500.25;
		peak.rt = 1830;
		peak.setChargeState(3);
		peak.intensity = 100000;
		peak.apexIntensity = 20000;
		peak.normalizedIntensity = 0.5;
		peak.sourceName = "run1";
		Protein protein = new Protein();
		protein.setAccessionNum("P1");
		protein.sequenceLength = 250;
		Protein.PeptideSequenceLocation location = new Protein.PeptideSequenceLocation();
		location.start = 3;
		location.end = 10;
		location.setSubstitutions("A}G(2);");
		location.type = "engine";
		location.setOtherDetails("protein_subsequence=PEPTADER");
		protein.peptideSequenceLocations.add(location);
		Ppid.Modification modification = new Ppid.Modification();
		// Position -1 comes back with " (C-TERM)" added to the description, as asserted below.
		modification.position = -1;
		modification.value = 0.98;
		modification.description = "Amidated";
		modification.ms2SearchType = "engine";
		AnnotatedFeatureCoordinate.Ms2SearchScore score = new AnnotatedFeatureCoordinate.Ms2SearchScore();
		score.name = "MS:1001330";
		score.value = "0.5";
		score.setType("expect");
		AnnotatedFeatureCoordinate.Ms2SearchScore measure = new AnnotatedFeatureCoordinate.Ms2SearchScore();
		measure.name = "MS:1002054";
		measure.value = "0.01";
		// Arguments in order: sequence, theoretical m/z 500.2, charge 3, proteins, modifications,
		// scores and statistical measures.
		Ppid ppid = new Ppid("PEPTIDER", 500.2, 3, asList(protein), asList(modification), asList(score), asList(measure));
		ppid.setAnnotationSourceType(AnnotatedFeatureCoordinate.SOURCE_TYPE_MSMS);
		ppid.setAnnotationSource("run1.mzML");
		ppid.setAnnotationCorrectedDeltaRt(1.5);
		ppid.setRank(1);
		ppid.setRankScore(0.9);
		peak.addParsedAnnotations(new ArrayList<Ppid>(asList(ppid)), peak, false);
		// The sub folder does not exist yet, so the writer has to create it.
		String out = folder.getRoot() + "/sub/out.apml";
		OutputUtils.writeOutApmlAsPeakLists(out, asList(peak), "test", "test");

		AnnotatedFeatureCoordinate read = new SyvaRaInput(null).parseAnnotatedPeaksFile(out, "APML", null, null).get(0);
		assertEquals(500.25, read.mz, 0);
		assertEquals(1830, read.rt, 0);
		assertEquals(3, read.getChargeState());
		assertEquals(100000, read.intensity, 0);
		assertEquals(20000, read.apexIntensity, 0);
		assertEquals(0.5, read.normalizedIntensity, 0);
		assertEquals("run1", read.sourceName);
		Ppid back = read.getAnnotations().get(0);
		// The read annotation points back to the very feature object that holds it.
		assertSame(read, back.getSource());
		assertEquals("PEPTIDER", back.peptideSequence);
		assertEquals(500.2, back.theoreticalMz, 1e-4);
		assertEquals(3, back.getChargeStateTheoreticalMz());
		// Source charge, scan rt and precursor m/z read back equal to the peak's own charge 3, rt
		// 1830 and m/z 500.25.
		assertEquals(3, back.getAnnotationSourceCharge());
		assertEquals(AnnotatedFeatureCoordinate.SOURCE_TYPE_MSMS, back.getAnnotationSourceType());
		assertEquals("run1.mzML", back.getAnnotationSource());
		assertEquals(1830, back.getAnnotationSourceScanRt(), 1e-3);
		assertEquals(500.25, back.getAnnotationSourcePrecursorMz(), 0);
		assertEquals(1.5, back.getAnnotationCorrectedDeltaRt(), 0);
		assertEquals(1, back.getRank());
		assertEquals(0.9, back.getRankScore(), 1e-6);
		Protein backProtein = back.proteins.get(0);
		assertEquals("P1", backProtein.getAccessionNum());
		assertEquals(250, backProtein.sequenceLength);
		Protein.PeptideSequenceLocation backLocation = backProtein.peptideSequenceLocations.get(0);
		// The location's start 3 and end 10 come back joined as "3,10".
		assertEquals("3,10", backLocation.getStartEnd());
		assertEquals("A}G(2);", backLocation.getSubstitutions());
		assertEquals("engine", backLocation.type);
		assertEquals("protein_subsequence=PEPTADER", backLocation.getOtherDetails());
		Ppid.Modification backModification = back.modifications.get(0);
		assertEquals(-1, backModification.position);
		assertEquals(0.98, backModification.value, 1e-6);
		assertEquals("Amidated (C-TERM)", backModification.description);
		assertEquals("engine", backModification.ms2SearchType);
		// the programs name no statistical measures, so both come back as scores
		assertEquals(2, back.ms2SearchScores.size());
		// Their order is kept: the score comes first, the measure second.
		assertEquals("expect", back.ms2SearchScores.get(0).getType());
		assertEquals("0.5", back.ms2SearchScores.get(0).value);
		assertEquals("MS:1002054", back.ms2SearchScores.get(1).name);
		assertEquals("0.01", back.ms2SearchScores.get(1).value);
	}

	@Test
	public void everyPeakFormatGivesItsValues() throws Exception {
		SyvaRaInput input = new SyvaRaInput(null);
		List<AnnotatedFeatureCoordinate> apml = input.parsePeaksFile(DATA + "ms1.apml", "APML");
		assertEquals(16, apml.size());
		assertEquals(481.5904, apml.get(1).mz, 0);
		assertEquals(1160, apml.get(1).rt, 0);
		assertEquals(2000, apml.get(1).intensity, 0);
		assertEquals("S2_B", apml.get(8).sourceName);
		// ms1.apml holds peak lists, so its peaks have no alignmentRef.
		assertNull(apml.get(8).alignmentRef);

		// In the alignment, peaks 2 and 3 belong to one aligned feature and so share the very same
		// ref object; peak 4 belongs to another.
		List<AnnotatedFeatureCoordinate> aligned = input.parsePeaksFile(DATA + "ms1_alignment.apml", "APML");
		assertEquals(14, aligned.size());
		assertEquals(asList("S1_A", "S2_B"), asList(aligned.get(2).sourceName, aligned.get(3).sourceName));
		assertSame(aligned.get(2).alignmentRef, aligned.get(3).alignmentRef);
		assertNotSame(aligned.get(3).alignmentRef, aligned.get(4).alignmentRef);

		// The format name is accepted in lower case.
		List<AnnotatedFeatureCoordinate> mpl = input.parsePeaksFile(DATA + "ms1.mpl", "mpl");
		assertEquals(14, mpl.size());
		assertEquals(997, mpl.get(7).rt, 0);
		assertEquals(2, mpl.get(7).getChargeState());
		assertEquals(1000, mpl.get(7).intensity, 0);
		assertEquals("S2_B", mpl.get(7).sourceName);
		// After an MPL read the reader keeps the file path in unmarshalledMsPeaks.
		assertEquals(DATA + "ms1.mpl", input.unmarshalledMsPeaks);

		List<AnnotatedFeatureCoordinate> progenesis = input.parsePeaksFile(DATA + "progenesis.csv", "PROGENESIS");
		assertEquals(14, progenesis.size());
		// Progenesis peaks take their source names from the sample columns.
		assertEquals(asList("S1_A", "S2_B"), asList(progenesis.get(2).sourceName, progenesis.get(3).sourceName));
		assertEquals(1317, progenesis.get(5).rt, 0.01); // 21.95 minutes
		assertEquals(542.9674, progenesis.get(5).mz, 0);
		assertEquals(2, progenesis.get(5).getChargeState());
		assertEquals("ELVISLIVESK", progenesis.get(3).getAnnotations().get(0).peptideSequence);
		// The annotation source is the file name without its folder.
		assertEquals("progenesis.csv", progenesis.get(3).getAnnotations().get(0).getAnnotationSource());
		assertTrue(progenesis.get(5).getAnnotations().isEmpty());

		// A minimal export: the first header row opens the Intensity and retention time column
		// groups, the third names m/z, Charge and the samples a and b, and one data row follows.
		File noSequences = folder.newFile("export.csv");
		try (FileWriter writer = new FileWriter(noSequences)) {
			writer.write("\"\",\"\",\"Intensity\",\"\",\"Sample retention time (min)\",\"\"\n\"\",\"\",\"\",\"\",\"\",\"\"\n"
					+ "\"m/z\",\"Charge\",\"a\",\"b\",\"a\",\"b\"\n\"500.5\",\"3\",\"10\",\"20\",\"1.5\",\"2\"\n");
		}
		List<AnnotatedFeatureCoordinate> plain = input.parsePeaksFile(noSequences.getPath(), "PROGENESIS");
		// The one data row gives one peak per sample, so two peaks.
		assertEquals(2, plain.size());
		// Sample b's rt of 2 minutes becomes 120 s.
		assertEquals(120, plain.get(1).rt, 0);
		assertEquals("b", plain.get(1).sourceName);
		assertEquals(3, plain.get(1).getChargeState());
		// With no sequence column, the peak has no identification.
		assertTrue(plain.get(0).getAnnotations().isEmpty());
	}
}
