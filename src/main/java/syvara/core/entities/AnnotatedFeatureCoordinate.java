/*
 * Holds a detected feature together with its peptide annotations (Ppid) and the score, protein and
 * modification types they carry. Annotations arrive in two ways. Parsing goes through
 * addParsedAnnotations, which ties each one to its MS/MS peak. Propagation happens when the
 * matcher passes an MS/MS peak's list to addAnnotationsIfAny on the cloneSource of each MS peak it
 * matched, recording the RT difference. The matched flag and the ppids list are mutable state read
 * by the matcher's counters.
 */
package syvara.core.entities;

import java.util.ArrayList;
import java.util.List;

public class AnnotatedFeatureCoordinate extends FeatureCoordinate{
  
  public static final String SOURCE_TYPE_MS = "MS";
  public static final String SOURCE_TYPE_MSMS = "MS/MS";
 
  /**
   * getAnnotations returns this list itself, so a caller that adds to the returned list changes
   * this feature's annotations.
   */
  protected List<Ppid> ppids = new ArrayList<Ppid>();
  /**
   * The matcher sets matched and adds annotations on this peak, not on the matched copy, so it
   * must be non-null on every peak that can be matched.
   */
  public AnnotatedFeatureCoordinate cloneSource;
  public boolean generatedFromOtherChargeState = false;
  public boolean matched = false;
  public SpectrumPeak[] spectrum = null;
  
  /**
   * Swaps in a new list instead of clearing the old one, so a list obtained earlier from
   * getAnnotations keeps its old entries.
   */
  public void clearAnnotations() {
	  ppids = new ArrayList<Ppid>();
  }
  
  /**
   * Each copy gets its own lists but shares the Protein, Modification and score objects. Source is
   * assigned directly, which skips the charge check in setSource, and scan RT, precursor m/z, rank
   * and quality scores keep their defaults. From the matcher, correctedRtDiff is matched RT minus
   * MS/MS RT, for example 30.5 - 30.0 = 0.5.
   */
  public void addAnnotationsIfAny(List<Ppid> propagatedPpids, double correctedRtDiff) {
	    if (propagatedPpids.size() > 0) {

      for (Ppid propagatedPpid : propagatedPpids) {
        Ppid ppid = new Ppid(propagatedPpid.peptideSequence, propagatedPpid.theoreticalMz ,propagatedPpid.chargeStateTheoreticalMz,
        					 propagatedPpid.proteins, propagatedPpid.modifications, propagatedPpid.ms2SearchScores, propagatedPpid.ms2SearchStatisticalMeasures);

        ppid.setAnnotationCorrectedDeltaRt(correctedRtDiff);
        ppid.source = propagatedPpid.source;
        ppids.add(ppid);
      }
      
	    }
	  }
  
  public List<Ppid> getAnnotations(){
    return ppids;
  }
  
  /**
   * Each Ppid is linked to annotatedMsMsPeak through setSource, which throws when both charges are
   * non-zero and differ. With clone false the caller's Ppid objects are changed and shared; with
   * clone true they stay untouched. Entries before a failing one remain added.
   */
  public void addParsedAnnotations (List<Ppid> parsedPpids, AnnotatedFeatureCoordinate annotatedMsMsPeak, boolean clone) {
    
    for (int i=0; i<parsedPpids.size(); i++) {
      
      Ppid p1 = parsedPpids.get(i);
      
      if (p1.peptideSequence.equals("")) throw new RuntimeException("Error in adding annotation: empty peptide sequence.");
      
      if (clone) {
        
        Ppid p2 = new Ppid(p1.peptideSequence, p1.theoreticalMz, p1.chargeStateTheoreticalMz, p1.proteins, p1.modifications, p1.ms2SearchScores, p1.ms2SearchStatisticalMeasures);
        p2.setSource(annotatedMsMsPeak);
        
        ppids.add(p2);
        
      }
      else {
        
        p1.setSource(annotatedMsMsPeak);
        ppids.add(p1);
        
      }
      
    }
    
  }
  
  public static class Ppid {

    public List<Ms2SearchScore> ms2SearchScores = new ArrayList<Ms2SearchScore>();
    
    public List<Ms2SearchScore> ms2SearchStatisticalMeasures = new ArrayList<Ms2SearchScore>(); // experimental
    
    
    public List<Ms1QualityScore> ms1QualityScores = new ArrayList<Ms1QualityScore>(); // experimental
    
    
    // mandatory
    public String peptideSequence;
    public List<Protein> proteins = new ArrayList<Protein>();
    public List<Modification> modifications = new ArrayList<Modification>();
    public double theoreticalMz;
    private int chargeStateTheoreticalMz = 0;
    
