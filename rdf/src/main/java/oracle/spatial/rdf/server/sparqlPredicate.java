/*
 * Collects, for one predicate id, the subject and object identifiers it links in each group of the
 * pattern. setRDFTypeForSubject and collectVariableTypes use these pairs to set classes on the
 * identifiers. setVPDConstraint keeps only the constraints whose resourceId is predicateId, and
 * getConstraintNode turns their instructions, once per pair of a group, into a chain of
 * ASTTriplesBlock nodes of three atoms each.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A predicate found in sparql parsing, with the subject and object identifiers it joins in each
 * graph pattern group, its domain and range classes and the policy constraints that apply to it.
 */
class sparqlPredicate
{
    String predicateId;
    String domainType;
    String rangeType;
    /** Per group, the subject and object identifiers in pairs. */
    ArrayList<ArrayList<sparqlIdent>> pairs = new ArrayList<ArrayList<sparqlIdent>>();
    /** Constraints on this predicate, by name. */
    Hashtable<String, sparqlVPDConstraint> constraints =
        new Hashtable<String, sparqlVPDConstraint>();

    sparqlPredicate(String predicateId)
    {
        this.predicateId = predicateId;
    }

    void addSubjectObjects(sparqlIdent s, sparqlIdent o, int group)
    {
        // Empty lists are added up to the group index, so adding to group 2 first creates the
        // lists for groups 0, 1 and 2.
        while (pairs.size() <= group)
            pairs.add(new ArrayList<sparqlIdent>());
        // The subject sits at an even index and its object at the next one; every reader steps by
        // 2 over this layout.
        pairs.get(group).add(s);
        pairs.get(group).add(o);
    }

    /**
     * For rdf:type: each subject is an element of its object's class; the classes are added to
     * classIds.
     */
    void setRDFTypeForSubject(ArrayList classIds)
    {
        for (int g = 0; g < pairs.size(); g++)
            for (int i = 0; i < pairs.get(g).size(); i += 2)
            {
                // For the pair (x, C) in group g, x gets class C in g, and C is added to classIds
                // only if it is absent.
                String cls = pairs.get(g).get(i + 1).getIdentifier();
                pairs.get(g).get(i).setClass(g, cls);
                if (!classIds.contains(cls))
                    classIds.add(cls);
            }
    }

    void setDomainType(String domain) { domainType = domain; }
    void setRangeType(String range) { rangeType = range; }
    String getDomainType() { return domainType; }
    String getRangeType() { return rangeType; }

    /** Subjects are elements of the domain, objects of the range. */
    void collectVariableTypes()
    {
        for (int g = 0; g < pairs.size(); g++)
            for (int i = 0; i < pairs.get(g).size(); i += 2)
            {
                if (domainType != null)
                    pairs.get(g).get(i).setClass(g, domainType);
                if (rangeType != null)
                    pairs.get(g).get(i + 1).setClass(g, rangeType);
            }
    }

    void setVPDConstraint(sparqlVPDConstraint vpdConstraint)
    {
        // A constraint for another resource is ignored, and of two constraints with the same name
        // the first one stays.
        if (vpdConstraint.resourceId.equals(predicateId)
            && !constraints.containsKey(vpdConstraint.constraintName))
            constraints.put(vpdConstraint.constraintName, vpdConstraint);
    }

