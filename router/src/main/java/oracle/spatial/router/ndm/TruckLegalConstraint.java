package oracle.spatial.router.ndm;

import static oracle.spatial.router.ndm.RouterUserDataIO.INDEX_TRUCKING_DELIVERY;
import static oracle.spatial.router.ndm.RouterUserDataIO.INDEX_TRUCKING_PUBLIC;
import static oracle.spatial.router.ndm.RouterUserDataIO.INDEX_TRUCKING_RESIDENT;
import static oracle.spatial.router.ndm.RouterUserDataIO.INDEX_TRUCKING_TRAILER;
import static oracle.spatial.router.ndm.RouterUserDataIO.INDEX_TRUCKING_TRUCK;
import static oracle.spatial.router.ndm.RouterUserDataIO.USER_DATA_CATEGORY_TRUCKING;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.util.Logger;

/**
 * Link filter for trucks. A type-specific legal value decides on its own; only when it is absent
 * does the generic truck limit apply.
 */
public class TruckLegalConstraint implements LODNetworkConstraint {
	private static Logger log = Logger.getLogger("oracle.spatial.router.ndm.TruckLegalConstraint");

	private static final int[] userDataCategories = { USER_DATA_CATEGORY_TRUCKING };

	private String truckType = null;
	private float truckWeight = 0;

	// constructor
	public TruckLegalConstraint(String truckType, float truckWeight) {
		this.truckType = truckType;
		// Float.MAX_VALUE means no weight given, so the weight stays 0 and passes any positive
		// limit.
		if (truckWeight != Float.MAX_VALUE)
			this.truckWeight = truckWeight;
	}

	public int[] getUserDataCategories() {
		return userDataCategories;
	}

	public int getNumberOfUserObjects() {
		return 1;
	}

	public boolean isSatisfied(LODAnalysisInfo linkInfo) {
		boolean isSatisfied = true;
		// Requires the next link to carry categorized user data; getUserData is called without a
		// null check.
		UserData truckUserData = linkInfo.getNextLink().getCategorizedUserData().getUserData(USER_DATA_CATEGORY_TRUCKING);
		float exceptionWeight = 0;

		if (truckUserData != null) {
			// Types match ignoring case. Any other type goes straight to the generic truck check.
			if (truckType != null) {
				if (truckType.equalsIgnoreCase("delivery")) {
					exceptionWeight = (Float) truckUserData.get(INDEX_TRUCKING_DELIVERY);
					// A negative value (-1 when absent) falls through to the generic truck check
					// instead of returning.
					if (exceptionWeight >= 0) { // there is a user data DELIVERY
												// for truck restriction
						if (exceptionWeight != 0) { // zero means no weight limit
							isSatisfied = truckWeight <= exceptionWeight;
						}
						log.finest("Truck Constraint: edge ID " + linkInfo.getNextLink().getId() + " DELIVERY("
								+ isSatisfied + ")");
						return isSatisfied;
					}
				} else if (truckType.equalsIgnoreCase("public")) {
					exceptionWeight = (Float) truckUserData.get(INDEX_TRUCKING_PUBLIC);
					if (exceptionWeight >= 0) { // there is a user data Public
												// for truck restriction
						if (exceptionWeight != 0) { // zero means no weight limit
							isSatisfied = truckWeight <= exceptionWeight;
						}
						log.finest("Truck Constraint: edge ID " + linkInfo.getNextLink().getId() + " PUBLIC("
								+ isSatisfied + ")");
						return isSatisfied;
					}
				} else if (truckType.equalsIgnoreCase("resident")) {
					exceptionWeight = (Float) truckUserData.get(INDEX_TRUCKING_RESIDENT);
					if (exceptionWeight >= 0) { // there is a user data Resident
												// for truck restriction
						if (exceptionWeight != 0) { // zero means no weight limit
							isSatisfied = truckWeight <= exceptionWeight;
						}
						log.finest("Truck Constraint: edge ID " + linkInfo.getNextLink().getId() + " RESIDENT("
								+ isSatisfied + ")");
						return isSatisfied;
					}
				} else if (truckType.equalsIgnoreCase("trailer")) {
					exceptionWeight = (Float) truckUserData.get(INDEX_TRUCKING_TRAILER);
					// Unlike the other exceptions, zero here bans the vehicle. Trailer 0 gives
					// false, while delivery 0 gives true.
					if (exceptionWeight >= 0) { // there is a user data TRAILER
												// for truck restriction
						if (exceptionWeight == 0) { // trucks with trailers are
													// not allowed
							isSatisfied = false;
						} else { // trucks with trailers are allowed up to the
									// weight limit
							isSatisfied = !(truckWeight > exceptionWeight);
						}
						log.finest("Truck Constraint: edge ID " + linkInfo.getNextLink().getId() + " TRAILER("
								+ isSatisfied + ")");
						return isSatisfied;
					}
				}
			} // truckType is not null

			// now check generic truck user data
			float maxTruckWeight = (Float) truckUserData.get(INDEX_TRUCKING_TRUCK);
			if (maxTruckWeight >= 0) { // there is a user data truck for truck
										// restriction
				// zero means trucks are not allowed
				isSatisfied = maxTruckWeight != 0 && !(truckWeight > maxTruckWeight);
			}
			log.finest("Max truck weight " + maxTruckWeight);
		} // truckUserData != null
		else {
			log.finest("Truck user data is null.");
		}
		log.finest("Truck Constraint: edge ID " + linkInfo.getNextLink().getId() + " TRUCK(" + isSatisfied + ")");

		// A link without truck data, or with no applicable value, is allowed.
		return isSatisfied;
	}

	public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo linkInfo) {
		return false;
	}

	public boolean isNextNodePartiallyExpanded(LODAnalysisInfo linkInfo) {
		return false;
	}

	/*********************************************************
	 * This API resets the state of the constraint; this constraint keeps no
	 * state, so there is nothing to reset
	 *********************************************************/
	public void reset() {
	}
}
