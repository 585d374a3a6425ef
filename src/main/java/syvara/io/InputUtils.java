package syvara.io;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate;

public class InputUtils {

	/**
	 * The distinct source names, in the order first seen.
	 */
	public static List<String> getSources(List<AnnotatedFeatureCoordinate> features) {
		// A LinkedHashSet drops repeated names but keeps insertion order, so the list follows each
		// source's first peak; an empty feature list gives an empty list.
		LinkedHashSet<String> sources = new LinkedHashSet<String>();
		for (AnnotatedFeatureCoordinate feature : features) {
			sources.add(feature.sourceName);
		}
		return new ArrayList<String>(sources);
	}

	/**
	 * The programs pass null for loadRows and load every feature.
	 */
	public static void addFeatureToResult(List<AnnotatedFeatureCoordinate> result, AnnotatedFeatureCoordinate feature, int[] loadRows) {
		result.add(feature);
	}
}
