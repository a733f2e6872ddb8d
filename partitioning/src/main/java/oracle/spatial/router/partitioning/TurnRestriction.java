package oracle.spatial.router.partitioning;

import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Utility class to build the turn restrictions for the edges of a partitioned
 * network.
 */
public class TurnRestriction 
{

	// constants
	private final static int UPD_BATCH_SIZE = 10000;

	// class variables
	private static FileWriter logFile = null;  // log file

	/**
	 * Builds the turn restrictions for all restricted nodes and stores them
	 * in the turn_restrictions column of edge_part.
	 * 
	 * @param logFileName - fully qualified log file name
	 * @param drive_side - "R" or "L" to indicate the default drive side value
	 */
	public static void buildTurnRestrictions(String logFileName, String drive_side)
	{
		// Any drive_side not starting with R or r selects left-side driving; a null or empty value
		// throws here, before the try block.
		GraphTimer timer = new GraphTimer();

		// verify parm
		boolean bRightSide = (drive_side.toUpperCase().charAt(0) == 'R');
		Connection conn = null;

		try
		{				
			// open connection
			conn = DriverManager.getConnection("jdbc:default:connection:");

			// open log file
			logFile = new FileWriter(logFileName, true);

			// notify user
			logInfoMessage("Starting turn restriction generation...");

			// turn restrictions arrays using a NUM_ARRAY type
			ArrayDescriptor num_array_descr = ArrayDescriptor.createDescriptor("MDSYS.NUM_ARRAY", conn);
			// One update statement collects rows across all nodes and is flushed in batches below.
			PreparedStatement edgeUpdStmt = conn.prepareStatement("UPDATE edge_part SET turn_restrictions=? WHERE edge_id=?");
			int totalEdgesUpdated = 0;

			// query all restricted nodes
			Statement restNodesStmt = conn.createStatement();
			ResultSet rest_nodes = restNodesStmt.executeQuery
			("SELECT /*+ PARALLEL(restricted_nodes) */ " +
					"inedges, outedges FROM restricted_nodes");

			// turn off auto commit for performance
			conn.setAutoCommit(false);

			// process all restricted nodes
			while (rest_nodes.next())
			{
				// Per-node state: whether any out edge is restricted, and how many out edge rows
				// were read.
				boolean bRestrictedOutEdges = false;
				int out_edges_process_count = 0;
				Array in_edges = rest_nodes.getArray(1);
				Array out_edges = rest_nodes.getArray(2);

				BigDecimal[] out_edges_arr = (BigDecimal[])out_edges.getArray();
				// if there are no outgoing edges, then there is nothing to do
				if (out_edges_arr.length == 0) continue;
				// Sized for every requested id and filled in query order.
				outEdge[] out_edges_info = new outEdge[out_edges_arr.length];

				// in order to compute turn restrictions for out edges, we need information
				// about type of edge and geometry. // so process all outedges
				Statement outEdgesStmt = conn.createStatement();
				StringBuffer sbOutEdges = new StringBuffer("SELECT edge_id, divider, " +
				"startx1, starty1, startx2, starty2 FROM restricted_edges " +
				"WHERE edge_id in (");

				// Builds the IN list from the node's out edge ids, e.g. ids 5 and 7 give "IN (5,
				// 7)".
				for (int j = 0; j < out_edges_arr.length; j++)
				{
					if (j > 0) sbOutEdges.append(", ");
					sbOutEdges.append(out_edges_arr[j].longValue());
				}

				// Ordering by edge_id keeps out_edges_info, and so each stored restriction array,
				// in ascending id order.
				sbOutEdges.append(") ORDER BY edge_id");

				ResultSet rset = outEdgesStmt.executeQuery(sbOutEdges.toString());

				// A divider starting with '1' or 'A' marks an out edge as restricted; incoming
				// edges use '2' or 'A' instead.
				while (rset.next())
				{
					// record out edge information
					out_edges_info[out_edges_process_count] = 
						new outEdge(rset.getLong(1), rset.getString(2).charAt(0) == '1' || 
								rset.getString(2).charAt(0) == 'A', rset.getFloat(3), rset.getFloat(4), 
								rset.getFloat(5), rset.getFloat(6));
					// One restricted out edge means every incoming edge of the node must be
					// checked.
					if (!bRestrictedOutEdges && out_edges_info[out_edges_process_count].getRestricted())
						bRestrictedOutEdges = true;
					out_edges_process_count++;
				}

				rset.close();
				outEdgesStmt.close();

				// carry out the turn restrictions check
				BigDecimal[] in_edges_arr = (BigDecimal[])in_edges.getArray();
				// if there are no incoming edges, then there is nothing to do
				if (in_edges_arr.length == 0) continue;
				// Incoming edges are read with their end coordinates, so the angle is measured
				// where they meet the node.
				Statement inEdgesStmt = conn.createStatement();
				StringBuffer sbInEdges = new StringBuffer("SELECT edge_id, divider, " +
				"endx1, endy1, endx2, endy2 FROM restricted_edges " +
				"WHERE edge_id in (");

				for (int i = 0; i < in_edges_arr.length; i++)
				{
					if (i > 0) sbInEdges.append(", ");
					sbInEdges.append(in_edges_arr[i].longValue());
				}

				sbInEdges.append(")");
				ResultSet inEdgeSet = inEdgesStmt.executeQuery(sbInEdges.toString());

				while (inEdgeSet.next())
				{
					long edge_id = inEdgeSet.getLong(1);
					boolean bRestricted = (inEdgeSet.getString(2).charAt(0) == '2' || 
							inEdgeSet.getString(2).charAt(0) == 'A');

					// if the incoming edge is not a restricted edge, then continue only if
					// one of the out edges is a restricted edge
					if ( ! (bRestricted || bRestrictedOutEdges)) continue;

					// compute the out edges that cannot be reached from this incoming edge
					long[] computed_restrictions = computeRestrictions
					(bRestricted, bRightSide, out_edges_info, inEdgeSet.getFloat(3), 
							inEdgeSet.getFloat(4), inEdgeSet.getFloat(5), inEdgeSet.getFloat(6));

					// Null means every turn is allowed, so no row is queued for this edge.
					if (computed_restrictions != null)
					{ 
						edgeUpdStmt.setArray(1, new ARRAY(num_array_descr, conn, computed_restrictions));
						edgeUpdStmt.setLong(2, edge_id);
						edgeUpdStmt.addBatch();
						totalEdgesUpdated++;
					}
				}

				inEdgeSet.close();
				inEdgesStmt.close();

				// execute batch to update edge_part edges with turn restrictions 
				if (totalEdgesUpdated > UPD_BATCH_SIZE)
				{
					// Flushed only between nodes, once more than UPD_BATCH_SIZE rows are queued,
					// so a batch can hold slightly more than 10000 rows.
					int[] update_edges_count = edgeUpdStmt.executeBatch();

					for (int i = 0; i < update_edges_count.length; i++)
					{
						// Every entry must be SUCCESS_NO_INFO; any explicit row count, even 1, is
						// treated as a failure.
						if (!(update_edges_count[i] == Statement.SUCCESS_NO_INFO))
						{
							// Auto commit is off and the only commit is at the end, so this
							// rollback undoes all earlier batches too.
							conn.rollback();
							throw new Exception("Turn restriction update of edge_part failed!");
						}
					}

					// notify user
					logInfoMessage("  Successful batch update of " + update_edges_count.length + 
					" turn restrictions.");

					totalEdgesUpdated = 0;
				}

			}

			rest_nodes.close();
			restNodesStmt.close();

			// cleanup
			if (totalEdgesUpdated > 0)
			{
				// Flushes the rows left over after the last full batch.
				int[] update_edges_count = edgeUpdStmt.executeBatch();

				for (int i = 0; i < update_edges_count.length; i++)
				{
					if (!(update_edges_count[i] == Statement.SUCCESS_NO_INFO))
					{
						conn.rollback();
						throw new Exception("Turn restriction update of edge_part failed!");
					}
				}

				// notify user
				logInfoMessage("  Successful batch update of " + update_edges_count.length + 
				" turn restrictions.");
			}

			// Single commit: the edge_part updates are kept only if every batch passed.
			conn.commit();

			// notify user
			logInfoMessage("Turn restriction generation done... " + timer.duration() + " seconds.");

			// cleanup
			logFile.close();
			edgeUpdStmt.close();
			conn.close();
		}
		catch (Exception excptn)
		{
			logErrorMessage(); excptn.printStackTrace();
			// Undoes the batches already run, closes what is open and lets the caller see the failure.
			try
			{
				if (conn != null) { conn.rollback(); conn.close(); }
				if (logFile != null) logFile.close();
			}
			catch (Exception closeExcptn) { closeExcptn.printStackTrace(); }
			throw new Error("Oracle Router turn restriction generation failed!");
		}
	}

