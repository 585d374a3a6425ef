/*
 * Runs MsFilt in its own JVM through ProgramRun, always with the same false-positive expression
 * and an output file in a temporary folder. It then reads the output back as APML and checks
 * counts, peptides and retention times, as well as the messages for bad input.
 */
package com.mitaren.msfilt.tool;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static syvara.tool.ProgramRun.DATA;
import static syvara.tool.ProgramRun.peptidesOf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.SyvaRaInput;
import syvara.tool.ProgramRun;

/**
 * MsFilt, started as a user starts it. The MS2 search score MS:1001330 of the data's peptides is
 * 0.001 to 0.007 in their order, ELVISLIVESK's 0.05; S1_A's scan of ELVISLIVESK also names GLYCANR
 * (0.0001).
 */
public class MsFiltTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * With the scores in the class comment, the expression marks ELVISLIVESK (0.05), the
	 * identifications scored 0.005 to 0.007, and any identification without a protein.
	 */
	private ProgramRun msFilt(String out, String... args) throws Exception {
		List<String> all = new java.util.ArrayList<String>(asList(args));
		all.addAll(asList("-fpCriteria", "scores['MS:1001330'] > 0.004 || nrProteins == 0", "-out", folder.getRoot() + "/" + out));
		// An empty environment map leaves the child's inherited environment as it is.
		return new ProgramRun(Collections.<String, String>emptyMap(), MsFilt.class, all.toArray(new String[0]));
	}

	private List<AnnotatedFeatureCoordinate> read(String out) throws Exception {
		return new SyvaRaInput(null).parseAnnotatedPeaksFile(folder.getRoot() + "/" + out, "APML", null, null);
	}

	@Test
	public void anExpressionOnAScoreDropsTheIdentificationsItMarks() throws Exception {
		ProgramRun run = msFilt("apml.apml", "-in", DATA + "msms.apml", "-format", "APML");
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Identifications filtered out: 8"));
		List<AnnotatedFeatureCoordinate> features = read("apml.apml");
		assertEquals(6, features.size());
		assertEquals(asList("QWERTYK"), peptidesOf(features, "S2_B", 604.3444));

		// Given its mzML, the MZID features read back with source "." and, for the second feature,
		// rt 1135 s.
		run = msFilt("mzml.apml", "-in", DATA + "S1_A.mzid", "-format", "MZID", "-mzml", DATA + "S1_A.mzML", "-threads", "3");
		assertEquals(run.output, 0, run.exitCode);
		features = read("mzml.apml");
		assertEquals(4, features.size());
		assertEquals(asList("GLYCANR"), peptidesOf(features, ".", 481.5904));
		assertEquals(asList("SGMPLER"), peptidesOf(features, ".", 542.9674));
		assertEquals(1135.0, features.get(1).rt, 0.01);

		// Without the mzML the features take the mzML file name as their source and rt 0.
		run = msFilt("alone1.apml", "-in", DATA + "S1_A.mzid", "-format", "MZID", "-threads", "1");
		assertTrue(run.output, run.output.contains("Identifications filtered out: 4") && run.output.contains("Features removed: 3"));
		features = read("alone1.apml");
		assertEquals(asList("GLYCANR"), peptidesOf(features, "S1_A.mzML", 481.5904));
		assertEquals(0.0, features.get(1).rt, 0);
		// The same input run with one thread and with three threads must write byte-identical
		// files.
		msFilt("alone3.apml", "-in", DATA + "S1_A.mzid", "-format", "MZID", "-threads", "3");
		assertEquals(new String(Files.readAllBytes(Paths.get(folder.getRoot() + "/alone1.apml"))),
				new String(Files.readAllBytes(Paths.get(folder.getRoot() + "/alone3.apml"))));
	}

	@Test
	public void aBadExpressionOrFormatEndsWithItsMessage() throws Exception {
		// An expression cut off after its operator must end the run with a non-zero exit code and
		// the error prefix shown.
		ProgramRun run = new ProgramRun(Collections.<String, String>emptyMap(), MsFilt.class, "-in", DATA + "msms.apml", "-format", "APML",
				"-fpCriteria", "scores['MS:1001330'] >", "-out", folder.getRoot() + "/out.apml");
		assertNotEquals(0, run.exitCode);
		assertTrue(run.output, run.output.startsWith("Error processing classification . Error details: FP criteria expression [scores['MS:1001330'] >] failed"));
		// An expression that evaluates to a non-boolean value is refused too.
		run = new ProgramRun(Collections.<String, String>emptyMap(), MsFilt.class, "-in", DATA + "msms.apml", "-format", "APML",
				"-fpCriteria", "sequence", "-out", folder.getRoot() + "/out.apml");
		assertTrue(run.output, run.output.contains("FP criteria expression [sequence] gives no boolean"));
		// A format name outside the accepted ones gives its message before the usage.
		run = msFilt("out.apml", "-in", DATA + "msms.apml", "-format", "mzML");
		assertNotEquals(0, run.exitCode);
		assertTrue(run.output, run.output.startsWith("Unknown format mzML") && run.output.contains("Usage: MsFilt"));
	}
}
