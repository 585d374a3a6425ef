package syvara.io.report;

import com.mitaren.general.RWrapper;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * A heat map over cells of rt and m/z of the share of the MS1 peaks in each cell that are matched
 * (annotated false) or carry annotations (annotated true), drawn by R.
 */
public class CoverageHeatMapPlotter {

	private List<AnnotatedFeatureCoordinate> features;
	private boolean annotated;

	public CoverageHeatMapPlotter(List<AnnotatedFeatureCoordinate> features, boolean annotated) {
		this.features = features;
		this.annotated = annotated;
	}

	/**
	 * Gives the picture's path, or a text beginning with "ERROR" when it could not be drawn.
	 */
	public String writeCoverageHeatMapPlot(String workingDir, String picturesPath, String title) {
		// Distinct names let the matched and the annotated maps share one working directory
		// without overwriting each other.
		String name = annotated ? "coverage_annotated" : "coverage_matched";
		try {
			File dataFile = new File(workingDir, name + ".r");
			try (FileWriter writer = new FileWriter(dataFile)) {
				for (AnnotatedFeatureCoordinate feature : features) {
					// Each peak counts 1 or 0, so a cell's mean below is its covered share: 3
					// covered peaks out of 4 give 0.75.
					boolean covered = annotated ? feature.getAnnotations().size() > 0 : feature.matched;
					writer.write(feature.rt + "\t" + feature.mz + "\t" + (covered ? 1 : 0) + "\n");
				}
			}
			String picture = new File(picturesPath, name + ".png").getAbsolutePath();
			// include.lowest puts the smallest rt and m/z into the first cell. Cells without peaks
			// get NA from tapply and are left unpainted. zlim fixes the colours to 0..1, so maps
			// of different runs compare.
			String script = "d <- read.table(" + RWrapper.quote(dataFile.getAbsolutePath()) + ", sep=\"\\t\")\n"
					+ "bx <- pretty(d[,1], 20); by <- pretty(d[,2], 20)\n"
					+ "z <- tapply(d[,3], list(cut(d[,1], bx, include.lowest=TRUE), cut(d[,2], by, include.lowest=TRUE)), mean)\n"
					+ "cols <- hcl.colors(10, \"YlOrRd\", rev=TRUE)\n"
					+ "png(" + RWrapper.quote(picture) + ", width=600, height=600)\n"
					+ "image(bx, by, z, zlim=c(0, 1), col=cols, main=" + RWrapper.quote(title) + ", xlab=\"rt (s)\", ylab=\"m/z\")\n"
					+ "legend(\"topright\", title=\"share\", legend=c(\"0\", \"0.5\", \"1\"), fill=cols[c(1, 5, 10)], bg=\"white\")\n"
					+ "invisible(dev.off())\n";
			return new RWrapper(workingDir, picturesPath, "R").run(script, name, picture);
		} catch (Exception e) {
			// Any exception becomes an ERROR text for the report instead of ending the run.
			return "ERROR while drawing " + title + ": " + e.getMessage();
		}
	}
}
