/*
 * Records one parsed SPARQL identifier: its kind and triple-position flags, the classes it is
 * known to belong to at each graph pattern index, and the VPD constraints matched to those
 * classes. setClass must run before setVPDConstraint, because a constraint is stored only under
 * indexes whose class list already holds its resourceId. getConstraintNode turns the constraints
 * stored at one index into a chain of TriplesBlock nodes, and getTripleAtom builds each subject,
 * predicate and object atom. Fresh variable names come from a counter that all instances share.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class represents the identifier objects found in sparql parsing.
 * Some identifiers are *not* variables (e.g., URIs and Literals).  The
 * ident is a simple classification.
 */

class sparqlIdent
{
    /**
     * Static and never reset here, so each fresh variable name made by getTripleAtom is distinct
     * from those made earlier by any instance; because it starts at 1, the first name ends in _1.
     */
    static int glbVarIdx = 1;
    
    String    ident;
    /**
     * Indexed by graph pattern position; an entry is null where no class was set at that index,
     * otherwise a list of distinct class names in the order added.
     */
    ArrayList<ArrayList<String>> identClss;
    /**
     * Parallel to identClss by position; each non-null entry maps a constraint name to its
     * constraint, so a name is stored at most once per position.
     */
    ArrayList<Hashtable<String, sparqlVPDConstraint>> constrApplied;
    int identFlags;

    /**
     * The low four bits give the identifier kind and the next three the triple positions it
     * appears in; hasFlags needs every bit of its mask to be set.
     */
    final static int IDENT_TYPE_VAR = 0x01;
    final static int IDENT_TYPE_URI = 0x02;
    final static int IDENT_TYPE_LIT = 0x04;
    final static int IDENT_TYPE_FNC = 0x08;

    final static int IDENT_IN_SUB_POS = 0x10;
    final static int IDENT_IN_PRED_POS = 0x20;
    final static int IDENT_IN_OBJ_POS = 0x40;


    sparqlIdent(String ident, int flags)
    {
        this.ident = ident;
        this.identFlags = flags;

        identClss = new ArrayList<ArrayList<String>>();
        constrApplied = new ArrayList<Hashtable<String, sparqlVPDConstraint>>();
    }


    /**
     * Return the ident.
     */

    String getIdentifier() { return ident; }



    /**
     * Set a class to which the ident is known to be an element of.
     */


    void setClass(int position, String className) 
    {
        ArrayList<String> pClasses = null;

        if (identClss.size() > position) {

            pClasses = identClss.get(position);
        }
        else {

            // Pads with nulls so that set(position, ...) below has a slot; for example, size 1 and
            // position 3 add 1 + 3 - 1 = 3 nulls, giving size 4.
            for (int i = 1 + position - identClss.size(); i > 0; i--) {

                identClss.add(null);
            }
        }

        // this is the first class added for this position

        if (pClasses == null) {
            pClasses = new ArrayList<String>();
            pClasses.add(className);
            identClss.set(position, pClasses);
        }
        else {
            // this gets additional classes

            if (!pClasses.contains(className)) {
                pClasses.add(className);
            }
        }
    }
    
	
    /**
     * Set a VPD Constraint with this identifier
     */

    void setVPDConstraint(sparqlVPDConstraint vpdConstraint) 
    {
        // validity test
        
        if (vpdConstraint.constraintType.equals("P")
            && (hasFlags(sparqlIdent.IDENT_IN_PRED_POS))) 
            {
                // drop this constraint, as it is not applicable
                return;
            }

        // Adds the constraint at every position whose class list contains its resourceId, and at
        // no other position; a P-type constraint on an identifier seen in predicate position has
        // already been dropped above.
        for (int i = 0; i < identClss.size(); i++) 
            {
                if (identClss.get(i) != null) 
                    {
                        if (identClss.get(i).contains(vpdConstraint.resourceId)) 
                            {
                                Hashtable<String, sparqlVPDConstraint> eConstr = null;

                                if (constrApplied.size() > i) 
                                    {
                                        eConstr = constrApplied.get(i);
                                    }
                                else 
                                    {
                                        // Same null padding as in setClass, growing constrApplied
                                        // to i + 1 entries so that set(i, ...) is valid.
                                        for (int j = 1 + i - constrApplied.size();
                                             j > 0; j--) 
                                            {
                                                constrApplied.add(null);
                                            }
                                    }

                                if (eConstr == null) 
                                    {
                                        eConstr = new Hashtable<String, sparqlVPDConstraint>();
                                        eConstr.put(vpdConstraint.constraintName, vpdConstraint);
                                        constrApplied.set(i, eConstr);
                                    }
                                else if (!eConstr.containsKey(vpdConstraint.constraintName)) 
                                    {
                                        // Reached only when the name is not yet stored, so an
                                        // earlier constraint with the same name is kept and the
                                        // new one is ignored.
                                        eConstr.put(vpdConstraint.constraintName, vpdConstraint);
                                    }
                            }
                    }
            }
    }
	
