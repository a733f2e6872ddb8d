package oracle.spatial.elocation.webpage;

import java.util.regex.Pattern;

public class ElocationUtil {
  final static double Y_FACTOR = 0.0033;
  final static double X_FACTOR = 0.004521000000000001;
  // a script tag, with or without attributes and spaces, or a tag with an event-handler attribute
  final static Pattern SCRIPT = Pattern.compile("<\\s*/?\\s*script\\b|<[^>]*[\\s/\"']on\\w+\\s*=",
                                                Pattern.CASE_INSENSITIVE);
  
  public static double[] screenLoc2latlon(double scaleBar, 
                                          double centerLongitude, 
                                          double centerLatitude, 
                                          int imageWidth, 
                                          int imageHeight, 
                                          int x, 
                                          int y) {

    // Size in y and x 
    double ySize = scaleBar * Y_FACTOR * 300.00/imageHeight;
    double xSize = scaleBar * X_FACTOR * 300.00/imageHeight;

    // narrower x size for larger scale bars
    if (scaleBar >= 2.4) {
      ySize = scaleBar * Y_FACTOR * 300.00/imageHeight; 
      xSize = scaleBar * X_FACTOR * 300.00/imageHeight * 0.73;
    }

    double minX = centerLongitude - (xSize*imageWidth)/2.00;
    double maxY = centerLatitude + (ySize*imageHeight)/2.00;
    
    double[] out = new double[2];
    out[0] = minX + xSize * x;
    out[1] = maxY - ySize * y;
    return out;
  }


  public static double[] screenLoc2latlon(double minX, 
                                          double minY, 
                                          double maxX, 
                                          double maxY, 
                                          int imageWidth, 
                                          int imageHeight, 
                                          int x, 
                                          int y) {

    double xSize = maxX-minX;
    double ySize = maxY-minY;
    // note how y is treated (flip for image)
    double[] out = new double[2];
    out[0] = minX + (((double)x)/imageWidth) * xSize;
    out[1] = minY + (((double)(imageHeight-y))/imageHeight) * ySize;
    return out;
  }

  // add this function to filter out scripts for possible hacking.
  
  public static String filterScriptTag(String input) {
    String newStr = null;

    if(input==null) return null;

    newStr = input.toUpperCase();

    if(!SCRIPT.matcher(newStr).find()) {
      // no suspicious code here, return the old string.
      return input;
    }
    
    return "";
  }
}
