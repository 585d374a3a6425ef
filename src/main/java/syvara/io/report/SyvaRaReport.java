/*
 * Builds an HTML quality-control report for one peak-to-peptide matching run. Counts taken from
 * the matcher fill the summary tables, and four plot sections follow, each filled by a helper.
 * Each helper writes per-source delta data files into the working dir, submits R plot tasks to a
 * MultiThreadJob, and returns picture file names or NO_MATCHES/ERROR text entries. The constructor
 * must run first: it requires a pictures path, derives the working dir and creates both folders.
 * The shared match table decides which MS2 and MS1 source pairs are plotted.
 */
package syvara.io.report;

import com.mitaren.general.MultiThreadJob;
import com.mitaren.general.RWrapper;
import com.mitaren.general.RWrapper.RSeries;
import com.mitaren.general.RWrapperThread;
import com.mitaren.general.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import syvara.core.MatchMap;
import syvara.core.PeaksAndPeptidesMatcher;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.SyvaRaInput;

public class SyvaRaReport
{
	/**
	 * Prefix for list entries that stand for a source with no delta data; writeReport tests
	 * entries with startsWith, so these render as text headers instead of images.
	 */
	private final static String      NO_MATCHES       = "NO_MATCHES";
	private              String      workingDir;
	private              String      reportHTMLFileName;
	private              String      picturesPath;
	/**
	 * Free text shown in a red Warnings section, with each newline turned into a line break; null
	 * or empty skips the section.
	 */
	private              String      warnings         = null;
	/**
	 * Source-pairing rules (same-source-only flag, naming convention codes) that every plot helper
	 * checks before writing data for a source.
	 */
	private              SyvaRaInput.MatchTable  matchTable;
	/**
	 * Only passed on to MatchMap.getDeltaPpmList when the ppm data is built.
	 */
	private              int         rtShiftDetectionWindow;
	/**
	 * m/z tolerance drawn as two boundary pairs in the ppm plots: a value of 10 gives lines at -10
	 * and 10, plus -20 and 20 for the 2x pair.
	 */
	private              int         mTol;

	public SyvaRaReport(final String outPutReport, final String outReportPicturesPath, final SyvaRaInput.MatchTable matchTable, final int tolerance, final int rtShiftDetectionWindow, final String warnings)
	{
		reportHTMLFileName    = outPutReport;

		// A null or empty pictures path throws here, after only the report name has been set and
		// before any folder is created.
		if (outReportPicturesPath != null && outReportPicturesPath.length() != 0)
		{
			picturesPath          = outReportPicturesPath;
		}
		else
		{
			throw new RuntimeException("The argument outReportPicturesPath is mandatory for generating the HTML report");
		}
		// The report's parent directory becomes the working dir; a bare file name has the current
		// directory as its parent.
		workingDir            = new File(outPutReport).getAbsoluteFile().getParent();

		this.matchTable        = matchTable;
		this.rtShiftDetectionWindow = rtShiftDetectionWindow;
		mTol                   = tolerance;
		this.warnings          = warnings;

		// Both folders must exist before plotting, since data files go to workingDir and RWrapper
		// receives picturesPath.
		Utils.makeOutputFolderStructure(workingDir);
		Utils.makeOutputFolderStructure(picturesPath);
	}

	public String getWorkingDir()
	{
		return workingDir;
	}