    private double annotationSourceScanRt; // always MS/MS
    private int annotationSourceCharge; // always MS/MS
    private double annotationSourcePrecursorMz = 0;
    /**
     * Stays NaN until set; addAnnotationsIfAny sets it on every propagated copy.
     */
    private double annotationCorrectedDeltaRt = Double.NaN; // always MS/MS -> MS/MS
    private AnnotatedFeatureCoordinate source; // back-reference

    private String annotationSourceType; // ms or msms
    private String annotationSource; // originating filename
    
    // experimental
    public Ppid decaySource = null; // experimental
    public Ppid generalSource = null; // experimental
    /**
     * rank and rankScore stay at -1 and NaN until their setters are called.
     */
    private int rank = -1;
    
    private double rankScore = Double.NaN;

    /**
     * The constructor copies the given lists into its own, so proteins, modifications and
     * ms2Scores must be non-null. Only the statistical-measure list may be null.
     */
    public Ppid( String peptideSequence, double theoreticalMz, int chargeStateTheoreticalMz, List<Protein> proteins,
                List<Modification> modifications, List<Ms2SearchScore> ms2Scores, List<Ms2SearchScore> ms2SearchStatisticalMeasureList) {
      
      this.peptideSequence = peptideSequence;
      this.theoreticalMz = theoreticalMz;
      setChargeStateTheoreticalMz(chargeStateTheoreticalMz);
      
      this.proteins.addAll(proteins);
      this.modifications.addAll(modifications);
      this.ms2SearchScores.addAll(ms2Scores);
      
      if (ms2SearchStatisticalMeasureList != null) this.ms2SearchStatisticalMeasures.addAll(ms2SearchStatisticalMeasureList);
      
    }

    public AnnotatedFeatureCoordinate getSource() {
      return source;
    }

    /**
     * The source is stored before the check, so it stays set when the exception is thrown. For
     * example, charge 2 here with a charge-3 feature throws, while 0 on either side passes. When
     * this charge is 0, the check stops before calling getChargeState, so a null source is
     * accepted.
     */
    public void setSource(AnnotatedFeatureCoordinate source) {
      this.source = source;
      if (chargeStateTheoreticalMz!=0 && source.getChargeState()!=0 &&source.getChargeState() != chargeStateTheoreticalMz)
        throw new RuntimeException("Charge states of a feature and its annotation should be the same");
    }
    
    public int getChargeStateTheoreticalMz() {
      return chargeStateTheoreticalMz;
    }
    
    public void setChargeStateTheoreticalMz(int chargeStateTheoreticalMz) {
      
      if (chargeStateTheoreticalMz < 0) throw new RuntimeException("Invalid chargeState value " + chargeStateTheoreticalMz + ". Use 0 for 'no charge state info' ");
      
      this.chargeStateTheoreticalMz =  chargeStateTheoreticalMz;
      
    }

    public double getAnnotationSourceScanRt() {
      return annotationSourceScanRt;
    }

    public void setAnnotationSourceScanRt(double sourceScanRt) {
      this.annotationSourceScanRt = sourceScanRt;
    }
    
    public int getAnnotationSourceCharge() {
      return annotationSourceCharge;
    }

    public void setAnnotationSourceCharge(int sourceCharge) {
      this.annotationSourceCharge = sourceCharge;
    }

    public double getAnnotationSourcePrecursorMz() {
      return annotationSourcePrecursorMz;
    }

    public void setAnnotationSourcePrecursorMz(double sourcePrecursorMz) {
      this.annotationSourcePrecursorMz = sourcePrecursorMz;
    }

    public void setAnnotationCorrectedDeltaRt(double annotationCorrectedDeltaRt) {
      this.annotationCorrectedDeltaRt = annotationCorrectedDeltaRt;
    }
    public double getAnnotationCorrectedDeltaRt() {
      return annotationCorrectedDeltaRt;
    }

    public String getAnnotationSourceType() {
      return annotationSourceType;
    }

    public void setAnnotationSourceType(String sourceType) {
      this.annotationSourceType = sourceType;
    }

    public String getAnnotationSource() {
      return annotationSource;
    }

    public void setAnnotationSource(String source) {
      this.annotationSource = source;
    }


    public void setRank(int rank) {

        this.rank = rank;

    }

    public int getRank() {

        return this.rank;

    }
    
    public double getRankScore() {
      return rankScore;
    }

    public void setRankScore(double rankScore) {
      this.rankScore = rankScore;
    }

    public static class Modification {
      public int position;
      public double value=0;
      public String description;
      public String ms2SearchType=null;
      
    }
  }
  
  public static class Ms2SearchScore {
    
    public String name;
    public String value;
    private String type;
    
    
    public void setType(String type) {
      this.type = type;
    }
    
    public String getType() {
      // A null type reads as the empty string, so callers can compare it without a null check.
      if (type == null) return "";
      return type;
    }
    
  }
  
  public static class Ms1QualityScore {
    
    public String name;
    public String value;
    public String type;
    
  }


}
