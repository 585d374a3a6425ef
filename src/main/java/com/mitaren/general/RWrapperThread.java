package com.mitaren.general;

import java.util.List;

/**
 * Draws one plot with an RWrapper, as a task for MultiThreadJob; read the results after it ran.
 */
public class RWrapperThread implements Runnable {

	private RWrapper wrapper;
	private List<RWrapper.RSeries> series;
	private String title;
	private String xLabel;
	private String yLabel;
	/**
	 * Set only by run(). Read it after the task ran, e.g. after MultiThreadJob.getResults.
	 */
	private String generatedPlotFile = null;
	private String error = null;

	public RWrapperThread(RWrapper wrapper, List<RWrapper.RSeries> series, String title, String xLabel, String yLabel) {
		this.wrapper = wrapper;
		this.series = series;
		this.title = title;
		this.xLabel = xLabel;
		this.yLabel = yLabel;
	}

	public void run() {
		try {
			generatedPlotFile = wrapper.plot(series, title, xLabel, yLabel);
		} catch (Exception e) {
			// The report shows "ERROR" followed by this text.
			error = " while drawing " + title.replace("\n", "") + ": " + (e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	public boolean succeeded() {
		// Both are checked, since neither field is set before run().
		return error == null && generatedPlotFile != null;
	}

	public String getError() {
		return error;
	}

	public String getGeneratedPlotFile() {
		return generatedPlotFile;
	}
}
