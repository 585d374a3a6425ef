package syvara.tool;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * Keeps only the features inside an m/z window and an rt window (seconds), both ends included.
 */
public class Troubleshooter {

	private double mzMin, mzMax, rtMin, rtMax;

	public Troubleshooter(double mzMin, double mzMax, double rtMin, double rtMax) {
		this.mzMin = mzMin;
		this.mzMax = mzMax;
		this.rtMin = rtMin;
		this.rtMax = rtMax;
	}

	/**
	 * Both ends count. A NaN coordinate, or a window whose min is above its max, selects nothing.
	 */
	public boolean select(AnnotatedFeatureCoordinate feature) {
		return feature.mz >= mzMin && feature.mz <= mzMax && feature.rt >= rtMin && feature.rt <= rtMax;
	}
}
