package com.mitaren.general;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws series of data files into the PNG picturesPath/plotFileNaming.png by writing an R script
 * into workingDir and running rCommand on it. Plot type 1: density curves of one-column files;
 * plot type 2: scatter plots of two-column files (x, a tab, y).
 */
public class RWrapper {

	/**
	 * Indexed by legendPosition - 1.
	 */
	private static final String[] LEGEND_POSITIONS = {"topright", "topleft", "bottomright", "bottomleft"};

	private String workingDir;
	private String picturesPath;
	private String rCommand;
	private int plotWidth = 400;
	private int plotHeight = 400;
	private int legendPosition = 1;
	private int plotType = 1;
	private String plotFileNaming = "plot";
	private int axisLabelsTextSize = 1;
	private int titleTextSize = 1;

	public RWrapper(String workingDir, String picturesPath, String rCommand) {
		this.workingDir = workingDir;
		this.picturesPath = picturesPath;
		this.rCommand = rCommand;
	}

	public void setPlotSize(int width, int height) {
		plotWidth = width;
		plotHeight = height;
	}

	/**
	 * 1 top right, 2 top left, 3 bottom right, 4 bottom left.
	 */
	public void setLegendPosition(int legendPosition) {
		this.legendPosition = legendPosition;
	}

	public void setPlotType(int plotType) {
		this.plotType = plotType;
	}

	public void setPlotFileNaming(String plotFileNaming) {
		this.plotFileNaming = plotFileNaming;
	}

	public void setAxisLabelsTextSize(int axisLabelsTextSize) {
		this.axisLabelsTextSize = axisLabelsTextSize;
	}

	public void setTitleTextSize(int titleTextSize) {
		this.titleTextSize = titleTextSize;
	}

	/**
	 * Draws the series and gives the picture's path; throws with what R said when it fails.
	 */
	public String plot(List<RSeries> series, String title, String xLabel, String yLabel) throws IOException, InterruptedException {
		String picture = new File(picturesPath, plotFileNaming + ".png").getAbsolutePath();
		String script = "png(" + quote(picture) + ", width=" + plotWidth + ", height=" + plotHeight + ")\n"
				+ "par(cex.lab=" + axisLabelsTextSize + ", cex.axis=" + axisLabelsTextSize + ", cex.main=" + titleTextSize + ")\n"
				+ "xs <- c(); ys <- c(); d <- list()\n";
		List<String> colors = new ArrayList<String>(), labels = new ArrayList<String>(), lty = new ArrayList<String>(), pch = new ArrayList<String>();
		for (int i = 0; i < series.size(); i++) {
			RSeries s = series.get(i);
			colors.add(quote(s.color));
			labels.add(quote(s.legendLabel));
			// A boundary series always shows as a solid line in the legend. In a scatter plot, a
			// data series shows its point symbol with lty 0.
			boolean line = s.type == 9 || plotType == 1;
			lty.add(line ? (s.type == 9 ? "1" : "" + s.type) : "0");
			pch.add(line ? "NA" : "" + s.type);
			// R lists count from 1, so series i is d[[i + 1]].
			String index = "d[[" + (i + 1) + "]]";
			if (s.type == 9) {
				// Horizontal lines lie at y values, so they widen the y range; vertical lines
				// widen the x range.
				String axis = s.boundaryType == 'h' ? "ys" : "xs";
				script += axis + " <- c(" + axis + ", " + s.boundaryStart + ", " + s.boundaryEnd + ")\n";
			} else if (new File(s.dataFile).length() == 0) {
				// An empty data file draws nothing; its series stays in the legend.
				script += index + " <- NULL\n";
			} else if (plotType == 1) {
				script += "v <- scan(" + quote(s.dataFile) + ", quiet=TRUE)\n"
						+ index + " <- if (length(v) > 1) density(v) else density(v, bw=1)\n"
						+ "xs <- c(xs, " + index + "$x); ys <- c(ys, " + index + "$y)\n";
			} else {
				script += index + " <- read.table(" + quote(s.dataFile) + ", sep=\"\\t\")\n"
						+ "xs <- c(xs, " + index + "[,1]); ys <- c(ys, " + index + "[,2])\n";
			}
		}
		// plot(NA) draws only an empty frame sized to all series. If no series adds coordinates,
		// the range is not finite, R fails, and run throws.
		script += "plot(NA, xlim=range(xs), ylim=range(ys), main=" + quote(title) + ", xlab=" + quote(xLabel) + ", ylab=" + quote(yLabel) + ")\n";
		for (int i = 0; i < series.size(); i++) {
			RSeries s = series.get(i);
			String index = "d[[" + (i + 1) + "]]";
			if (s.type == 9) {
				script += "abline(" + s.boundaryType + "=c(" + s.boundaryStart + ", " + s.boundaryEnd + "), col=" + quote(s.color) + ")\n";
			} else if (plotType == 1) {
				script += "if (!is.null(" + index + ")) lines(" + index + ", col=" + quote(s.color) + ", lty=" + s.type + ", lwd=2)\n";
			} else {
				script += "if (!is.null(" + index + ")) points(" + index + "[,1], " + index + "[,2], col=" + quote(s.color) + ", pch=" + s.type + ")\n";
			}
		}
		// Positions wrap, so 5 is top right again. A position of 0 or less gives a negative index
		// and throws, e.g. (0 - 1) % 4 = -1.
		script += "legend(" + quote(LEGEND_POSITIONS[(legendPosition - 1) % LEGEND_POSITIONS.length]) + ", legend=c(" + String.join(", ", labels)
				+ "), col=c(" + String.join(", ", colors) + "), lty=c(" + String.join(", ", lty) + "), pch=c(" + String.join(", ", pch) + "), bg=\"white\")\n"
				+ "invisible(dev.off())\n";
		return run(script, plotFileNaming, picture);
	}

	/**
	 * Writes the script into workingDir as scriptName.R, runs it with rCommand and gives the
	 * picture's path; throws with what R said when R fails or the picture is missing.
	 */
	public String run(String script, String scriptName, String picture) throws IOException, InterruptedException {
		File scriptFile = new File(workingDir, scriptName + ".R");
		try (FileWriter writer = new FileWriter(scriptFile)) {
			writer.write(script);
		}
		// Deleting first keeps a picture from an earlier run from passing the existence check.
		new File(picture).delete();
		Process process = new ProcessBuilder(rCommand, "--vanilla", "--slave", "-f", scriptFile.getAbsolutePath())
				.redirectErrorStream(true).start();
		String output;
		try (InputStream in = process.getInputStream()) {
			// Decoded with the platform's default charset.
			output = new String(in.readAllBytes());
		}
		int exitCode = process.waitFor();
		if (exitCode != 0) throw new RuntimeException("R failed on " + scriptFile + " (exit code " + exitCode + "): " + output);
		if (!new File(picture).exists()) throw new RuntimeException("R did not draw " + picture + ": " + output);
		return picture;
	}

	/**
	 * The text as an R string literal.
	 */
	public static String quote(String text) {
		// Backslashes are escaped first, so the ones added before quotes are not doubled.
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	/**
	 * One series of a plot: a data file, or (type 9) two boundary lines at boundaryStart and
	 * boundaryEnd, vertical for boundaryType 'v' and horizontal for 'h'. The type is the R point
	 * symbol in a scatter plot and the line type in a density plot.
	 */
	public static class RSeries {
		public String dataFile;
		public int type;
		public String legendLabel;
		public String color;
		public double boundaryStart;
		public double boundaryEnd;
		public char boundaryType;
	}
}