	public void writeReport(final PeaksAndPeptidesMatcher matcher, final List<AnnotatedFeatureCoordinate> annotatedFeatures) throws Exception
	{
		FileWriter fwx = null;
		try
		{
			// Each MS1 peak must have exactly one annotated feature; a count mismatch aborts
			// before the report file is opened or created.
			if (annotatedFeatures.size() != matcher.getNrMsPeaks())
				throw new RuntimeException("Error in statistics/matching part: expected " + matcher.getNrMsPeaks() + " peaks but found " + annotatedFeatures.size());
			// highlight in red when more than 15% of the unique peptides were never matched
			String notUsedPeptidesColor = "green";
			// Multiplying by 1.0 forces double division: 20 unused of 100 unique gives 0.2 > 0.15,
			// so red. With 0 unique peptides, 0/0 is NaN and stays green, while n/0 is Infinity
			// and turns red.
			if( (matcher.getNrNotUsedPeptides() * 1.0 / matcher.getNrUniquePeptides()) > 0.15)
				notUsedPeptidesColor = "red";

			// Creating the writer creates or truncates the file, and the page is written only once
			// at the end. Any exception from the plot helpers therefore leaves an empty report
			// file, which the finally block closes.
			fwx = new FileWriter(reportHTMLFileName);
			final String  xheader     = "<html><body style=\"font-family: arial,verdana,helvetica,sans-serif;\">";
			// "%,d" inserts the default locale's grouping separators, so 12345 shows as "12,345"
			// in an English locale.
			String  xsummary    = "<h3>Summary</h3><table style='border=0;font-size:12'>\n"
			                    				+ "<tr><td>Nr MS peaks: </td><td>"+String.format("%,d", matcher.getNrMsPeaks())+"</td><td>(total nr of MS1 peaks in all files)</td></tr>\n"
			                    				+ "<tr><td>Nr MS/MS peaks: </td><td>"+String.format("%,d", matcher.getNrMs2Peaks())+"</td><td>(total nr of MS2 peaks in all files)</td></tr>\n"
			                    				+ "<tr><td>Nr annotated MS/MS peaks: </td><td>"+String.format("%,d", matcher.getNrSourceAnnotatedPeaks())+"</td><td>(total nr of annotated MS2 peaks in all files)</td></tr>\n"
			                    				+ "<tr><td>Nr EXTRA generated MS/MS peaks: </td><td>"+String.format("%,d", matcher.getNrGeneratedMs2Peaks())+"</td><td>(total nr of generated MS2 copies at different charge states)</td></tr>\n"
			                    				+ "</table></br>\n"
			                    				+ "<h3>QC at alignment level</h3>"
			                    				+ "<a tyle='font-size:12'>(i) run the result set through MsFilt tool to get this extra information. E.g. if your MS1 data is aligned data (aligned features), MsFilt should "
			                    				+ "                     show whether aligned features in the same alignment also got annotated with the same peptide annotation in this SYVARA run.</a>\n"
			                    				+ "<h3>QC at feature level</h3>"
			                    				+ "<table style='border=0;font-size:12'>\n"
			                    				+ "<tr><td>Nr MS matched peaks: </td><td>"+String.format("%,d", matcher.getNrMatchedMsPeaks())+"</td><td>(total nr of MS1 peaks matched to one or more MS2 peaks)</td></tr>\n"
			                    				+ "<tr><td>Nr MS annotated peaks: </td><td>"+String.format("%,d", matcher.getNrAnnotatedMsPeaks())+"</td><td>(total nr of MS1 peaks matched AND ANNOTATED by one or more MS2 peaks)</td></tr>\n"
			                    				+ "<tr><td>Total nr of matches: </td><td>"+String.format("%,d", matcher.getTotalNrMatches())+"</td><td>(total nr of MS1 x MS2 matches, including secondary matches - see below)</td></tr>\n"
			                    				+ "<tr><td>...of which are from generated MS/MS peaks: </td><td>"+String.format("%,d", matcher.getTotalChargeStateMatches())+"</td><td>(total generated charge state MS2 peak matches)</td></tr>\n"
			                    				+ "<tr><td>Total nr of secondary matches: </td><td>"+String.format("%,d", matcher.getTotalNrSecondaryMatches())+"</td><td>(total nr of secondary MS1 x MS2 matches)</td></tr>\n"
			                    				+ "</table></br>\n"
			                    				+ "<h3>QC annotations usage</h3>"
			                    				+ "<table style='border=0;font-size:12'>\n"
			                    				+ "<tr><td>Nr MS/MS matched peaks: </td><td>"+String.format("%,d", matcher.getNrMatchedMs2Peaks())+"</td><td>(total nr of MS2 peaks, including EXTRA generated ones, matched to one or more MS1 peaks)</td></tr>\n"
			                    				+ "<tr><td>Nr annotated MS/MS peaks matched: </td><td>"+String.format("%,d", matcher.getNrMatchedAnnotatedMs2Peaks())+"</td><td>(total nr of ANNOTATED MS2 peaks, including EXTRA generated ones, matched to one or more MS1 peaks)</td></tr>\n"
			                    				+ "<tr><td>Nr unique peptide sequences: </td><td>"+String.format("%,d", matcher.getNrUniquePeptides())+"</td><td>(total number of unique peptide sequences)</td></tr>\n"
			                    				+ "<tr><td>...of which were not matched anywhere: </td><td style='color:"+notUsedPeptidesColor+"'>"+String.format("%,d", matcher.getNrNotUsedPeptides())+"</td><td>(total number of peptide sequences that are NOT found in any of the annotations)</td></tr>\n"
			                    				+ "</table></br>\n";
			String content = xheader + xsummary;

			content = content+"<h3>Coverage heat maps</h3></br>\n";
			Date coverageStart = new Date();
			// Both heat maps come first and always yield two entries, either picture names or
			// ERROR text.
			List<String> iplotsCoverage = writeCoverageHeatMaps(annotatedFeatures);
			for (int cp = 0; cp < iplotsCoverage.size(); cp++)
			{
				// Image entries are bare file names, so the browser resolves href and src relative
				// to the report's own folder.
				if(iplotsCoverage.get(cp).startsWith(NO_MATCHES))
				{
					content+="<div frameborder='1' ><h5>"+iplotsCoverage.get(cp)+"</h5></div>\n";
				}
				else if(iplotsCoverage.get(cp).startsWith("ERROR"))
				{
					content+="<div frameborder='1' ><h5>"+iplotsCoverage.get(cp)+"</h5></div>\n";
				}
				else
				{
					content+="<a href='"+iplotsCoverage.get(cp)+"' target='_blank'><img style='border:1px solid #021a40; width: 300px; height: 300px;' src='"+iplotsCoverage.get(cp)+"'></img></a>\n";
				}
			}
			// Each section ends with its own elapsed time, measured from just before its helper
			// call.
			content = content + getTimeInfo(coverageStart);

			content = content+"<h3>QC plots on m/z</h3></br>\n";
			Date ppmStart = new Date();
			// getWorkingDir() has no trailing separator, so a separator goes between it and the
			// prefix and the data files land inside the working dir.
			List<String> iplots2 = writeDeltaPpmPlots(matcher, getWorkingDir()+File.separator+"deltappm_plot");
			// Entries that a helper added during its source loop come before the plot results it
			// collects afterwards, so text messages appear ahead of the images.
			for (int cp = 0; cp < iplots2.size(); cp++)
			{
				if(iplots2.get(cp).startsWith(NO_MATCHES))
				{
					content+="<div frameborder='1' ><h5>"+iplots2.get(cp)+"</h5></div>\n";
				}
				else if(iplots2.get(cp).startsWith("ERROR"))
				{
					content+="<div frameborder='1' ><h5>"+iplots2.get(cp)+"</h5></div>\n";
				}
				else
				{
					content+="<a href='"+iplots2.get(cp)+"' target='_blank'><img style='border:1px solid #021a40; width: 210px; height: 210px;' src='"+iplots2.get(cp)+"'></img></a>\n";
				}
			}
			content = content + getTimeInfo(ppmStart);


			content = content+"<h3>Retention time Plots</h3></br>\n";
			Date rtStart = new Date();

			// Same prefix scheme as the ppm plots; the file names carry "_delta_init_" and
			// "_delta_current_" plus a 1-based source index.
			List<String> iplots = writeDeltaRtDistributionPlots(matcher, getWorkingDir()+File.separator+"rtVsSourceRt_plot");
			for (int cp = 0; cp < iplots.size(); cp++)
			{
				if(iplots.get(cp).startsWith(NO_MATCHES))
				{
					content+="<div frameborder='1' ><h5>"+iplots.get(cp)+"</h5></div>\n";
				}
				else if(iplots.get(cp).startsWith("ERROR"))
				{
					content+="<div frameborder='1' ><h5>"+iplots.get(cp)+"</h5></div>\n";
				}
				else
				{
					content+="<a href='"+iplots.get(cp)+"' target='_blank'><img style='border:1px solid #021a40; width: 210px; height: 210px;' src='"+iplots.get(cp)+"'></img></a>\n";
				}
			}
			content = content + getTimeInfo(rtStart);

			content = content+"<h3>Extra RT information</h3></br>\n";
			Date rtDeltaStart = new Date();

			// One plot per allowed MS2×MS1 pair, so this section can hold many more images than
			// the per-MS2 sections.
			List<String> iplots3 = writeDeltaRtPlots(matcher, getWorkingDir()+File.separator+"rtDelta_plot");
			for (int cp = 0; cp < iplots3.size(); cp++)
			{
				if(iplots3.get(cp).startsWith(NO_MATCHES))
				{
					content+="<div frameborder='1' ><h5>"+iplots3.get(cp)+"</h5></div>\n";
				}
				else if(iplots3.get(cp).startsWith("ERROR"))
				{
					content+="<div frameborder='1' ><h5>"+iplots3.get(cp)+"</h5></div>\n";
				}
				else
				{
					content+="<a href='"+iplots3.get(cp)+"' target='_blank'><img style='border:1px solid #021a40; width: 210px; height: 140px;' src='"+iplots3.get(cp)+"'></img></a>\n";
				}
			}
			content = content + getTimeInfo(rtDeltaStart);

			if(warnings != null && warnings.length() > 0)
			{
				// replaceAll takes a regex; "\\n" matches each newline, which becomes an HTML line
				// break.
				content+="<h3 style='color:red'>Warnings</h3></br>\n<p style='font-size:12'>\n"+warnings.replaceAll("\\n", "</br>\n")+"</p></br>\n";
			}

			// Always appended, after any warnings, as the last block of the page.
			content = content+"<h3>Other tool log/stats</h3></br>\n<p style='font-size:12'>\n"+matcher.getMatchMap().getStatsString().replaceAll("\\n", "</br>\n")+"</p></br>\n";

			String finalHtml = content+"</body></html>";
			fwx.write(finalHtml);
		}
		finally
		{
			// Closing in finally releases the file even when a plot helper or the count check
			// throws.
			if(fwx != null) fwx.close();
		}
	}

