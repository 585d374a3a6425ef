/*
 * Runs SyvaRa in its own JVM as a user would, with rtTol 30 s, mzTol 10 ppm and rtShiftWindow 600
 * s, reads the written APML back and checks which peptides land on which MS1 peak for each input
 * format, for source pairing, alignments and the troubleshooting window. One test builds the
 * report in-process to count its pictures, another hides R to get error entries, and the last
 * checks the messages for bad options.
 */
package syvara.tool;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static syvara.tool.ProgramRun.DATA;
import static syvara.tool.ProgramRun.peptidesOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syvara.core.PeaksAndPeptidesMatcher;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.SyvaRaInput;
import syvara.io.report.SyvaRaReport;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.Apml;

/**
 * The SyvaRa jobs, started as a user starts them. In the data, MS/MS scans elute 25 s before their
 * MS1 peak, those of QWERTYK (m/z 604.3444) and MASSSPECK 42 s before, beyond rtTol 30 until the rt
 * shift is learnt; HEATMAPK's (788.4754) precursor is 15 ppm off, and the MS1 peak at 733.3701 has
 * no MS/MS scan.
 */
public class SyvaRaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The fixed tolerance options and -out come first, then the test's own arguments.
	 */
	private ProgramRun syvaRa(Map<String, String> environment, String out, String... args) throws Exception {
		List<String> all = new ArrayList<String>(asList("-rtTol", "30", "-mzTol", "10", "-rtShiftWindow", "600", "-out", out));
		all.addAll(asList(args));
		return new ProgramRun(environment, SyvaRa.class, all.toArray(new String[0]));
	}

	/**
	 * Fails with the program's output as its message unless the exit code is 0; every call writes
	 * and reads the same out.apml.
	 */
	private List<AnnotatedFeatureCoordinate> run(String... args) throws Exception {
		String out = folder.getRoot() + "/out.apml";
		ProgramRun run = syvaRa(Collections.<String, String>emptyMap(), out, args);
		assertEquals(run.output, 0, run.exitCode);
		return new SyvaRaInput(null).parseAnnotatedPeaksFile(out, "APML", null, null);
	}

	@Test
	public void apmlAnnotationsLandOnTheApmlPeaksTheyMatchAlsoAfterTheRtShift() throws Exception {
		List<AnnotatedFeatureCoordinate> features = run("-ms", DATA + "ms1.apml", "-msFormat", "APML", "-msms", DATA + "msms.apml", "-msmsFormat", "APML");
		// All 16 MS1 peaks are written, annotated or not.
		assertEquals(16, features.size());
		assertEquals(asList("PEPTIDEK", "PEPTIDEK"), peptidesOf(features, "S1_A", 420.2134));
		// These scans are 42 s early, beyond rtTol 30; if the shift learnt from the other scans is
		// their 25 s, 17 s remain, inside the tolerance.
		assertEquals(asList("QWERTYK", "QWERTYK"), peptidesOf(features, "S2_B", 604.3444));
		assertEquals(asList("MASSSPECK", "MASSSPECK"), peptidesOf(features, "S1_A", 727.0984));
		// HEATMAPK is 15 ppm off, more than mzTol 10, and the 733.3701 peak has no scan, so both
		// stay empty.
		assertEquals(asList(), peptidesOf(features, "S1_A", 788.4754));
		assertEquals(asList(), peptidesOf(features, "S2_B", 733.3701));
	}

	@Test
	public void mplPeaksGetTheIdentificationsOfAnMzIdentMLWithItsMzML() throws Exception {
		List<AnnotatedFeatureCoordinate> features = run("-ms", DATA + "ms1.mpl", "-msFormat", "MPL",
				"-msms", DATA + "S1_A.mzid", "-msmsFormat", "MZID", "-mzml", DATA + "S1_A.mzML");
		assertEquals(14, features.size());
		assertEquals(asList("ELVISLIVESK", "GLYCANR"), peptidesOf(features, "S1_A", 481.5904));
		// Without -sameSourceOnly or naming codes, S2_B peaks also take identifications from the
		// S1_A files.
		assertEquals(asList("SGMPLER"), peptidesOf(features, "S2_B", 542.9674));
		assertEquals(asList("QWERTYK"), peptidesOf(features, "S2_B", 604.3444));
	}

	@Test
	public void progenesisPeaksKeepTheirOwnIdentificationsAndGetThoseOfTheFileSets() throws Exception {
		List<AnnotatedFeatureCoordinate> features = run("-ms", DATA + "progenesis.csv", "-msFormat", "PROGENESIS",
				"-msms", DATA + "samples_mzid.zip", "-msmsFormat", "MZID", "-mzml", DATA + "samples_mzML.zip", "-fileSets");
		assertEquals(asList("PEPTIDEK", "PEPTIDEK", "PEPTIDEK"), peptidesOf(features, "S2_B", 420.2134));
		assertEquals(asList("MASSSPECK", "MASSSPECK"), peptidesOf(features, "S1_A", 727.0984));
		// The first feature's first annotation comes from the Progenesis export itself, is marked
		// with the MS source type, and keeps both its proteins.
		AnnotatedFeatureCoordinate.Ppid own = features.get(0).getAnnotations().get(0);
		assertEquals(AnnotatedFeatureCoordinate.SOURCE_TYPE_MS, own.getAnnotationSourceType());
		assertEquals("P00000", own.proteins.get(0).getAccessionNum());
		assertEquals("Q00000", own.proteins.get(1).getAccessionNum());
	}

	@Test
	public void sameSourceOnlyAndNamingCodesMatchOnlyPartnerFiles() throws Exception {
		String[] input = {"-ms", DATA + "ms1.apml", "-msFormat", "APML", "-msms", DATA + "samples_mzid.zip", "-msmsFormat", "MZID",
				"-mzml", DATA + "samples_mzML.zip", "-fileSets"};
		// Without a restriction the S1_A peak gets PEPTIDEK twice; -sameSourceOnly keeps only one.
		assertEquals(asList("PEPTIDEK", "PEPTIDEK"), peptidesOf(run(input), "S1_A", 420.2134));
		List<String> sameSource = new ArrayList<String>(asList(input));
		sameSource.add("-sameSourceOnly");
		assertEquals(asList("PEPTIDEK"), peptidesOf(run(sameSource.toArray(new String[0])), "S1_A", 420.2134));
		List<String> namingCodes = new ArrayList<String>(asList(input));
		namingCodes.addAll(asList("-namingCodes", "A,B"));
		// With codes A and B the S2_B peak at 604.3444 carries QWERTYK once.
		assertEquals(asList("QWERTYK"), peptidesOf(run(namingCodes.toArray(new String[0])), "S2_B", 604.3444));
		namingCodes.add("-sameSourceOnly");
		// Both restrictions together are refused, with a non-zero exit code and MatchTable's
		// message.
		ProgramRun both = syvaRa(Collections.<String, String>emptyMap(), folder.getRoot() + "/both.apml", namingCodes.toArray(new String[0]));
		assertNotEquals(0, both.exitCode);
		assertTrue(both.output, both.output.contains("either match on same source only OR match according to naming convention"));
	}

	@Test
	public void anMs1AlignmentComesOutAsAnAlignment() throws Exception {
		List<AnnotatedFeatureCoordinate> features = run("-ms", DATA + "ms1_alignment.apml", "-msFormat", "APML", "-msms", DATA + "msms.apml", "-msmsFormat", "APML");
		assertEquals(asList("QWERTYK", "QWERTYK"), peptidesOf(features, "S1_A", 604.3444));
		SyvaRaInput input = new SyvaRaInput(null);
		// Reading the output again fills unmarshalledMsPeaks with the unmarshalled Apml object.
		input.parsePeaksFile(folder.getRoot() + "/out.apml", "APML");
		Apml.Data data = ((Apml) input.unmarshalledMsPeaks).getData();
		// The output has no peak lists but an alignment: 7 aligned features, each with its S1_A
		// feature before its S2_B feature.
		assertNull(data.getPeakLists());
		List<AlignedFeatureType> alignedFeatures = data.getAlignment().getAlignedFeatures().getAlignedFeature();
		assertEquals(7, alignedFeatures.size());
		for (AlignedFeatureType alignedFeature : alignedFeatures) {
			assertEquals("S1_A", alignedFeature.getFeatures().getFeature().get(0).getSource());
			assertEquals("S2_B", alignedFeature.getFeatures().getFeature().get(1).getSource());
		}
		assertEquals(604.3444, alignedFeatures.get(3).getFeatures().getFeature().get(1).getCoordinate().getMz(), 0);
	}

	@Test
	public void aTroubleshootingWindowKeepsOnlyTheFeaturesInsideItsEnds() throws Exception {
		// The window is m/z 420.2134 to 481.5904 and rt 997 to 1160 s, both ends included; 4 MS1
		// peaks lie inside it.
		List<AnnotatedFeatureCoordinate> features = run("-ms", DATA + "ms1.apml", "-msFormat", "APML", "-msms", DATA + "msms.apml",
				"-msmsFormat", "APML", "-troubleshoot", "420.2134,481.5904,997,1160");
		assertEquals(4, features.size());
		assertEquals(asList("ELVISLIVESK", "ELVISLIVESK"), peptidesOf(features, "S1_A", 481.5904));
		// the window holds the peak but not its MS/MS scans, 25 s earlier
		assertEquals(asList(), peptidesOf(features, "S2_B", 420.2134));
	}

	@Test
	public void theReportShowsEveryPlotAndTheSourceThatMatchedNothing() throws Exception {
		// The report is built in-process from the same steps as SyvaRa.run, with fixed tolerances
		// 30, 10 and 600.
		SyvaRaInput input = new SyvaRaInput(null);
		List<AnnotatedFeatureCoordinate> msPeaks = input.parsePeaksFile(DATA + "ms1.apml", "APML");
		List<AnnotatedFeatureCoordinate> annotatedPeaks = input.parseAnnotatedPeaksFile(DATA + "msms.apml", "APML", null, null);
		// an MS/MS file whose one scan has no MS1 peak
		AnnotatedFeatureCoordinate lonely = new AnnotatedFeatureCoordinate();
		lonely.mz = 1234.5;
		lonely.rt = 1500;
		lonely.sourceName = "S3_C";
		// The lonely scan borrows the first scan's annotations; its source S3_C has no MS1
		// partner.
		lonely.addParsedAnnotations(annotatedPeaks.get(0).getAnnotations(), lonely, true);
		annotatedPeaks.add(lonely);
		SyvaRaInput.MatchTable matchTable = new SyvaRaInput.MatchTable(msPeaks, annotatedPeaks, null, false);
		PeaksAndPeptidesMatcher matcher = new PeaksAndPeptidesMatcher(matchTable.getFilteredMsPeakLists(), matchTable.getFilteredAnnotatedPeakList());
		List<AnnotatedFeatureCoordinate> annotatedMsPeaks = matcher.process(30, 10, 600, matchTable);
		File report = new File(folder.getRoot(), "report/report.html");
		// The pictures go to the report's own folder, and no warnings are passed.
		new SyvaRaReport(report.getPath(), report.getParent(), matchTable, 10, 600, null).writeReport(matcher, annotatedMsPeaks);

		String html = new String(Files.readAllBytes(report.toPath()));
		assertFalse(html, html.contains("ERROR"));
		assertTrue(html, html.contains("NO_MATCHES for MSMS file S3_C"));
		// Each src='...' attribute names a picture that must exist beside the report and must not
		// be empty.
		Matcher pictures = Pattern.compile("src='([^']*)'").matcher(html);
		int nrPictures = 0;
		for (; pictures.find(); nrPictures++) {
			assertTrue(pictures.group(1), new File(report.getParent(), pictures.group(1)).length() > 0);
		}
		// 2 heat maps, 2 delta ppm, 2 delta rt density and 2 x 2 scatter plots
		assertEquals(10, nrPictures);
		// The .r file of the first delta ppm plot stays in the pictures folder.
		assertTrue(new File(report.getParent(), "deltappm_plot_delta_ppm_1.r").exists());
		// a bare report file name has the current directory as its folder
		assertEquals(new File("").getAbsolutePath(), new SyvaRaReport("report.html", report.getParent(), matchTable, 10, 600, null).getWorkingDir());
	}

	@Test
	public void withoutRTheReportStillAppearsWithErrorEntries() throws Exception {
		File report = new File(folder.getRoot(), "report.html");
		// PATH points at an empty folder, so R cannot be found, while java itself is started by
		// its full path; the run still has to exit with 0.
		ProgramRun run = syvaRa(Collections.singletonMap("PATH", folder.newFolder("empty").getPath()), folder.getRoot() + "/out.apml",
				"-ms", DATA + "ms1.apml", "-msFormat", "APML", "-msms", DATA + "msms.apml", "-msmsFormat", "APML",
				"-report", report.getPath(), "-pictures", folder.getRoot().getPath());
		assertEquals(run.output, 0, run.exitCode);
		String html = new String(Files.readAllBytes(report.toPath()));
		// Each plot that failed still gets a heading, which starts with ERROR.
		assertTrue(html, html.contains("<h5>ERROR while drawing MS1 match coverage heat map"));
		assertTrue(html, html.contains("<h5>ERROR while drawing Result of rt shifts (ms2 file S1_A)"));
	}

	@Test
	public void aMissingOptionOrAnUnknownFormatGivesTheUsage() throws Exception {
		// Without -out the message names that option first, before the usage.
		ProgramRun run = new ProgramRun(Collections.<String, String>emptyMap(), SyvaRa.class, "-ms", DATA + "ms1.apml", "-msFormat", "APML",
				"-msms", DATA + "msms.apml", "-msmsFormat", "APML", "-rtTol", "30", "-mzTol", "10", "-rtShiftWindow", "600");
		assertNotEquals(0, run.exitCode);
		assertTrue(run.output, run.output.startsWith("Missing option -out") && run.output.contains("Usage: SyvaRa"));
		// An unknown -msFormat stops the run before any file is read, so no out.apml appears.
		run = syvaRa(Collections.<String, String>emptyMap(), folder.getRoot() + "/out.apml", "-ms", DATA + "ms1.apml", "-msFormat", "XML",
				"-msms", DATA + "msms.apml", "-msmsFormat", "APML");
		assertNotEquals(0, run.exitCode);
		assertTrue(run.output, run.output.startsWith("Unknown -msFormat XML") && run.output.contains("Usage: SyvaRa"));
		assertFalse(new File(folder.getRoot(), "out.apml").exists());
	}
}
