package oracle.spatial.rdf.server;

import java.sql.SQLException;

/**
 * A security-policy constraint as stored: the class or predicate it applies to, its kind (C class,
 * P predicate), its name and its instruction list [kind, id, nFreeVars, (mask, s, p, o)*].
 */
class sparqlVPDConstraint
{
    String resourceId;
    String constraintType;
    String constraintName;
    String[] instrSet;

    sparqlVPDConstraint(String resourceId, String constrType, String constraintName,
                        java.sql.Array instrSet) throws SQLException
    {
        this.resourceId = resourceId;
        this.constraintType = constrType;
        this.constraintName = constraintName;
        Object[] values = (Object[]) instrSet.getArray();
        this.instrSet = new String[values.length];
        for (int i = 0; i < values.length; i++)
            this.instrSet[i] = values[i] == null ? null : values[i].toString();
    }
}