	/**
	 * Elapsed whole seconds since start; integer division truncates, so 1999 ms shows as 1.
	 */
	private String getTimeInfo(Date start)
	{
		Date now = new Date();
		return "<a style='font-color:grey;font-size:8'>Took "+((now.getTime()-start.getTime()) / 1000)+" seconds</a>";
	}

	/**
	 * Builds two heat maps from the same features; the boolean switches from the match view to the
	 * annotation view, so the match map is always listed first. ERROR strings pass through
	 * unchanged, and full paths shrink to file names.
	 */
	private List<String> writeCoverageHeatMaps(final List<AnnotatedFeatureCoordinate> annotatedFeatures)
	{
		List<String> generatedFiles = new ArrayList<>();

		CoverageHeatMapPlotter plotMatched = new CoverageHeatMapPlotter(annotatedFeatures, false);
		String nameMatches = plotMatched.writeCoverageHeatMapPlot(workingDir, picturesPath, "MS1 match coverage heat map");
		if (nameMatches.startsWith("ERROR")) generatedFiles.add(nameMatches);
		else generatedFiles.add(new File(nameMatches).getName());

		CoverageHeatMapPlotter plot2 = new CoverageHeatMapPlotter(annotatedFeatures, true);
		String nameAnno = plot2.writeCoverageHeatMapPlot(workingDir, picturesPath, "MS1 annotation coverage heat map");
		if (nameAnno.startsWith("ERROR")) generatedFiles.add(nameAnno);
		else generatedFiles.add(new File(nameAnno).getName());

		return generatedFiles;
	}

