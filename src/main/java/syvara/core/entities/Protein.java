/*
 * Describes a protein by accession number and sequence length, with the locations where peptides
 * lie in its sequence. getStartEndList renders each location as a start,end string.
 */
package syvara.core.entities;

import java.util.ArrayList;
import java.util.List;

public class Protein {
  
  private String accessionNum;
  
  public int sequenceLength = 0; //missing = 0
  
  public List<PeptideSequenceLocation> peptideSequenceLocations = new ArrayList<PeptideSequenceLocation>();
  
  
  public List<String> getStartEndList() {
    
    // Gives one string per location, in list order; for example, start 5 and end 12 give "5,12".
    // An empty location list yields an empty list.
    List<String> startEndList = new ArrayList<String>();
    for (PeptideSequenceLocation psl : peptideSequenceLocations) {
      startEndList.add(psl.getStartEnd());
    }
    
    return startEndList;
    
  }

  public String getAccessionNum() {
    return accessionNum;
  }

  public void setAccessionNum(String accessionNum) {
    this.accessionNum = accessionNum;
  }
  
  public static class PeptideSequenceLocation {
    
    public int start;
    public int end;
    /**
     * Substitutions and otherDetails start as empty strings and their setters reject null, so
     * their getters never return null.
     */
    private String substitutions = "";
    public String type;
    private String otherDetails = "";
    
    public String getStartEnd() {
      return start + "," + end;
    }
    
    public String getSubstitutions() {
      return substitutions;
    }
    
    public void setSubstitutions(String substitutions) {
      
      if (substitutions == null) throw new RuntimeException("substitutions should have a value when set via PeptideSequenceLocation.setSubstitutions");
      
      this.substitutions = substitutions;
      
    }
    
    public String getOtherDetails() {
      return otherDetails;
    }
    
    public void setOtherDetails(String otherDetails) {
      
      if (otherDetails == null) throw new RuntimeException("otherDetails should have a value when set via PeptideSequenceLocation.setOtherDetails");
      
      this.otherDetails = otherDetails;
      
    }
    
  }
  
}
