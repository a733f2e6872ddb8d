package oracle.spatial.elocation.webpage;

/**
 * ElocationMap holds the URL and the extent of a map image.
 */

public class ElocationMap {

	private String imageURL;
	/**
	 * When built by ElocationMapper, the center is the midpoint of the box corners, and all six
	 * values are 0.0 if the box in the reply was missing or had no text.
	 */
	double centerX, centerY;
	/**
	 * The corners are stored as given; nothing checks that lower-left lies below and to the left
	 * of upper-right.
	 */
	double lowerLeftX, lowerLeftY, upperRightX, upperRightY;

	static int count = 0;

	/**
	 * Creates a new ElocationMap
	 * @param imageURL the URL for the map image
	 * @param centerX the center X coord of the map 
	 * @param centerY the center Y coord of the map
	 * @param lowerLeftX the lower-left X coord of the map image
	 * @param lowerLeftY the lower-left Y coord of the map image
	 * @param upperRightX the upper-right X coord of the map image
	 * @param upperRightY the upper-right Y coord of the map image
	 */
	public ElocationMap(
			String imageURL, 
			double centerX, 
			double centerY, 
			double lowerLeftX, 
			double lowerLeftY, 
			double upperRightX, 
			double upperRightY
	) {

		this.imageURL = imageURL; 
		this.centerX = centerX;
		this.centerY = centerY;
		this.lowerLeftX = lowerLeftX;
		this.lowerLeftY = lowerLeftY;
		this.upperRightX = upperRightX;
		this.upperRightY = upperRightY;

	}

	/**
	 * Get the URL of the map image
	 * @return URL of the map image
	 */
	public String getMapImageURL() {
		return imageURL;
	}

	/**
	 * Get the X coordinate of the center of the map
	 * @return X coordinate of the center of the map
	 */
	public double getCenterX() {
		return centerX;
	}

	/**
	 * Get the Y coordinate of the center of the map
	 * @return Y coordinate of the center of the map
	 */
	public double getCenterY() {
		return centerY;
	}

	/**
	 * Get the lower-left X coordinate of the map image.
	 * @return lower-left X coordinate of the map image.
	 */
	public double getLowerLeftX() {
		return lowerLeftX;
	}

	/**
	 * Get the lower-left Y coordinate of the map image.
	 * @return lower-left Y coordinate of the map image.
	 */
	public double getLowerLeftY() {
		return lowerLeftY;
	}

	/**
	 * Get the upper-right X coordinate of the map image.
	 * @return upper-right X coordinate of the map image.
	 */
	public double getUpperRightX() {
		return upperRightX;
	}

	/**
	 * Get the upper-right Y coordinate of the map image.
	 * @return upper-right Y coordinate of the map image.
	 */
	public double getUpperRightY() {
		return upperRightY;
	}	
}