	// private helper class to compute the turn restrictions for intersction edges
	private static class outEdge
	{
		/**
		 * Start geometry of one out edge; angle and valid are overwritten on every
		 * computeRestrictions call, since the objects are reused for each incoming edge.
		 */
		long edgeID;
		boolean restricted;
		float sourceX, sourceY, targetX, targetY;
		/**
		 * Turn angle in whole degrees, within (-180, 180].
		 */
		long angle;
		boolean valid;

		public outEdge(long edgeID, boolean restricted, float sourceX, float sourceY, float targetX, float targetY)
		{
			this.edgeID = edgeID;
			this.restricted = restricted;
			this.sourceX = sourceX;
			this.sourceY = sourceY;
			this.targetX = targetX;
			this.targetY = targetY;
			angle = 0;
			valid = true;
		}

		public long getEdgeID() { return edgeID; }
		public boolean getRestricted() { return restricted; }
		public float getSourceX() { return sourceX; }
		public float getSourceY() { return sourceY; }
		public float getTargetX() { return targetX; }
		public float getTargetY() { return targetY; }
		public double getAngle() { return angle; }
		public boolean getValid() { return valid; }

		public void setAngle(long angle) { this.angle = angle; }
		public void setValid(boolean valid) { this.valid = valid; }
	}