    /**
     * Build a triple atom for the given position (1 = subject, 2 = predicate,
     * 3 = object) according to the instruction mask.  Atom types used:
     * 0 = variable, 1 = URI, 7 = expression.
     */
    private ASTTripleAtom getTripleAtom(int mask, int position,
                                        String value, Hashtable<String,String> ht) 
    {
        ASTTripleAtom rAtom = new ASTTripleAtom
            (sparqlParseTreeConstants.JJTTRIPLEATOM);

        // Starts at 1; the two placeholder-variable branches add 2, giving 3, while the ":1"
        // branch and the constant branches leave it at 1.
        rAtom.flags = 1;

        // The mask's VAR bit for this position makes the value a variable placeholder; otherwise
        // its FNC bit makes an expression atom; with neither bit the value becomes a URI atom as
        // given.
        if (((position == 1) && ((mask & sparqlSemAnalyzer.INSTR_CODE_SUBVAR) > 0)) ||
            ((position == 2) && ((mask & sparqlSemAnalyzer.INSTR_CODE_PRDVAR) > 0)) ||
            ((position == 3) && ((mask & sparqlSemAnalyzer.INSTR_CODE_OBJVAR) > 0))) 
            {
                if (value.equals(":1")) // denotes this ident
                    {
                        // Type comes from this identifier's kind flags, checked in this order: URI
                        // and literal both give 1, function gives 7, and anything else gives
                        // variable 0.
                        if (hasFlags(sparqlIdent.IDENT_TYPE_URI)) {
                            rAtom.type = 1;
                        }
                        else if (hasFlags(sparqlIdent.IDENT_TYPE_LIT)) {
                            rAtom.type = 1;
                        }
                        else if (hasFlags(sparqlIdent.IDENT_TYPE_FNC)) {
                            rAtom.type = 7;
                        }
                        else {
                            rAtom.type = 0;
                        }
                        rAtom.name = this.ident;
                    }
                else if (ht.containsKey(value)) // variable and already used
                    {
                        // Reuses the name picked the first time this placeholder appeared in the
                        // same varSubst, so repeated placeholders within one constraint join on
                        // one variable.
                        rAtom.type = 0;
                        rAtom.name = ht.get(value);
                        rAtom.flags += 2;
                    }
                else 
                    {
                        // fresh variable
                        rAtom.type = 0;
                        // For example, with glbVarIdx at 5 the name ends in _5 and the counter
                        // moves to 6; the placeholder is then recorded so its later uses get this
                        // same name.
                        rAtom.name = "RDF$VPDPSDO_" + glbVarIdx;
                        glbVarIdx++;
                        ht.put(value, rAtom.name);
                        rAtom.flags += 2;
                    }
            }
        else if (((position == 1) && ((mask & sparqlSemAnalyzer.INSTR_CODE_SUBFNC) > 0)) ||
                 ((position == 2) && ((mask & sparqlSemAnalyzer.INSTR_CODE_PRDFNC) > 0)) ||
                 ((position == 3) && ((mask & sparqlSemAnalyzer.INSTR_CODE_OBJFNC) > 0))) 
            {
                rAtom.type = 7;
                rAtom.name = value;
            }
        else 
            {
                rAtom.type = 1;
                rAtom.name = value;
            }

        return rAtom;
    }


    /**
     * Build the chain of triple blocks for the constraints applied to this
     * identifier at the given graph pattern position.
     */

