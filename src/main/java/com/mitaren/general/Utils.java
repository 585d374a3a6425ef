package com.mitaren.general;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Utils {

	/**
	 * Replaces the one character at the 0-based location, e.g. ("PEPTIDE", 1, "A") gives "PAPTIDE".
	 */
	public static String replaceAtLocation(String text, int location, String replacement) {
		// location must lie in 0..length-1; location == length throws. The replacement may be of
		// any length.
		return text.substring(0, location) + replacement + text.substring(location + 1);
	}

	/**
	 * Creates the folder and its missing parents; null (a bare file name's parent) means the
	 * current folder, which exists.
	 */
	public static void makeOutputFolderStructure(String folder) {
		if (folder != null) new File(folder).mkdirs();
	}

	public static String listToString(List<String> list, String separator) {
		return String.join(separator, list);
	}

	public static int getNrLinesInFile(String fileName) throws IOException {
		try (Stream<String> lines = Files.lines(Paths.get(fileName))) {
			// A last line without a line break still counts. Files.lines decodes UTF-8 and throws
			// UncheckedIOException on malformed input.
			return (int) lines.count();
		}
	}

	/**
	 * Reads "-name value" pairs and "-flag" switches into a map (a switch maps to "true"); an
	 * unknown option or a missing value throws an IllegalArgumentException that says which.
	 */
	public static Map<String, String> parseOptions(String[] args, String[] valueOptions, String[] flagOptions) {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			// Flags are checked first, so a name listed in both arrays is a flag.
			if (isOption(args[i], flagOptions)) {
				options.put(args[i].substring(1), "true");
			} else if (!isOption(args[i], valueOptions)) {
				throw new IllegalArgumentException("Unknown option " + args[i]);
			} else if (i + 1 == args.length || isOption(args[i + 1], valueOptions) || isOption(args[i + 1], flagOptions)) {
				throw new IllegalArgumentException("Missing value for option " + args[i]);
			} else {
				// ++i consumes the value. A repeated option keeps its last value.
				options.put(args[i].substring(1), args[++i]);
			}
		}
		return options;
	}

	private static boolean isOption(String arg, String[] names) {
		// Names are given without the leading dash.
		return arg.startsWith("-") && Arrays.asList(names).contains(arg.substring(1));
	}

	/**
	 * The value of a required option; a missing one throws an IllegalArgumentException naming it.
	 */
	public static String getRequiredOption(Map<String, String> options, String name) {
		String value = options.get(name);
		if (value == null) throw new IllegalArgumentException("Missing option -" + name);
		return value;
	}
}
