/*
 * Runs the command line: it parses and checks the options, reads the features in one of two ways,
 * and builds for every feature a map from peptide sequence to PeptideDetails. It then splits the
 * feature list into nrThreads contiguous slices, each classified by a ClassificationThread that
 * shares the map and the expression. After every thread has been joined, the filtered-out counts
 * are summed, the features the threads return are removed, the rest are written as APML, and three
 * counts are printed. Argument errors exit with 1 after the usage text; other failures exit with
 * 2.
 */
package com.mitaren.msfilt.tool;

import com.mitaren.general.Utils;
import com.mitaren.msfilt.entities.PeptideDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.MzMLAndOrMzIdentMLInput;
import syvara.io.OutputUtils;
import syvara.io.SyvaRaInput;

/**
 * Drops the MS/MS identifications that a JavaScript FP criteria expression marks, drops the
 * features left without any, and writes the rest as APML.
 */
public class MsFilt {

	private static final String USAGE = "Usage: MsFilt -in FILE -format APML|MZID [-mzml FILE] [-fileSets] "
			+ "-fpCriteria EXPRESSION -out FILE.apml [-threads N]";

	public static void main(String[] args) {
		try {
			Map<String, String> options = Utils.parseOptions(args,
					new String[] {"in", "format", "mzml", "fpCriteria", "out", "threads"}, new String[] {"fileSets"});
			String in = Utils.getRequiredOption(options, "in");
			String format = Utils.getRequiredOption(options, "format");
			String fpCriteria = Utils.getRequiredOption(options, "fpCriteria");
			String out = Utils.getRequiredOption(options, "out");
			if (!format.equalsIgnoreCase("APML") && !format.equalsIgnoreCase("MZID")) {
				throw new IllegalArgumentException("Unknown format " + format);
			}
			// A -threads value that is no number throws a NumberFormatException, an IllegalArgumentException.
			int nrThreads = options.containsKey("threads") ? Integer.parseInt(options.get("threads"))
					: Runtime.getRuntime().availableProcessors();
			if (nrThreads < 1) throw new IllegalArgumentException("Option -threads takes a number of at least 1");

			boolean fileSets = options.containsKey("fileSets");
			List<AnnotatedFeatureCoordinate> features;
			// Only MZID input without -mzml goes to the mzIdentML parser; APML, and MZID with an
			// mzML file, go through SyvaRaInput, which gets null as the mzML path when -mzml is
			// absent.
			if (format.equalsIgnoreCase("MZID") && !options.containsKey("mzml")) {
				features = new MzMLAndOrMzIdentMLInput(null, null).parseAsAnnotatedPeaks(in, fileSets, null);
			} else {
				SyvaRaInput input = new SyvaRaInput(null);
				input.setReadAsFileSets(fileSets);
				features = input.parseAnnotatedPeaksFile(in, format, options.get("mzml"), null);
			}

			Map<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> identificationsMap =
					new HashMap<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>>();
			for (AnnotatedFeatureCoordinate feature : features) {
				Map<String, PeptideDetails> identifications = new HashMap<String, PeptideDetails>();
				// A later ppid with the same peptide sequence replaces the earlier one in this
				// feature's map.
				for (AnnotatedFeatureCoordinate.Ppid ppid : feature.getAnnotations()) {
					identifications.put(ppid.peptideSequence, new PeptideDetails(feature, ppid));
				}
				identificationsMap.put(feature, identifications);
			}

			List<ClassificationThread> threads = new ArrayList<ClassificationThread>();
			for (int i = 0; i < nrThreads; i++) {
				// The integer bounds tile the list without gaps or overlap: 10 features on 3
				// threads give [0,3), [3,6) and [6,10); with fewer features than threads some
				// slices are empty.
				List<AnnotatedFeatureCoordinate> slice = features.subList(i * features.size() / nrThreads, (i + 1) * features.size() / nrThreads);
				ClassificationThread thread = new ClassificationThread(slice, identificationsMap, fpCriteria);
				thread.start();
				threads.add(thread);
			}
			int nrFilteredOutIds = 0;
			HashSet<AnnotatedFeatureCoordinate> featuresToRemove = new HashSet<AnnotatedFeatureCoordinate>();
			for (ClassificationThread thread : threads) {
				// Threads are checked in slice order, and the first failed one ends the run with
				// exit code 2 before anything is written.
				thread.join();
				if (!thread.succeeded()) {
					System.err.println(thread.getError());
					System.exit(2);
				}
				nrFilteredOutIds += thread.getNrFilteredOutIds();
				featuresToRemove.addAll(thread.getResult());
			}
			// Removal waits until all threads have joined, since the slices are views of this same
			// list and a structural change would invalidate them.
			features.removeAll(featuresToRemove);
			OutputUtils.writeOutApmlAsPeakLists(out, features, "MsFilt", "MsFilt");

			System.out.println("Identifications filtered out: " + nrFilteredOutIds);
			// The set counts each distinct feature once.
			System.out.println("Features removed: " + featuresToRemove.size());
			System.out.println("Features written: " + features.size() + " to " + out);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.err.println(USAGE);
			System.exit(1);
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(2);
		}
	}
}
