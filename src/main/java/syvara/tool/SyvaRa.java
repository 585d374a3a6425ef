/*
 * Command-line entry that reads MS1 peaks and annotated MS/MS peaks, pairs their sources through
 * SyvaRaInput.MatchTable and lets PeaksAndPeptidesMatcher carry identifications onto the matching
 * MS1 peaks. run checks the options before any file is read, then reads both files through one
 * SyvaRaInput, writes the result as an APML alignment or as peak lists, prints the matcher's
 * counts and, with -report, writes the report with a line for each source left out. main turns any
 * exception into a message, then USAGE and exit code 1.
 */
package syvara.tool;

import com.mitaren.general.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import syvara.core.PeaksAndPeptidesMatcher;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.InputUtils;
import syvara.io.OutputUtils;
import syvara.io.SyvaRaInput;
import syvara.io.report.SyvaRaReport;
import syvara.parsers.apml.jaxb.AlignedFeatureType;

/**
 * Carries the peptide identifications of MS/MS features onto the MS1 peaks that they match, writes
 * the annotated MS1 peaks as APML and, on request, an HTML QC report.
 */
public class SyvaRa {

	private static final String USAGE = "Usage: SyvaRa -ms FILE -msFormat APML|MPL|PROGENESIS -msms FILE -msmsFormat APML|MZID "
			+ "[-mzml FILE] [-fileSets] -rtTol SECONDS -mzTol PPM -rtShiftWindow SECONDS [-sameSourceOnly] [-namingCodes A,B,...] "
			+ "[-troubleshoot mzMin,mzMax,rtMin,rtMax] -out FILE.apml [-report FILE.html -pictures FOLDER]";