	/**
	 * For each allowed MS2 source, writes the initial and current delta-RT lists against all MS1
	 * sources into two data files and submits one density plot comparing them. Indices are
	 * 1-based: the third source writes prefix_delta_init_3.r and prefix_delta_current_3.r, and its
	 * picture is named ms2file_3_vs_ms1_deltaRt.
	 */
	public List<String> writeDeltaRtDistributionPlots(final PeaksAndPeptidesMatcher matcher, final String rPlotFileNamePrefix) throws InterruptedException, ExecutionException
	{
		List<String> generatedFiles = new ArrayList<>();
		MatchMap matchMap = matcher.getMatchMap();
		MultiThreadJob job = new MultiThreadJob();

		List<String> ms2SourcesList = matcher.getMsmsSources();
		List<String> ms1SourcesList = matcher.getMsSources();

		for (int i = 0; i < ms2SourcesList.size(); i++)
		{
			try
			{
				boolean hasCouple = matchTable.hasCouple(ms1SourcesList, ms2SourcesList.get(i));
				// A source is skipped when same-source-only matching or naming-convention matching
				// is active and hasCouple found no MS1 partner for it. With neither rule set,
				// every MS2 source is plotted.
				if ( (!this.matchTable.getMatchOnSameSourceOnly() || hasCouple) && (this.matchTable.getNamingConventionCodesForMatching() == null || hasCouple))
				{
					String ms2SourceName = getShortSourceName(ms2SourcesList.get(i));
					String txt = Utils.listToString(matchMap.getDeltaRtInitialList(ms2SourcesList.get(i), matcher.getMsSources(), false), "\n");
					// An empty joined list means this source has no RT deltas, so no file or plot
					// task is made and only a NO_MATCHES entry is recorded.
					if(txt.equals(""))
					{
						generatedFiles.add(NO_MATCHES+" for MSMS file "+ms2SourceName);
					}
					else
					{
						String fileName1 = rPlotFileNamePrefix+"_delta_init_"+(i+1)+".r";
						String fileName2 = rPlotFileNamePrefix+"_delta_current_"+(i+1)+".r";

						// Each writer is closed in its own finally before the next file opens, so
						// the data is on disk before the plot task that reads it is submitted.
						FileWriter fwx = new FileWriter(fileName1);
						try
						{
							fwx.write(txt);
						}
						finally
						{
							fwx.close();
						}
						FileWriter fwx2 = new FileWriter(fileName2);
						try
						{
							fwx2.write(Utils.listToString(matchMap.getDeltaRtCurrentList(ms2SourcesList.get(i), matcher.getMsSources(), false), "\n"));
						}
						finally
						{
							fwx2.close();
						}

						List<RSeries> series = new ArrayList<>();
						RSeries s00 = new RSeries();
						s00.dataFile = fileName1;
						s00.type = 2;
						s00.legendLabel = "Before shift";
						s00.color = "red";
						series.add(s00);

						RSeries s001 = new RSeries();
						s001.dataFile = fileName2;
						s001.type = 2;
						s001.legendLabel = "After shift";
						s001.color= "blue";
						series.add(s001);

						RWrapper wrapper = new RWrapper(getWorkingDir(), picturesPath, "R");
						wrapper.setPlotSize(300, 300);
						wrapper.setLegendPosition(2);
						wrapper.setPlotType(1);
						wrapper.setPlotFileNaming("ms2file_"+(i+1)+"_vs_ms1_deltaRt");
						// The task is only queued here; its outcome is read from job.getResults()
						// after the loop.
						job.submitTask(new RWrapperThread(wrapper, series , "Result of rt shifts \n(ms2 file "+ms2SourceName+")", "delta rt", "density"));
					}
				}
			}
			catch(Throwable e)
			{
				// Any failure for one source aborts the whole method, so a partial list is never
				// returned to writeReport. Only the message is kept in the new exception.
				throw new RuntimeException("Error while initializing R plots data: "+e.getMessage());
			}
		}
		// Each result is cast to RWrapperThread, which matches the task type submitted above. A
		// failed plot becomes an "ERROR"-prefixed entry, so writeReport shows its error text
		// instead of an image.
		for (Runnable res : job.getResults())
		{
			RWrapperThread t = (RWrapperThread) res;
			if (t.succeeded() )
			{
				String  pictureName = t.getGeneratedPlotFile();
				generatedFiles.add(new File(pictureName).getName());
			}
			else
			{
				generatedFiles.add("ERROR"+t.getError());
			}
		}
		return generatedFiles;
	}

