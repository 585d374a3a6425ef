/*
 * Checks which MS sources SyvaRaInput.MatchTable keeps under same-source matching and under naming
 * codes, and the error for names without any code, using peaks that carry nothing but a source
 * name.
 */
package syvara.io;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import syvara.core.entities.AnnotatedFeatureCoordinate;

public class MatchTableTest {

	/**
	 * One peak per name, with all other fields left at their defaults.
	 */
	private static List<AnnotatedFeatureCoordinate> peaks(String... sources) {
		List<AnnotatedFeatureCoordinate> peaks = new ArrayList<AnnotatedFeatureCoordinate>();
		for (String source : sources) {
			AnnotatedFeatureCoordinate peak = new AnnotatedFeatureCoordinate();
			peak.sourceName = source;
			peaks.add(peak);
		}
		return peaks;
	}

	@Test
	public void sameSourceKeepsNamePartnersWhereNamingCodesKeepCodePartners() {
		List<AnnotatedFeatureCoordinate> ms = peaks("S1_A", "S2_A", "S3_B");
		List<AnnotatedFeatureCoordinate> msms = peaks("S1_A.mzML", "S3_B.mzML");
		// Same-source matching pairs S1_A with S1_A.mzML and S3_B with S3_B.mzML, so S2_A, which
		// has no MS/MS file, is dropped.
		SyvaRaInput.MatchTable sameSource = new SyvaRaInput.MatchTable(ms, msms, null, true);
		assertEquals(asList("S1_A", "S3_B"), InputUtils.getSources(sameSource.getFilteredMsPeakLists()));
		// With codes A and B, S2_A shares code A with S1_A.mzML and stays.
		SyvaRaInput.MatchTable namingCodes = new SyvaRaInput.MatchTable(ms, msms, "A,B", false);
		assertEquals(asList("S1_A", "S2_A", "S3_B"), InputUtils.getSources(namingCodes.getFilteredMsPeakLists()));
		assertTrue(namingCodes.isMatchableAccordingToNamingConvention("S2_A", "S1_A.mzML"));
		assertFalse(namingCodes.isMatchableAccordingToNamingConvention("S3_B", "S1_A.mzML"));
		// no codes: no naming convention, every source matches
		assertSame(ms, new SyvaRaInput.MatchTable(ms, msms, "", false).getFilteredMsPeakLists());
	}

	@Test
	public void aNameWithoutAnyCodeIsRefused() {
		try {
			new SyvaRaInput.MatchTable(peaks("S1_A"), peaks("S9_C"), "A,B", false);
			fail();
		} catch (RuntimeException e) {
			// The message names the MS/MS file first, then the MS file.
			assertEquals("Naming convention codes not found in names S9_C OR S1_A", e.getMessage());
		}
	}
}
