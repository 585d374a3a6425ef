package syvara.tool;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * Starts a program's main class in a new JVM, as a user does, and keeps its exit code and output.
 */
public class ProgramRun {

	public static final String DATA = "src/test/resources/data/";

	public final int exitCode;
	public final String output;

	public ProgramRun(Map<String, String> environment, Class<?> mainClass, String... args) throws Exception {
		// The run uses the test's own java and classpath, so the program runs on this build's
		// classes.
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), mainClass.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into the output, so usage and error messages can be matched in one
		// string.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// These values are added to the inherited environment; a given PATH replaces the inherited
		// one.
		builder.environment().putAll(environment);
		Process process = builder.start();
		// The output is read to the end before waitFor, so a child that writes a lot cannot block
		// on a full pipe.
		output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
	}

	/**
	 * The peptide sequences that the feature of that source at that m/z carries.
	 */
	public static List<String> peptidesOf(List<AnnotatedFeatureCoordinate> features, String source, double mz) {
		for (AnnotatedFeatureCoordinate feature : features) {
			// A feature matches within 0.001 m/z, and the first one that fits wins.
			if (feature.sourceName.equals(source) && Math.abs(feature.mz - mz) < 0.001) {
				List<String> peptides = new ArrayList<String>();
				for (AnnotatedFeatureCoordinate.Ppid ppid : feature.getAnnotations()) peptides.add(ppid.peptideSequence);
				return peptides;
			}
		}
		throw new AssertionError("No feature of " + source + " at m/z " + mz);
	}
}
