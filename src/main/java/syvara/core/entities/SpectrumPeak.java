package syvara.core.entities;

/**
 * One peak of an MS/MS spectrum.
 */
public class SpectrumPeak {

  public double mz;
  public double intensity;

  /**
   * Values are stored as given, without range checks.
   */
  public SpectrumPeak(double mz, double intensity) {
    this.mz = mz;
    this.intensity = intensity;
  }

}
