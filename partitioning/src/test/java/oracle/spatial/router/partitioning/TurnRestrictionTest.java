/*
 * Runs BUILD_TURN_RESTRICTIONS with right- or left-side driving and reads back the restricted out
 * edges stored on edge 809 as an SQL array. Each test loads its own schema, so runs don't share
 * rows. A log path whose directory doesn't exist makes the call fail.
 */
package oracle.spatial.router.partitioning;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Turn restrictions at the sample's divided crossing (node 9, entered eastwards by edge 809;
 * out edges 903 right, 908 back, 910 ahead, 915 left).
 */
public class TurnRestrictionTest {
    /**
     * A fresh directory per test, removed by JUnit afterwards.
     */
    @TempDir
    Path dir;

    @Test
    public void rightSideDrivingForbidsLeftTurnAndUTurn() throws Exception {
        Connection conn = Sample.load("turns");
        Sample.call(conn, "BUILD_TURN_RESTRICTIONS", dir.resolve("turns.log").toString(), "R");
        // Right-side driving forbids the U-turn 908 and the left turn 915, leaving 903 and 910
        // allowed.
        assertArrayEquals(new Object[] {908L, 915L}, restrictions(conn, 809));
        // Edge 1009 gets no restrictions, so its column stays NULL and the helper returns null.
        assertNull(restrictions(conn, 1009));
        conn.close();
    }

    @Test
    public void leftSideDrivingForbidsRightTurnAndUTurn() throws Exception {
        Connection conn = Sample.load("turnsleft");
        Sample.call(conn, "BUILD_TURN_RESTRICTIONS", dir.resolve("turns.log").toString(), "L");
        // Left-side driving forbids the right turn 903 and the U-turn 908.
        assertArrayEquals(new Object[] {903L, 908L}, restrictions(conn, 809));
        conn.close();
    }

    @Test
    public void aRunThatCannotOpenItsLogFileFailsTheCall() throws Exception {
        Connection conn = Sample.load("turnsfail");
        // The "missing" directory is never created, so the log file can't be opened.
        String log = dir.resolve("missing").resolve("turns.log").toString();
        SQLException e = assertThrows(SQLException.class, () -> Sample.call(conn, "BUILD_TURN_RESTRICTIONS", log, "R"));
        assertEquals("Oracle Router turn restriction generation failed!", e.getCause().getMessage());
        conn.close();
    }

    /**
     * Returns null for an SQL NULL array. Otherwise each element is converted through Number so it
     * compares equal to a Long whatever numeric class the driver returns.
     */
    private static Object[] restrictions(Connection conn, long edge) throws Exception {
        PreparedStatement ps = conn.prepareStatement("SELECT turn_restrictions FROM edge_part WHERE edge_id = ?");
        ps.setLong(1, edge);
        ResultSet rs = ps.executeQuery();
        rs.next();
        Array array = rs.getArray(1);
        Object[] ids = null;
        if (array != null) {
            Object[] numbers = (Object[])array.getArray();
            ids = new Object[numbers.length];
            for (int i = 0; i < ids.length; i++)
                ids[i] = ((Number)numbers[i]).longValue();
        }
        ps.close();
        return ids;
    }
}
