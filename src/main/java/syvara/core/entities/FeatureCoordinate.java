/*
 * Base type for a feature located by m/z and retention time, with its intensity measures and
 * source name.
 */
package syvara.core.entities;

public abstract class FeatureCoordinate {
  
  public double mz;
  public double rt;
  private int chargeState = 0;

  public double intensity;
  public double apexIntensity;
  public double normalizedIntensity;
  public long apexScan;
  public double backgroundEstimate;
  public double medianEstimate;
  public String sourceName;
  public Object inputRef;
  public Object alignmentRef = null;

  public int getChargeState() {
    return chargeState;
  }

  /**
   * Negative values throw, and 0 means unknown; Ppid.setSource treats 0 as compatible with any
   * charge.
   */
  public void setChargeState(int chargeState) {
    if (chargeState < 0) throw new RuntimeException("Invalid chargeState value " + chargeState + ". Use 0 for 'no charge state info' ");
    this.chargeState = chargeState;
  }

}