    /**
     * The chain of triple blocks that the constraints add for each subject and object pair of the
     * group: in an instruction :1 is the subject, :2 the object and any other :n a fresh variable.
     */
    SimpleNode getConstraintNode(int group)
    {
        // Null when the group has no pairs or no constraint is stored.
        if (group >= pairs.size() || constraints.isEmpty())
            return null;
        SimpleNode first = null;
        SimpleNode last = null;
        for (int i = 0; i < pairs.get(group).size(); i += 2)
            for (sparqlVPDConstraint c : constraints.values())
            {
                // Fresh names are shared within one constraint for one pair, so :3 used twice
                // names one variable, while each pair gets new names.
                Hashtable<String, String> varSubst = new Hashtable<String, String>();
                // Instructions start after the kind, id and free-variable count, four strings
                // each; with 11 strings k takes the values 3 and 7, and an incomplete trailing
                // group is skipped.
                for (int k = 3; k + 3 < c.instrSet.length; k += 4)
                {
                    int mask;
                    try
                    {
                        mask = Integer.parseInt(c.instrSet[k]);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new RDFRuntimeException("Invalid instruction [" + k + "]");
                    }
                    ASTTriplesBlock block =
                        new ASTTriplesBlock(sparqlParseTreeConstants.JJTTRIPLESBLOCK);
                    for (int pos = 1; pos <= 3; pos++)
                    {
                        ASTTripleAtom atom = getTripleAtom(mask, pos, c.instrSet[k + pos],
                                                           pairs.get(group).get(i),
                                                           pairs.get(group).get(i + 1), varSubst);
                        atom.jjtSetParent(block);
                        block.jjtAddChild(atom, pos - 1);
                    }
                    if (first == null)
                        first = block;
                    else
                    {
                        // Each later block hangs below the previous one as child 3, after its
                        // atoms, so all pairs and constraints form one path from first.
                        block.jjtSetParent(last);
                        last.jjtAddChild(block, 3);
                    }
                    last = block;
                }
            }
        return first;
    }

    /** As sparqlIdent builds them: variable bits 0x100/0x40/0x10, function bits 0x200/0x80/0x20. */
    private ASTTripleAtom getTripleAtom(int mask, int position, String value, sparqlIdent s,
                                        sparqlIdent o, Hashtable<String, String> ht)
    {
        ASTTripleAtom atom = new ASTTripleAtom(sparqlParseTreeConstants.JJTTRIPLEATOM);
        atom.flags = 1;
        // Each position owns its own bits of the mask: shift is 4 for the subject, 2 for the
        // predicate and 0 for the object.
        int shift = 2 * (3 - position);
        if ((mask & (sparqlSemAnalyzer.INSTR_CODE_OBJVAR << shift)) > 0)
        {
            // :1 and :2 stand for the pair's subject and object; a URI or literal identifier gives
            // type 1, a function type 7, otherwise type 0 stays.
            sparqlIdent ident = value.equals(":1") ? s : value.equals(":2") ? o : null;
            atom.type = 0;
            if (ident != null)
            {
                if (ident.hasFlags(sparqlIdent.IDENT_TYPE_URI)
                    || ident.hasFlags(sparqlIdent.IDENT_TYPE_LIT))
                    atom.type = 1;
                else if (ident.hasFlags(sparqlIdent.IDENT_TYPE_FNC))
                    atom.type = 7;
                atom.name = ident.getIdentifier();
            }
            else
            {
                // Any other name maps to RDF$VPDPSDO_ plus the next value of the shared counter,
                // and flags goes from 1 to 3.
                if (!ht.containsKey(value))
                    ht.put(value, "RDF$VPDPSDO_" + sparqlIdent.glbVarIdx++);
                atom.name = ht.get(value);
                atom.flags += 2;
            }
        }
        else if ((mask & (sparqlSemAnalyzer.INSTR_CODE_OBJFNC << shift)) > 0)
        {
            atom.type = 7;
            atom.name = value;
        }
        else
        {
            atom.type = 1;
            atom.name = value;
        }
        return atom;
    }

    void append2StringBuffer(StringBuffer buf, String indent)
    {
        for (int g = 0; g < pairs.size(); g++)
            for (int i = 0; i < pairs.get(g).size(); i += 2)
                buf.append(indent + "<pair group=\"" + g + "\" subject=\""
                           + pairs.get(g).get(i).getIdentifier() + "\" object=\""
                           + pairs.get(g).get(i + 1).getIdentifier() + "\"/>\n");
        for (Iterator<String> i = constraints.keySet().iterator(); i.hasNext(); )
            buf.append(indent + "<constraint name=\"" + i.next() + "\"/>\n");
    }
}
