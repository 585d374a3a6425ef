package com.mitaren.general;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A file set is a zip archive of data files, unpacked into a temporary folder; a path that is no
 * zip archive is a set of that one file.
 */
public class FileSet {

	private File tempFolder = null;
	private List<File> files = new ArrayList<File>();
	private List<String> excludedFileNames = new ArrayList<String>();

	public FileSet(String path) throws IOException {
		ZipFile zip;
		try {
			// Only a ZipException falls back to a one-file set; other I/O errors propagate.
			zip = new ZipFile(path);
		} catch (ZipException e) {
			files.add(new File(path));
			return;
		}
		try {
			tempFolder = Files.createTempDirectory("fileset").toFile();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) continue;
				// Entries in sub folders are unpacked flat, under their own file name.
				File file = new File(tempFolder, new File(entry.getName()).getName());
				try (InputStream in = zip.getInputStream(entry)) {
					// Without copy options this throws when two entries flatten to the same file
					// name.
					Files.copy(in, file.toPath());
				}
				files.add(file);
			}
		} finally {
			zip.close();
		}
		// Sorted by name, so the order does not depend on the entry order in the archive.
		Collections.sort(files, Comparator.comparing(File::getName));
	}

	public void excludeFileName(String fileName) {
		excludedFileNames.add(fileName);
	}

	/**
	 * The paths of the set's files, sorted by file name, without the excluded names.
	 */
	public List<String> getFileNames() {
		List<String> fileNames = new ArrayList<String>();
		for (File file : files) {
			// Exclusion compares bare file names, not paths.
			if (!excludedFileNames.contains(file.getName())) fileNames.add(file.getPath());
		}
		return fileNames;
	}

	public void cleanUp() {
		if (tempFolder == null) return;
		// One level is enough, because entries are unpacked flat.
		for (File file : tempFolder.listFiles()) file.delete();
		tempFolder.delete();
	}
}