	/**
	 * Covers every MS2×MS1 pair that passes the pairwise source rules and writes three delta-RT
	 * files per pair: initial, current, and discovered by shifting. Pair (i=2, j=1) writes
	 * prefix_delta_init_i2_j1.r and the matching current and discovered files, and its picture is
	 * named ms2file_2_vs_ms1_1_rtDelta_scatter.
	 */
	public List<String> writeDeltaRtPlots(final PeaksAndPeptidesMatcher matcher, final String rPlotFileNamePrefix) throws InterruptedException, ExecutionException
	{
		List<String> generatedFiles = new ArrayList<>();

		MatchMap matchMap = matcher.getMatchMap();

		List<String> ms2SourcesList = matcher.getMsmsSources();
		List<String> ms1SourcesList = matcher.getMsSources();

		MultiThreadJob job = new MultiThreadJob();
		for (int i = 0; i < ms2SourcesList.size(); i++)
		{
			for (int j = 0; j < ms1SourcesList.size(); j++)
			{
				try
				{
					String ms2SourceName = getShortSourceName(ms2SourcesList.get(i));
					String ms1SourceName = getShortSourceName(ms1SourcesList.get(j));
					// Unlike the per-MS2 helpers, this tests each exact pair with isSameSource and
					// isMatchableAccordingToNamingConvention rather than the per-source hasCouple.
					if ( (!this.matchTable.getMatchOnSameSourceOnly() || this.matchTable.isSameSource( ms1SourcesList.get(j), ms2SourcesList.get(i) ) ) && (this.matchTable.getNamingConventionCodesForMatching() == null || matchTable.isMatchableAccordingToNamingConvention(ms1SourcesList.get(j), ms2SourcesList.get(i)) ))
					{
						// The boolean passed here is true, while the per-MS2 distribution helper
						// passes false to its delta list calls.
						String txt1 = Utils.listToString(matchMap.getDeltaRtInitialListMs2xMs1(ms2SourcesList.get(i), ms1SourcesList.get(j), true), "\n");

						if(txt1.equals(""))
						{
							generatedFiles.add(NO_MATCHES+" for "+ms2SourceName+" vs "+ms1SourceName);
						}
						else
						{
							String fileName1 = rPlotFileNamePrefix+"_delta_init_i"+(i+1)+"_j"+(j+1)+".r";
							String fileName2 = rPlotFileNamePrefix+"_delta_current_i"+(i+1)+"_j"+(j+1)+".r";
							String fileName3 = rPlotFileNamePrefix+"_delta_discovered_i"+(i+1)+"_j"+(j+1)+".r";
							FileWriter fwx = new FileWriter(fileName1);
							try
							{
								fwx.write(txt1);
							}
							finally
							{
								fwx.close();
							}

							FileWriter fwx2 = new FileWriter(fileName2);
							try
							{
								fwx2.write(Utils.listToString(matchMap.getDeltaRtCurrentListMs2xMs1(ms2SourcesList.get(i), ms1SourcesList.get(j), true), "\n"));
							}
							finally
							{
								fwx2.close();
							}
							FileWriter fwx3 = new FileWriter(fileName3);
							try
							{
								fwx3.write(Utils.listToString(matchMap.getDeltaRtDiscoveredListMs2xMs1(ms2SourcesList.get(i), ms1SourcesList.get(j), true), "\n"));
							}
							finally
							{
								fwx3.close();
							}
							List<RSeries> series = new ArrayList<>();
							RSeries s00 = new RSeries();
							s00.dataFile = fileName1;
							// The series type of the before-shift data depends on the
							// same-source-only flag; the after-shift and discovered series use
							// fixed types.
							if(matchTable.getMatchOnSameSourceOnly())
							{
								s00.type = 4;
							}
							else
							{
								s00.type = 5;
							}
							s00.legendLabel = "Before shift";
							s00.color = "red";
							series.add(s00);

							RSeries s001 = new RSeries();
							s001.dataFile = fileName2;
							s001.type = 7;
							s001.legendLabel = "After shift";
							s001.color= "blue";
							series.add(s001);

							// The discovered file is always written, but its green series is added
							// only when the file has lines. An empty list therefore gives a plot
							// with just the before and after series.
							if(Utils.getNrLinesInFile(fileName3) > 0)
							{
								RSeries s0012 = new RSeries();
								s0012.dataFile = fileName3;
								s0012.type = 8;
								s0012.legendLabel = "Discovered by shifting"; 
								s0012.color= "green";
								series.add(s0012);
							}

							// This wide 1800×400 plot size, with larger axis and title text,
							// differs from the square per-MS2 plots.
							RWrapper wrapper = new RWrapper(getWorkingDir(), picturesPath, "R");
							wrapper.setAxisLabelsTextSize(2);
							wrapper.setTitleTextSize(2);
							wrapper.setPlotSize(1800, 400);
							wrapper.setPlotType(2);
							wrapper.setPlotFileNaming("ms2file_"+(i+1)+"_vs_ms1_"+(j+1)+"_rtDelta_scatter");
							// The plot title puts the MS1 and MS2 short names on two lines.
							job.submitTask(new RWrapperThread(wrapper, series , "Matching "+ms1SourceName+"(ms1) to \n"+ms2SourceName+"(ms2)", "rt", "delta rt"));
						}
					}
				}
				catch(Throwable e)
				{
					throw new RuntimeException("Error while initializing R plots data: "+e.getMessage());
				}
			}
		}
		for (Runnable res : job.getResults())
		{
			RWrapperThread t = (RWrapperThread) res;
			if (t.succeeded() )
			{
				String  pictureName = t.getGeneratedPlotFile();
				generatedFiles.add(new File(pictureName).getName());
			}
			else
				generatedFiles.add("ERROR"+t.getError());
		}
		return generatedFiles;
	}

