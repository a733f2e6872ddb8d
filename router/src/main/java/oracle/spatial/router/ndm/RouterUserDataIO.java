/*
 * Loads per-link trucking restrictions for one logical partition from a BLOB row in a database
 * table and attaches them to that partition's links as categorized user data. readUserData skips
 * partitions whose category is already loaded, then readTruckingData fetches the BLOB through
 * readTruckingBlob and parses it sequentially with a DataInputStream, building one
 * TruckingLinkUserData per link record. For partition 0 the BLOB starts with a version string that
 * must match the router data version read from the database. The index constants fix the positions
 * used by TruckingLinkUserData.get and set, and writing is a no-op.
 */
package oracle.spatial.router.ndm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.router.server.RouteServerException;
import oracle.spatial.util.Logger;
import oracle.sql.BLOB;

public class RouterUserDataIO extends LODUserDataIOSDO implements LODUserDataIO {
	private static final Logger logger = Logger.getLogger(RouterUserDataIO.class.getName());

	/**
	 * Marks a legal restriction or exception the BLOB did not supply; TruckLegalConstraint treats
	 * any negative value as absent.
	 */
	private static final float NOT_SPECIFIED = -1f;

	/**
	 * Count returned by getNumberOfUserData, matching the ten INDEX_TRUCKING_* positions 0 through
	 * 9.
	 */
	private static final int NUMBER_USER_DATA = 10;

	// values for the restriction_type
	private static final int HEIGHT_RESTRICTION = 10;
	private static final int LENGTH_RESTRICTION = 30;
	private static final int PER_AXLE_WEIGHT_RESTRICTION = 21;
	private static final int WEIGHT_RESTRICTION = 20;
	private static final int WIDTH_RESTRICTION = 40;
	private static final int LEGAL_RESTRICTION = 50;

	// values for the sub_type(restriction_type = LEGAL_RESTRICTION)
	private static final int TRUCK_RESTRICTION = 21;
	private static final int TRAILER_RESTRICTION = 22;
	private static final int RESIDENT_EXCEPTION = 27;
	private static final int DELIVERY_EXCEPTION = 28;
	private static final int PUBLIC_EXCEPTION = 29;

	/**
	 * Size of the UserData array created for a link: slot 0 stays null and slot 1,
	 * USER_DATA_CATEGORY_TRUCKING, holds the trucking data.
	 */
	public static final int MAX_USER_DATA_CATEGORY = 2;
	public static final int USER_DATA_CATEGORY_TRUCKING = 1;
	public static final int INDEX_TRUCKING_HEIGHT = 0;
	public static final int INDEX_TRUCKING_LENGTH = 1;
	public static final int INDEX_TRUCKING_PER_AXLE_WEIGHT = 2;
	public static final int INDEX_TRUCKING_WEIGHT = 3;
	public static final int INDEX_TRUCKING_WIDTH = 4;
	public static final int INDEX_TRUCKING_TRUCK = 5;
	public static final int INDEX_TRUCKING_DELIVERY = 6;
	public static final int INDEX_TRUCKING_PUBLIC = 7;
	public static final int INDEX_TRUCKING_RESIDENT = 8;
	public static final int INDEX_TRUCKING_TRAILER = 9;

	// private members
	private String truckingBlobTableName = null;

	/**
	 * The table name is concatenated into the SELECT in readTruckingBlob, so it must name a table
	 * with TRUCKING_DATA and PARTITION_ID columns.
	 */
	public RouterUserDataIO(Connection conn, int categoryId, String truckingBlobTableName) {
		super.setConnection(conn);
		super.setCategoryId(categoryId);
		this.truckingBlobTableName = truckingBlobTableName;
	}

	/**
	 * Only category 1 is parsed; other ids return without being marked loaded. The trucking
	 * category is marked loaded even when no BLOB was found or parsing logged an error, so later
	 * calls do not reread it.
	 */
	public void readUserData(LogicalPartition logicalPartition) {
		int categoryId = getCategoryId();
		if (logicalPartition.isUserDataCategoryLoaded(categoryId)) {
			return;
		}

		if (categoryId == USER_DATA_CATEGORY_TRUCKING) {
			readTruckingData(logicalPartition);
			logicalPartition.addUserDataCategory(categoryId);
		}
	}

	/**
	 * Trucking data is read-only here; nothing is written back.
	 */
	public void writeUserData(LogicalPartition logicalPartition) {
	}