	public static void main(String[] args) {
		try {
			run(args);
		} catch (Exception e) {
			// NumberFormatException, a parse error of an option's number, is an IllegalArgumentException too.
			System.err.println(e instanceof IllegalArgumentException ? e.getMessage() : "Error: " + e.getMessage());
			// An IllegalArgumentException's message stands alone, so a missing option prints, for
			// example, "Missing option -out" as the first line, with this usage after it.
			System.err.println(USAGE);
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception {
		// The first array lists the options that take a value, the second the flags that stand
		// alone.
		Map<String, String> options = Utils.parseOptions(args,
				new String[] {"ms", "msFormat", "msms", "msmsFormat", "mzml", "rtTol", "mzTol", "rtShiftWindow", "namingCodes",
						"troubleshoot", "out", "report", "pictures"},
				new String[] {"fileSets", "sameSourceOnly"});
		String ms = Utils.getRequiredOption(options, "ms");
		String msFormat = Utils.getRequiredOption(options, "msFormat");
		String msms = Utils.getRequiredOption(options, "msms");
		String msmsFormat = Utils.getRequiredOption(options, "msmsFormat");
		// The three tolerances must be whole numbers; a value such as 30.5 throws
		// NumberFormatException, which is reported with the usage.
		int rtTol = Integer.parseInt(Utils.getRequiredOption(options, "rtTol"));
		int mzTol = Integer.parseInt(Utils.getRequiredOption(options, "mzTol"));
		int rtShiftWindow = Integer.parseInt(Utils.getRequiredOption(options, "rtShiftWindow"));
		String out = new File(Utils.getRequiredOption(options, "out")).getAbsolutePath();
		// Both formats are checked ignoring case and before any file is read, so an unknown format
		// leaves no output file behind.
		if (!Arrays.asList("APML", "MPL", "PROGENESIS").contains(msFormat.toUpperCase())) {
			throw new IllegalArgumentException("Unknown -msFormat " + msFormat);
		}
		if (!Arrays.asList("APML", "MZID").contains(msmsFormat.toUpperCase())) {
			throw new IllegalArgumentException("Unknown -msmsFormat " + msmsFormat);
		}
		// The returned value is not needed; the call only raises the missing-option error when
		// MZID input has no -mzml, and the next line does the same for -report without -pictures.
		if (msmsFormat.equalsIgnoreCase("MZID")) Utils.getRequiredOption(options, "mzml");
		if (options.containsKey("report")) Utils.getRequiredOption(options, "pictures");
		Troubleshooter troubleshooter = null;
		if (options.containsKey("troubleshoot")) {
			// String.split drops trailing empty parts, so "1,2,3," gives three parts and is
			// refused like any count other than four.
			String[] window = options.get("troubleshoot").split(",");
			if (window.length != 4) throw new IllegalArgumentException("Option -troubleshoot takes mzMin,mzMax,rtMin,rtMax");
			troubleshooter = new Troubleshooter(Double.parseDouble(window[0]), Double.parseDouble(window[1]),
					Double.parseDouble(window[2]), Double.parseDouble(window[3]));
		}

		// One reader, with the same window, reads both the MS1 and the MS/MS file.
		SyvaRaInput input = new SyvaRaInput(troubleshooter);
		input.setReadAsFileSets(options.containsKey("fileSets"));
		List<AnnotatedFeatureCoordinate> msPeaks = input.parsePeaksFile(ms, msFormat);
		List<AnnotatedFeatureCoordinate> annotatedPeaks = input.parseAnnotatedPeaksFile(msms, msmsFormat, options.get("mzml"), null);

		SyvaRaInput.MatchTable matchTable = new SyvaRaInput.MatchTable(msPeaks, annotatedPeaks,
				options.get("namingCodes"), options.containsKey("sameSourceOnly"));
		// The matcher sees only the peaks the match table kept; sources it left out show up later
		// as report warnings.
		PeaksAndPeptidesMatcher matcher = new PeaksAndPeptidesMatcher(matchTable.getFilteredMsPeakLists(),
				matchTable.getFilteredAnnotatedPeakList());
		List<AnnotatedFeatureCoordinate> annotatedMsPeaks = matcher.process(rtTol, mzTol, rtShiftWindow, matchTable);

		// Only the first peak's alignmentRef decides the output form: when it is set, peaks
		// sharing a ref are regrouped into one aligned feature, so 14 peaks of two sources give 7
		// aligned features.
		if (!annotatedMsPeaks.isEmpty() && annotatedMsPeaks.get(0).alignmentRef != null) {
			// One aligned feature for each aligned feature of the input, in input order.
			Map<Object, AlignedFeatureType> alignedFeatures = new LinkedHashMap<Object, AlignedFeatureType>();
			for (int i = 0; i < annotatedMsPeaks.size(); i++) {
				AnnotatedFeatureCoordinate peak = annotatedMsPeaks.get(i);
				// The LinkedHashMap keeps aligned features in the order their first peak appears
				// and finds a group by the ref's equals and hashCode.
				AlignedFeatureType alignedFeature = alignedFeatures.get(peak.alignmentRef);
				if (alignedFeature == null) {
					alignedFeature = new AlignedFeatureType();
					alignedFeature.setFeatures(new AlignedFeatureType.Features());
					alignedFeatures.put(peak.alignmentRef, alignedFeature);
				}
				// Each feature also gets its 1-based position in annotatedMsPeaks.
				alignedFeature.getFeatures().getFeature().add(OutputUtils.translateInternalFeatureToApmlAlignedFeature(peak, i + 1));
			}
			OutputUtils.writeOutApml(out, new ArrayList<AlignedFeatureType>(alignedFeatures.values()), matcher.getMsSources(), "SyvaRa", "SyvaRa");
		} else {
			OutputUtils.writeOutApmlAsPeakLists(out, annotatedMsPeaks, "SyvaRa", "SyvaRa");
		}

		System.out.println("MS peaks: " + matcher.getNrMsPeaks());
		System.out.println("MS/MS peaks: " + matcher.getNrMs2Peaks());
		System.out.println("Matches: " + matcher.getTotalNrMatches());
		System.out.println("Annotated MS peaks: " + matcher.getNrAnnotatedMsPeaks());
		System.out.println("Unique peptides: " + matcher.getNrUniquePeptides());
		System.out.println("Unused peptides: " + matcher.getNrNotUsedPeptides());
		System.out.println("Wrote " + out);

		if (options.containsKey("report")) {
			String report = new File(options.get("report")).getAbsolutePath();
			// Both calls give an empty string when no source was left out, so warnings may be
			// empty.
			String warnings = getLeftOutSources("MS", msPeaks, matcher.getMsSources())
					+ getLeftOutSources("MS/MS", annotatedPeaks, matcher.getMsmsSources());
			new SyvaRaReport(report, new File(options.get("pictures")).getAbsolutePath(), matchTable, mzTol, rtShiftWindow, warnings)
					.writeReport(matcher, annotatedMsPeaks);
			System.out.println("Wrote " + report);
		}
	}

	/**
	 * One line for each source of the peaks that the match table left out.
	 */
	private static String getLeftOutSources(String kind, List<AnnotatedFeatureCoordinate> peaks, List<String> usedSources) {
		// With peak sources S1_A, S2_A, S3_B and used sources S1_A, S3_B, the result is the single
		// line ending in S2_A plus a newline; lines follow the sources' first-seen order.
		String warnings = "";
		for (String source : InputUtils.getSources(peaks)) {
			if (!usedSources.contains(source)) warnings += kind + " source left out, no file to match it with: " + source + "\n";
		}
		return warnings;
	}
}