	/**
	 * For each allowed MS2 source, writes one file of ppm deltas needed to match its unmatched
	 * annotated MS/MS peaks. The plot adds two data-free boundary series built from mTol.
	 */
	private List<String> writeDeltaPpmPlots(final PeaksAndPeptidesMatcher matcher, final String rPlotFileNamePrefix) throws InterruptedException, ExecutionException
	{
		List<String> generatedFiles = new ArrayList<>();
		MatchMap matchMap = matcher.getMatchMap();
		MultiThreadJob job = new MultiThreadJob();

		List<String> ms2SourcesList = matcher.getMsmsSources();
		List<String> ms1SourcesList = matcher.getMsSources();

		for (int i = 0; i < ms2SourcesList.size(); i++)
		{
			try
			{
				boolean hasCouple = matchTable.hasCouple(ms1SourcesList, ms2SourcesList.get(i));
				if ( (!this.matchTable.getMatchOnSameSourceOnly() || hasCouple) && (this.matchTable.getNamingConventionCodesForMatching() == null || hasCouple))
				{
					String ms2SourceName = getShortSourceName(ms2SourcesList.get(i));
					// Unlike the RT helpers, this list is built from the matcher, match table and
					// RT shift window, not just the two source lists.
					String txt = Utils.listToString(matchMap.getDeltaPpmList(matcher, ms2SourcesList.get(i), matchTable, rtShiftDetectionWindow), "\n");
					if(txt.equals(""))
					{
						generatedFiles.add(NO_MATCHES+" for MSMS file "+ms2SourceName);
					}
					else
					{
						// Picture naming follows the same 1-based index: the first source gives
						// prefix_delta_ppm_1.r and ms2file_1_vs_ms1_deltaPpm.
						String fileName1 = rPlotFileNamePrefix+"_delta_ppm_"+(i+1)+".r";

						FileWriter fwx = new FileWriter(fileName1);
						try
						{
							fwx.write(txt);
						}
						finally
						{
							fwx.close();
						}

						List<RSeries> series = new ArrayList<>();
						RSeries s00 = new RSeries();
						s00.dataFile = fileName1;
						s00.type = 5;
						s00.legendLabel = "Unmatched annotated ms/ms peaks";
						s00.color = "red";
						series.add(s00);

						RSeries s001 = new RSeries();
						// The boundary series carry no data file; they are defined only by their
						// start and end values and their 'v' boundary type.
						s001.dataFile = null;
						s001.type = 9;
						s001.boundaryStart = -mTol;
						s001.boundaryEnd = mTol;
						s001.boundaryType = 'v';
						s001.legendLabel = "Current m/z tolerance";
						s001.color= "green";
						series.add(s001);

						RSeries s003 = new RSeries();
						s003.dataFile = null;
						s003.type = 9;
						// With mTol 10 this pair spans -20 to 20, drawn in blue next to the green
						// ±10 pair.
						s003.boundaryStart = -2*mTol;
						s003.boundaryEnd = 2*mTol;
						s003.boundaryType = 'v';
						s003.legendLabel = "2x Current m/z tolerance";
						s003.color= "blue";
						series.add(s003);

						RWrapper wrapper = new RWrapper(getWorkingDir(),picturesPath, "R");
						wrapper.setPlotSize(500, 600);
						wrapper.setLegendPosition(2);
						wrapper.setPlotType(2);
						wrapper.setPlotFileNaming("ms2file_"+(i+1)+"_vs_ms1_deltaPpm");
						job.submitTask(new RWrapperThread(wrapper, series , "Delta ppm needed to match the unmatched annotated ms/ms peaks \n(ms2 file "+ms2SourceName+")", "ppm", "m/z"));
					}
				}
			}
			catch(Throwable e)
			{
				// Unlike the two RT helpers, this rethrow keeps the original exception as its
				// cause.
				throw new RuntimeException("Error while initializing R plots data: "+e.getMessage(), e);
			}
		}
		// The results loop matches the one in the other plot helpers.
		for (Runnable res :job.getResults())
		{
			RWrapperThread t = (RWrapperThread) res;
			if (t.succeeded() )
			{
				String  pictureName = t.getGeneratedPlotFile();
				generatedFiles.add(new File(pictureName).getName());
			}
			else
				generatedFiles.add("ERROR"+t.getError());
		}
		return generatedFiles;
	}

	/**
	 * Reduces a source path to its last name segment for plot titles and messages. Backslashes
	 * become slashes before the first getName call, so "C:\data\run1.raw" gives "run1.raw". A name
	 * still holding "%5C", the percent-encoding of a backslash, is split again, so
	 * "a%5Cb%5Crun2.mgf" gives "run2.mgf".
	 */
	private String getShortSourceName(String sourceName) 
	{
		if( sourceName.contains("\\")) {sourceName = sourceName.replaceAll("\\\\","/");}
		String shortSourceName = new File(sourceName).getName();
		if( shortSourceName.contains("%5C")) {shortSourceName = shortSourceName.replaceAll("%5C","/");}
		shortSourceName = new File(shortSourceName).getName();
		return shortSourceName;
	}

}