	/**
	 * Layout read in order: for partition 0 only, an int length and that many chars of version;
	 * then an int partition id and an int link count; per link a long id and an int restriction
	 * count; per restriction an int type, an int subtype and a float value. Any exception,
	 * including both RouteServerException mismatches, is caught and logged, and links handled
	 * before it keep their data.
	 */
	private void readTruckingData(LogicalPartition logicalPartition) {
		int partitionId = logicalPartition.getPartitionId();
		BLOB blob = readTruckingBlob(partitionId);
		if (blob == null) {
			return;
		}

		try {
			long blobLen = blob.getLength();
			// The buffer is sized to the whole BLOB, with the length narrowed to int.
			DataInputStream dis = new DataInputStream(new BufferedInputStream(blob.getBinaryStream(), (int) blobLen));
			if (partitionId == 0) { // check data version
				String truckDataVersion;
				String routerDataVersion = "Not Found";
				// the truck data version is stored in the first section of the
				// blob
				int versionLength = dis.readInt();
				char[] versionChars = new char[versionLength];

				// If the version table returns no row, routerDataVersion keeps its placeholder and
				// the comparison below fails for any real BLOB version.
				String sql1 = "SELECT data_version FROM sdo_router_data_version";
				PreparedStatement ps1 = conn.prepareStatement(sql1);
				ResultSet rs = ps1.executeQuery();
				if (rs.next()) {
					routerDataVersion = rs.getString(1);
				}
				closeResultSet(rs);
				closeStatement(ps1);
				// must read the data, even if not required on client side
				for (int i = 0; i < versionLength; i++) {
					versionChars[i] = dis.readChar();
				}
				truckDataVersion = new String(versionChars);
				// Comparison ignores case, so "v1" in the BLOB matches "V1" in the database.
				if (!routerDataVersion.equalsIgnoreCase(truckDataVersion)) {
					throw new RouteServerException("[RSE-0401: Data version mismatch, router data version(" + routerDataVersion
							+ ")/truck data version(" + truckDataVersion + ")]");
				}
			}

			int blobPartitionId = dis.readInt();
			int numLogicalLinks = dis.readInt();
			// Both ints are read before the check, so the link count is consumed even when the ids
			// differ.
			if (partitionId != blobPartitionId) {
				throw new RouteServerException("[RSE-0402: Partition ID mismatch, requested partition ID(" + partitionId
						+ ")/BLOB partition ID(" + blobPartitionId + ")]");
			}
			for (int j = 0; j < numLogicalLinks; j++) {
				long linkID = dis.readLong();
				int numRestrictions = dis.readInt();
				TruckingLinkUserData linkUserData = null;
				// initialize with NOT_SPECIFIED for some of the user data
				float delivery = NOT_SPECIFIED;
				// Dimensional limits default to Float.MAX_VALUE, meaning no limit, unlike the
				// legal values that default to NOT_SPECIFIED.
				float height = Float.MAX_VALUE;
				float length = Float.MAX_VALUE;
				float perAxleWeight = Float.MAX_VALUE;
				float publicTruck = NOT_SPECIFIED;
				float resident = NOT_SPECIFIED;
				float trailer = NOT_SPECIFIED;
				float truck = NOT_SPECIFIED;
				float weight = Float.MAX_VALUE;
				float width = Float.MAX_VALUE;

				// Every restriction record is read in full, 12 bytes, even when its type or
				// subtype is unknown and ignored, which keeps the stream aligned. A repeated type
				// overwrites the earlier value; for example type 50, subtype 28, value 5.0 sets
				// delivery to 5.0.
				for (int k = 0; k < numRestrictions; k++) {
					int restrictionType = dis.readInt();
					int restrictionSubType = dis.readInt();
					float userValue = dis.readFloat();
					switch (restrictionType) {
					case HEIGHT_RESTRICTION:
						height = userValue;
						break;
					case LENGTH_RESTRICTION:
						length = userValue;
						break;
					case PER_AXLE_WEIGHT_RESTRICTION:
						perAxleWeight = userValue;
						break;
					case WEIGHT_RESTRICTION:
						weight = userValue;
						break;
					case WIDTH_RESTRICTION:
						width = userValue;
						break;
					case LEGAL_RESTRICTION:
						switch (restrictionSubType) {
						case DELIVERY_EXCEPTION:
							delivery = userValue;
							break;
						case PUBLIC_EXCEPTION:
							publicTruck = userValue;
							break;
						case RESIDENT_EXCEPTION:
							resident = userValue;
							break;
						case TRUCK_RESTRICTION:
							truck = userValue;
							break;
						case TRAILER_RESTRICTION:
							trailer = userValue;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
				}
				linkUserData = new TruckingLinkUserData(delivery, height, length, perAxleWeight, publicTruck, resident,
						trailer, truck, weight, width);
				// Link ids not present in this partition are skipped after their record has been
				// read.
				LogicalNetLink logicalLink = logicalPartition.getLink(linkID);
				if (logicalLink != null) {
					CategorizedUserData categorizedUserData = logicalLink.getCategorizedUserData();
					if (categorizedUserData == null) {
						// Links without user data get a fresh two-slot array; links that already
						// have it only have their trucking slot replaced.
						UserData[] userData = new UserData[MAX_USER_DATA_CATEGORY];
						userData[USER_DATA_CATEGORY_TRUCKING - 1] = null;
						userData[USER_DATA_CATEGORY_TRUCKING] = linkUserData;
						categorizedUserData = new CategorizedUserDataImpl(userData);
						logicalLink.setCategorizedUserData(categorizedUserData);
					} else {
						categorizedUserData.setUserData(USER_DATA_CATEGORY_TRUCKING, linkUserData);
					}
				}
			} // for ( j = 0; j < numLogicalLinks; j++)
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Returns null when no row matches or the query fails (the error is logged), and
	 * readTruckingData treats null as no trucking data. The statement and result set are closed
	 * before the BLOB is returned.
	 */
	private BLOB readTruckingBlob(int partitionId) {
		BLOB blob = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT TRUCKING_DATA FROM " + this.truckingBlobTableName + " WHERE PARTITION_ID = ?";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, partitionId);
			rs = ps.executeQuery();
			if (rs.next()) {
				blob = (BLOB) rs.getBlob(1);
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			closeResultSet(rs);
			closeStatement(ps);
		}

		return blob;
	}

	/**
	 * Accepts null and swallows close errors so it can be called unconditionally from finally
	 * blocks.
	 */
	protected static void closeStatement(Statement st) {
		try {
			if (st != null)
				st.close();
		} catch (Exception exc) {
		}
	}

	/**
	 * Same contract as closeStatement, for result sets.
	 */
	protected static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (Exception exc) {
		}
	}

	/**
	 * Holds the ten restriction values of one link; get boxes each into a Float and returns null
	 * for indexes outside 0 to 9.
	 */
	private static class TruckingLinkUserData implements UserData {

		private float delivery;
		private float height;
		private float length;
		private float perAxleWeight;
		private float publicTruck;
		private float resident;
		private float trailer;
		private float truck;
		private float weight;
		private float width;

		private TruckingLinkUserData(float delivery, float height, float length, float perAxleWeight, float publicTruck,
				float resident, float trailer, float truck, float weight, float width) {
			this.delivery = delivery;
			this.height = height;
			this.length = length;
			this.perAxleWeight = perAxleWeight;
			this.publicTruck = publicTruck;
			this.resident = resident;
			this.trailer = trailer;
			this.truck = truck;
			this.weight = weight;
			this.width = width;
		}

		public Object get(int i) {
			switch (i) {
			case INDEX_TRUCKING_HEIGHT:
				return this.height;
			case INDEX_TRUCKING_LENGTH:
				return this.length;
			case INDEX_TRUCKING_PER_AXLE_WEIGHT:
				return this.perAxleWeight;
			case INDEX_TRUCKING_WEIGHT:
				return this.weight;
			case INDEX_TRUCKING_WIDTH:
				return this.width;
			case INDEX_TRUCKING_TRUCK:
				return this.truck;
			case INDEX_TRUCKING_DELIVERY:
				return this.delivery;
			case INDEX_TRUCKING_PUBLIC:
				return this.publicTruck;
			case INDEX_TRUCKING_RESIDENT:
				return this.resident;
			case INDEX_TRUCKING_TRAILER:
				return this.trailer;
			default:
				return null;
			}
		}

		/**
		 * The object is cast to Float and unboxed, so another type throws ClassCastException and
		 * null throws NullPointerException; unknown indexes are ignored.
		 */
		public void set(int i, Object o) {
			switch (i) {
			case INDEX_TRUCKING_HEIGHT:
				this.height = (Float) o;
				break;
			case INDEX_TRUCKING_LENGTH:
				this.length = (Float) o;
				break;
			case INDEX_TRUCKING_PER_AXLE_WEIGHT:
				this.perAxleWeight = (Float) o;
				break;
			case INDEX_TRUCKING_WEIGHT:
				this.weight = (Float) o;
				break;
			case INDEX_TRUCKING_WIDTH:
				this.width = (Float) o;
				break;
			case INDEX_TRUCKING_TRUCK:
				this.truck = (Float) o;
				break;
			case INDEX_TRUCKING_DELIVERY:
				this.delivery = (Float) o;
				break;
			case INDEX_TRUCKING_PUBLIC:
				this.publicTruck = (Float) o;
				break;
			case INDEX_TRUCKING_RESIDENT:
				this.resident = (Float) o;
				break;
			case INDEX_TRUCKING_TRAILER:
				this.trailer = (Float) o;
				break;
			default:
				break;
			}
		}

		public int getNumberOfUserData() {
			return NUMBER_USER_DATA;
		}

		/**
		 * All fields are primitive floats, so the copy shares no state with this instance.
		 */
		public Object clone() {
			return new TruckingLinkUserData(this.delivery, this.height, this.length, this.perAxleWeight,
					this.publicTruck, this.resident, this.trailer, this.truck, this.weight, this.width);
		}
	}
}
