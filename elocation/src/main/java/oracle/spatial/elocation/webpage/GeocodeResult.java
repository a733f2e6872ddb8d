/*
 * Holds the geocoder matches for one input address as parallel arrays indexed by result number,
 * with index 0 taken as the best match. The no-argument accessors read index 0. The indexed
 * accessors return null or 0 instead of throwing when the index is outside 0..count-1.
 */
package oracle.spatial.elocation.webpage;

public class GeocodeResult {
  private LBSAddress inputAddress;
  private int numberOfResult;
  private LBSAddress[] resultAddress;
  private double[] centerX;
  private double[] centerY;
  private int[] matchMode;
  private String[] errorMessage;
  
  /**
   * The count comes from resultAddress, which must not be null. The other arrays are read at the
   * same indexes, so each needs at least that many entries.
   */
  public GeocodeResult(LBSAddress inputAddress,
                       LBSAddress[] resultAddress,
                       double[] centerX, double[] centerY, int[] matchMode, String[] errorMessage) {
    this.inputAddress = inputAddress;
    this.resultAddress = resultAddress;
    this.centerX = centerX;
    this.centerY = centerY;
    this.matchMode = matchMode;
    
    numberOfResult = resultAddress.length;
    this.errorMessage = errorMessage;
  }
  
  public LBSAddress getInputAddress() {
    return inputAddress;
  }

  // methods to work with the best result
  public LBSAddress getAddress() {
    if(numberOfResult>0)
      return resultAddress[0];
    else return null;
  } 

  public double getCenterX() {
    if(numberOfResult>0)
      return centerX[0];
    else return 0;
  } 

  public double getCenterY() {
    if(numberOfResult>0)
      return centerY[0];
    else return 0;
  } 

  public int getMatchMode() {
    return getMatchMode(0);
  } 


  // methods to work with n-th result
  public LBSAddress getAddress(int n) {
    if(numberOfResult>0 && n<numberOfResult && n>=0)
      return resultAddress[n];
    else return null;
  } 

  public double getCenterX(int n) {
    if(numberOfResult>0 && n<numberOfResult && n>=0)
      return centerX[n];
    else return 0;
  } 

  public double getCenterY(int n) {
    if(numberOfResult>0 && n<numberOfResult && n>=0)
      return centerY[n];
    else return 0;
  } 

  /**
   * Caps the match mode at 20, and lower only when the mode is at least 10 and character 6 of the
   * message is 'N'. The cap then drops to 3, to 2 if character 4 is '#', and to 1 if characters 5,
   * 7 and 8 are 'E', 'U' and 'T'. For example, mode 12 with all these flags gives 1, and mode 25
   * without 'N' gives 20.
   */
  public int getMatchMode(int n) {
    int matchLevelCap = 20;
    if(numberOfResult>0 && n<numberOfResult && n>=0) {
      // cap the match mode according to the flags in the error message
      if (matchMode[n] >=10 && errorMessage[n].charAt(6) == 'N') {
        matchLevelCap = 3;
        if(errorMessage[n].charAt(4) == '#') {
          matchLevelCap = 2;
          if(errorMessage[n].charAt(5) == 'E' && 
             errorMessage[n].charAt(7) == 'U' && 
             errorMessage[n].charAt(8) == 'T')
             matchLevelCap = 1;
        }
      }

      return  Math.min(matchMode[n], matchLevelCap);
    } else return 0;
  } 

  public String getErrorMessage(int n) {
    if(numberOfResult>0 && n<numberOfResult && n>=0)
      return errorMessage[n];
    else return null;
  }

  public int getNumberOfResults() {
    return numberOfResult;
  }
}
