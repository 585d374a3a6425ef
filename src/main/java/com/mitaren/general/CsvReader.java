package com.mitaren.general;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads a separated text file with nrHeaderLines header rows, numbered from 1. A separator that
 * starts with a quote (as "\",\"") means every field is quoted, so a line's outer quotes go too.
 */
public class CsvReader {

	private BufferedReader reader;
	private String separator;
	private List<String[]> headers = new ArrayList<String[]>();
	private String nextLine;

	public CsvReader(String fileName, String separator, int nrHeaderLines) throws IOException {
		this.reader = new BufferedReader(new FileReader(fileName));
		this.separator = separator;
		for (int i = 0; i < nrHeaderLines; i++) {
			String line = reader.readLine();
			if (line == null) throw new IOException("Expected " + nrHeaderLines + " header lines in " + fileName);
			headers.add(split(line));
		}
	}

	private String[] split(String line) {
		// Outer quotes are stripped only when the separator itself starts with a quote. The length
		// check keeps a line of a single quote from reaching substring(1, 0), which would throw.
		if (separator.startsWith("\"") && line.length() > 1 && line.startsWith("\"") && line.endsWith("\"")) {
			line = line.substring(1, line.length() - 1);
		}
		// Pattern.quote matches the separator literally, so "|" or "." is not read as a regex. The
		// limit -1 keeps trailing empty fields: "a,b," gives three fields, not two.
		return line.split(Pattern.quote(separator), -1);
	}

	/**
	 * The 0-based column where the name stands in the header row, or -1 where it is not there.
	 */
	public int getFieldPosition(String name, int headerRow) {
		// headerRow counts from 1, so 0 or a row past nrHeaderLines throws. Where a name occurs
		// twice, the first column wins.
		return Arrays.asList(headers.get(headerRow - 1)).indexOf(name);
	}

	private int getExistingFieldPosition(String name, int headerRow) {
		int position = getFieldPosition(name, headerRow);
		if (position == -1) throw new RuntimeException("Column [" + name + "] not found in header row " + headerRow);
		return position;
	}

	/**
	 * The count names in the given header row, from the column where headerName stands in header
	 * row 1.
	 */
	public String[] getArrayOfSubHeaderNames(String headerName, int count, int headerRow) {
		// The start column always comes from header row 1, whatever headerRow is. Columns past the
		// row's end come back as null.
		int position = getExistingFieldPosition(headerName, 1);
		return Arrays.copyOfRange(headers.get(headerRow - 1), position, position + count);
	}

	public boolean hasMoreLines() throws IOException {
		// Blank lines, such as a last empty line, are skipped.
		while (nextLine == null) {
			nextLine = reader.readLine();
			if (nextLine == null) return false;
			if (nextLine.trim().length() == 0) nextLine = null;
		}
		return true;
	}

	public String getNextLine() throws IOException {
		// Gives null once only blank lines remain.
		if (!hasMoreLines()) return null;
		String line = nextLine;
		nextLine = null;
		return line;
	}

	/**
	 * The line's value in the column that the last header row names fieldName.
	 */
	public String getFieldValue(String line, String fieldName) {
		// A line with fewer fields than the column's position throws an
		// ArrayIndexOutOfBoundsException.
		return split(line)[getExistingFieldPosition(fieldName, headers.size())];
	}

	/**
	 * The count values of the line from the column where headerName stands in header row 1.
	 */
	public String[] getArrayOfValues(String line, String headerName, int count) {
		int position = getExistingFieldPosition(headerName, 1);
		// Positions past the line's last field come back as null.
		return Arrays.copyOfRange(split(line), position, position + count);
	}

	public void close() throws IOException {
		reader.close();
	}
}