	// private helper method to compute turn restrictions, if it is a restricted edge
	// based on the angle computed. If the edge is a restricted, then EVERY edge
	// starting at the node is considered for "conflict", otherwise only restricted 
	// out edges are considered.
	private static long[] computeRestrictions(boolean bRestricted, boolean bRightSide,
			outEdge[] out_edges_info, float endx1, float endy1, 
			float endx2, float endy2)
	{	
		// Returns the ids of out edges that cannot be reached from this incoming edge, in
		// out_edges_info order, or null if there are none.
		int restrictedEdgesCount = 0;
		boolean bRestrictedAllowedEdge = false;
		long angle = 0;

		// ids of the turn restricted out edges
		long[] computed_rests = null;

		for (int i = 0; i < out_edges_info.length; i++)
		{
			// the incoming edge uses its end coordinates, the out edge its start coordinates
			double vector1x = (endx2 - endx1);
			double vector1y = (endy2 - endy1);
			double vector2x = out_edges_info[i].getTargetX() - out_edges_info[i].getSourceX();
			double vector2y = out_edges_info[i].getTargetY() - out_edges_info[i].getSourceY();

			double angle2 = Math.atan2(vector2y, vector2x);
			double angle1 = Math.atan2(vector1y, vector1x);
			// Angles are counterclockwise, so positive is a left turn and 180 a U-turn; e.g.
			// headings 170 and -170 give -340, normalised to 20.
			angle = Math.round((angle2-angle1)*180/Math.PI);			
			if (angle <= -180) angle += 360;
			if (angle > 180) angle -= 360;

			// for right side driving, it is a conflict if the angle is 45 or more
			// for left side driving, it is a conflict if the angle is -45 or less, or 180
			boolean bConflict = ((bRightSide && angle >= 45) || (!bRightSide && 
					(angle <= -45 || angle == 180)));

			// Reset, because the previous incoming edge may have marked this out edge invalid.
			out_edges_info[i].setValid(true);
			out_edges_info[i].setAngle(angle);

			// a conflicting turn is restricted if either the incoming or the out edge is restricted
			if (bConflict && (bRestricted || out_edges_info[i].getRestricted()))
			{
				out_edges_info[i].setValid(false);
				// A restricted out edge blocked for a turn other than a U-turn triggers the U-turn
				// rule below.
				if (out_edges_info[i].getRestricted() && angle != 180)
					bRestrictedAllowedEdge = true;
				restrictedEdgesCount++;
			}
		}

		// apply the U-turn rule. Basically, if a restricted edge allows a U-turn
		// then every other edge with angle < 5 and > -5 are to be turn restricted
		if (bRestrictedAllowedEdge)
		{
			for (int i = 0; i < out_edges_info.length; i++)
			{
				// Rounded angles make this -4 to 4; such edges were never marked as conflicts
				// (those need |angle| >= 45), so the count stays exact.
				if (out_edges_info[i].getAngle() > -5 && out_edges_info[i].getAngle() < 5) 
				{
					out_edges_info[i].setValid(false);
					restrictedEdgesCount++;
				}
			}
		}

		// build the array only if necessary
		if (restrictedEdgesCount > 0)
		{
			// restrictedEdgesCount equals the number of invalid entries, so the array is filled
			// exactly.
			computed_rests = new long[restrictedEdgesCount];
			int count = 0;

			for (int i = 0; i < out_edges_info.length; i++)
			{
				if (out_edges_info[i].getValid() == false)
				{
					computed_rests[count++] = out_edges_info[i].getEdgeID();
				}
			}
		}

		return computed_rests;
	}

	// log message to notify user of error condition
	private static void logErrorMessage()
	{
		logMessage("ERROR: **** Exception thrown processing turn restrictions: See stack trace in the trace files.\n");
	}

	// log message to inform the user of some information regarding the process
	private static void logInfoMessage(String info)
	{
		logMessage("INFO: " + info + "\n");
	}

	// log the message into the file
	private static void logMessage(String logMessage)
	{
		try
		{
			// Each entry is preceded by a timestamp line.
			logFile.write((new Date()).toString() + "\n");
			logFile.write(logMessage);
			logFile.flush();
		}catch(Exception excptn){ excptn.printStackTrace(); }
	}
}
