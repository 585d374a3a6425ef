/*
 * Reads a Progenesis CSV export and turns each data row into one peak per sample, optionally
 * attaching the row's peptide identification. parseAsSimplePeaks opens the reader and records the
 * file name in unmarshalledMsPeaks, then parseAsProgenesisAnnotatedPeaks finds the sample columns
 * through two header sentinels and walks the data lines. addAnnotations reads the same line's
 * Sequence and Accession columns. The file name has to be recorded before parsing, because
 * addAnnotations uses it as the annotation source.
 */
package syvara.io;

import com.mitaren.general.CsvReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.Protein;
import syvara.tool.Troubleshooter;

public class ProgenesisInput {

	/**
	 * Holds the path of the file being parsed, not parsed data; the getter hands it out as an
	 * Object.
	 */
	private String unmarshalledMsPeaks = null;
	private Troubleshooter troubleshooter;

	public ProgenesisInput(Troubleshooter troubleshooter) {
		this.troubleshooter = troubleshooter;
	}
	
	public Object getUnmarshalledMsPeaks() {
		return unmarshalledMsPeaks;
	}
	
	public List<AnnotatedFeatureCoordinate> parseAsSimplePeaks(String fileName) 
			throws JAXBException, IOException {
		CsvReader reader = new CsvReader(fileName, "\",\"", 3);
		unmarshalledMsPeaks = fileName;
		return this.parseAsProgenesisAnnotatedPeaks(reader);
	}
	    

	/**
	 * Parse Progenesis formatted file; one peak per sample column of each line.
	 * 
	 * @throws JAXBException 
	 */
	private List<AnnotatedFeatureCoordinate> parseAsProgenesisAnnotatedPeaks(CsvReader reader) 
			throws JAXBException, NumberFormatException, IOException {
		// The finally block closes the reader even when a number fails to parse or a column is
		// missing.
		try {
			
			//Automate retrieval of alignment size
			String sentinelSampleHeaderName = "Sample retention time (min)";
			int sentinelSampleHeaderColumnPosition = reader.getFieldPosition(sentinelSampleHeaderName, 1);

			
			String sentinelIntensityHeaderName = "Intensity"; 
			int sentinelIntensityHeaderColumnPosition = reader.getFieldPosition(sentinelIntensityHeaderName, 1);
			
			//Get alignment size, this needs to passed to many following calls
			//So here assuming that the retrieval of the header-line has been determined successfully by before this call.
			int countCharNames = (sentinelSampleHeaderColumnPosition-sentinelIntensityHeaderColumnPosition);
			System.out.println("Alignment size in Progenesis file=[" + countCharNames + " samples]");
			
			String [] subHeaderNames = reader.getArrayOfSubHeaderNames(sentinelSampleHeaderName, countCharNames, 3);
			
			List<AnnotatedFeatureCoordinate> list = new ArrayList<AnnotatedFeatureCoordinate>();
			while(reader.hasMoreLines()) {
				String currentLine = reader.getNextLine();
				double mz = Double.parseDouble(reader.getFieldValue(currentLine, "m/z"));
				int chargeState = Integer.parseInt(reader.getFieldValue(currentLine, "Charge"));
	
				// The rt values come in the same sample order as subHeaderNames, so index i pairs
				// each value with its sample name.
				String [] rtValues = reader.getArrayOfValues(currentLine, sentinelSampleHeaderName, countCharNames);
				for(int i=0;i<rtValues.length;i++) {
					double rt = Double.parseDouble(rtValues[i]);
					AnnotatedFeatureCoordinate peakCoordinate = new AnnotatedFeatureCoordinate();
					peakCoordinate.mz = mz;
					// Retention times are read in minutes and stored multiplied by 60, e.g. 12.5
					// becomes 750.
					peakCoordinate.rt = rt*60;
					peakCoordinate.setChargeState(chargeState);
					peakCoordinate.inputRef = currentLine;
					peakCoordinate.sourceName = subHeaderNames[i];
					// With no troubleshooter every peak is kept; otherwise only selected peaks are
					// kept, and only kept peaks are annotated.
					if(troubleshooter==null || troubleshooter.select(peakCoordinate)) {
						list.add(peakCoordinate);
						addAnnotations(reader, currentLine, peakCoordinate);
					}
				}
			}
			return list;
		} finally  {
			reader.close();
		}
	}


	/**
	 * Where the column row names a Sequence column and the line holds a sequence there, the peak
	 * gets that peptide, with the proteins that the Accession column names (separated by ";").
	 */
	private void addAnnotations(CsvReader reader, String lineElement, AnnotatedFeatureCoordinate peakCellInAlignment) {
		// A missing Sequence column or a blank sequence leaves the peak without annotation. Empty
		// accession entries are skipped, so "P1; ;P2" gives proteins P1 and P2. The annotation
		// source is the file name without its directories.
		if (reader.getFieldPosition("Sequence", 3) == -1) return;
		String sequence = reader.getFieldValue(lineElement, "Sequence").trim();
		if (sequence.length() == 0) return;
		List<Protein> proteins = new ArrayList<Protein>();
		if (reader.getFieldPosition("Accession", 3) != -1) {
			for (String accession : reader.getFieldValue(lineElement, "Accession").split(";")) {
				if (accession.trim().length() == 0) continue;
				Protein protein = new Protein();
				protein.setAccessionNum(accession.trim());
				proteins.add(protein);
			}
		}
		AnnotatedFeatureCoordinate.Ppid ppid = new AnnotatedFeatureCoordinate.Ppid(sequence, 0, peakCellInAlignment.getChargeState(),
				proteins, new ArrayList<AnnotatedFeatureCoordinate.Ppid.Modification>(), new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>(), null);
		ppid.setAnnotationSourceType(AnnotatedFeatureCoordinate.SOURCE_TYPE_MS);
		ppid.setAnnotationSource(new File(unmarshalledMsPeaks).getName());
		List<AnnotatedFeatureCoordinate.Ppid> ppids = new ArrayList<AnnotatedFeatureCoordinate.Ppid>();
		ppids.add(ppid);
		peakCellInAlignment.addParsedAnnotations(ppids, peakCellInAlignment, false);
	}
}
