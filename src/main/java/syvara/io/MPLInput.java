/*
 * Reads a tab-separated peak list into AnnotatedFeatureCoordinate objects, one for each data line,
 * taking every value by its column name, and keeps only the peaks the optional Troubleshooter
 * selects; the file name is kept for getUnmarshalledMsPeaks.
 */
package syvara.io;

import com.mitaren.general.CsvReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.tool.Troubleshooter;

/**
 * Reads an MPL peak list: a tab-separated text file whose first line names the columns m/z, rt
 * (seconds), charge, intensity and source, then one peak a line.
 */
public class MPLInput {

	/**
	 * Holds the file name once parseAsSimplePeaks has begun and null before; it is set before any
	 * line is read, so a parse that fails still leaves it set.
	 */
	private String unmarshalledMsPeaks = null;
	private Troubleshooter troubleshooter;

	public MPLInput(Troubleshooter troubleshooter) {
		this.troubleshooter = troubleshooter;
	}

	public Object getUnmarshalledMsPeaks() {
		return unmarshalledMsPeaks;
	}

	public List<AnnotatedFeatureCoordinate> parseAsSimplePeaks(String fileName) throws IOException {
		CsvReader reader = new CsvReader(fileName, "\t", 1);
		unmarshalledMsPeaks = fileName;
		List<AnnotatedFeatureCoordinate> list = new ArrayList<AnnotatedFeatureCoordinate>();
		try {
			while (reader.hasMoreLines()) {
				String line = reader.getNextLine();
				AnnotatedFeatureCoordinate peak = new AnnotatedFeatureCoordinate();
				peak.mz = Double.parseDouble(reader.getFieldValue(line, "m/z"));
				peak.rt = Double.parseDouble(reader.getFieldValue(line, "rt"));
				peak.setChargeState(Integer.parseInt(reader.getFieldValue(line, "charge")));
				peak.intensity = Double.parseDouble(reader.getFieldValue(line, "intensity"));
				peak.sourceName = reader.getFieldValue(line, "source");
				peak.inputRef = line;
				// A null troubleshooter keeps every peak.
				if (troubleshooter == null || troubleshooter.select(peak)) list.add(peak);
			}
		} finally {
			// Closes the file also when a number fails to parse and the exception goes on to the
			// caller.
			reader.close();
		}
		return list;
	}
}