    SimpleNode getConstraintNode(int position)
    {
        // retNode is the head of the chain and child is its current last block; every constraint's
        // blocks hang below the previous ones.
        ASTTriplesBlock retNode = null;
        SimpleNode child = null;
        SimpleNode parent = null;

        // bounds check: no constraints for this position
        
        if (constrApplied.size() <= position) {
            return null;
        }
        
        // TBD: check class id in the constraint.
        // For now, just iterate over the available constraints
        
        Hashtable<String, sparqlVPDConstraint> eConstr =
            constrApplied.get(position);
        
        if (eConstr == null || eConstr.size() == 0) {
            return null;
        }
        
        // Hashtable iteration order is not insertion order, so the order of constraint blocks in
        // the chain is not fixed by the order they were added.
        Iterator<sparqlVPDConstraint> itr = eConstr.values().iterator();
        
        while (itr.hasNext()) {

            // Created per constraint, so placeholders are shared among the triples of one
            // constraint but never across constraints.
            Hashtable<String,String> varSubst = new Hashtable<String,String>();

            sparqlVPDConstraint tConstr = itr.next();
            // Instructions are read from index 3 in groups of four: a numeric mask, then subject,
            // predicate and object values; a length of 11, for example, gives triples at 3..6 and
            // 7..10.
            int k = 3;
            
            // For the second and later constraints, a new block is appended as the last child of
            // the previous constraint's final block; the first constraint's block becomes retNode.
            if (child != null) {
                parent = child;
                child = new ASTTriplesBlock(sparqlParseTreeConstants.JJTTRIPLESBLOCK);
                child.jjtSetParent(parent);
                parent.jjtAddChild(child, parent.jjtGetNumChildren());
            }
            else {
                retNode = new ASTTriplesBlock(sparqlParseTreeConstants.JJTTRIPLESBLOCK);
                child = retNode;
            }
        
            // Entries past index 3 must come in complete groups of four, since k + 1 to k + 3 are
            // read without a bound check.
            while (k < tConstr.instrSet.length) 
                {
                    int parsedInt = 0;

                    try 
                        {
                            // A non-numeric mask entry aborts the build with a runtime exception
                            // that names index k.
                            parsedInt = Integer.parseInt(tConstr.instrSet[k]);
                        }
                    catch (NumberFormatException nfe) 
                        {
                            throw new RDFRuntimeException("Invalid instruction ["+ k + "] [" + parsedInt + "]");
                        }

                    // Checked only when assertions are enabled: every mask must carry the TRIPLEP
                    // bit.
                    assert (parsedInt & sparqlSemAnalyzer.INSTR_CODE_TRIPLEP) > 0 : new RDFRuntimeException("Invalid instruction [" + k + "] [" + parsedInt + "]");
                  
                    ASTTripleAtom t1 =
                        this.getTripleAtom(parsedInt, 1, tConstr.instrSet[k + 1], varSubst);
                    t1.jjtSetParent(child);
                    child.jjtAddChild(t1, 0);
                    ASTTripleAtom t2 =
                        this.getTripleAtom(parsedInt, 2, tConstr.instrSet[k + 2], varSubst);
                    t2.jjtSetParent(child);
                    child.jjtAddChild(t2, 1);
                    ASTTripleAtom t3 =
                        this.getTripleAtom(parsedInt, 3, tConstr.instrSet[k + 3], varSubst);
                    t3.jjtSetParent(child);
                    child.jjtAddChild(t3, 2);
                    
                    k = k + 4; 
                
                    if (k >= tConstr.instrSet.length) 
                        {
                            break; // all done
                        }
                    
                    // chain the next triple block
                    parent = child;
                    // Each block holds one triple as children 0 to 2, and the block for the next
                    // triple of the same constraint is added after them at index 3.
                    child = new ASTTriplesBlock(sparqlParseTreeConstants.JJTTRIPLESBLOCK);
                    child.jjtSetParent(parent);
                    parent.jjtAddChild(child, 3);
                }
        }

        return retNode;
    }



    boolean hasFlags(int mask) {
        return (identFlags & mask) == mask;
    }

    void setFlag(int mask) {
        identFlags = identFlags | mask;
    }

    void clearFlag(int mask) {
        identFlags = identFlags & ~mask;
    }

    /**
     * Summarize this identifier in XML format, for printing.
     *
     * @param sb The StringBuffer to which this information should be appended
     * @param indent Left - padding to apply to output.
     */

    void append2StringBuffer(StringBuffer sb, String indent)
    {
        // Prints URI only when the URI flag is set; any other kind, literals and functions
        // included, prints as VAR.
        sb.append(indent + "<identifier val=\"" + ident +
                  "\" type=\"" + ((hasFlags(sparqlIdent.IDENT_TYPE_URI)) ?
                                  "URI" : "VAR") + "\"> \n");

        // Writes one graphpattern element per non-null position, listing its classes in the order
        // they were added.
        for (int i = 0; i < identClss.size(); i++) {

            if (identClss.get(i) != null) 
                {
                    sb.append(indent + "  <graphpattern" +
                              " index=\"" + i + "\"> \n");

                    Iterator<String> it = (identClss.get(i)).iterator();

                    while (it.hasNext())   {
                        sb.append(indent + "    <class refid=\"" + it.next() + "\"/> \n");
                    }
                    sb.append(indent + "  </graphpattern> \n");
                }
        }
        sb.append(indent + "</identifier> \n");
    }
}
