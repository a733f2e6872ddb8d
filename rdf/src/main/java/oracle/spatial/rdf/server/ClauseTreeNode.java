/*
 * Represents one node of a SPARQL clause tree and turns its basic graph pattern into the text of
 * one SQL query over triple tables. populateClauseTreeNode must run first. It stores the pattern,
 * records where each variable and constant term sits in varset and rdfTermSet, and collects the
 * variables this node binds beyond its parent's bindings. bgpToSQL then assembles the SELECT, FROM
 * and WHERE parts. The n-th triple's table is aliased Tn, and every column and join condition
 * follows from which triples a name appears in as subject, predicate or object. In the optimized
 * path the SELECT builder fills variablesToBeJoined, which the FROM and WHERE builders read, and
 * an optional HINT0 LEADING list parsed into hint0leadPosMap decides which of several matching
 * tables supplies a variable's column.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Contains a node in the semantic query clause tree
 */
public class ClauseTreeNode {

    /**
     * Printed by toString and compared by equals; equals calls label.equals on this node, so it
     * must be set before equals is used.
     */
    public String label;
    /**
     * Compared by equals in the same way as label, so it must be non-null on the node equals is
     * called on.
     */
    public String type;
    public String edgeRowSrc;
    /**
     * Pattern whose triple blocks become the tables T0, T1, ... in list order; set by
     * populateClauseTreeNode or setBGP and read by every SQL builder.
     */
    public BasicGraphPattern bgp;
    public int children_left;
    /**
     * Created empty by both constructors; copyAll may replace it with another node's list object,
     * after which both nodes share that one list.
     */
    public List<ClauseTreeNode> children;
    /**
     * Null for a root node; getParentVariables dereferences it without a check.
     */
    protected ClauseTreeNode parent;
    public Map<String, String> edgeTable;
    // Maps each SPARQL variable  used in this clause that follows
    // this tree node  to its position    *relative to the join*
    // i.e., is the variable bound by the triple in the subject, 
    // object or predicate position, etc. If the clause uses this
    // variable in multiple positions, then varset stores the position
    // of the first use , e.g., the first subject position the var
    // occurs in
    public Map<String, String> varset;
    // Maps an RDF term (subject, object, predicate) used in bgp
    // to its position  *relative to the join*
    // i.e., is the term used in the subject, 
    // object or predicate position, etc. If the clause uses this
    // RDF term in multiple positions, then rdfTermSet stores the position
    // of the first use 
    public Map<String, String> rdfTermSet;
    public Map<String, String> varTable;

    // keep track of what this clause *adds* to the bindings from the parent
    private Set<String> newBindings;
    /**
     * Reset by each bgpToSQL call and filled only by constructOptimizedSelect; needsJoin reads it,
     * so it stays null until bgpToSQL has run once.
     */
    private HashSet<String> variablesToBeJoined;
    // Position to column  name mapping
    public final String subjectCol = "START_NODE_ID";
    public final String predicateCol = "P_VALUE_ID";
    /**
     * CANON_END_NODE_ID is used for every object binding and join, while END_NODE_ID is used only
     * for the value-table join when resolveCanonical is set.
     */
    public final String canonObjCol = "CANON_END_NODE_ID";
    public final String exactObjCol = "END_NODE_ID";
    /**
     * Kept in insertion order and split by the BIT_IS_LOCAL flag: local filters are appended to
     * this node's WHERE, the rest are returned by getNonLocalFilters.
     */
    private List<Filter> filters;
    /**
     * Filled by addFilterJoinVar; bgpToSQL passes this set to constructOptimizedSelect, which
     * hands membership to GenerateQuery.selectNeeded as its localSelect flag.
     */
    private Set<String> filterJoinVars;
    /**
     * Maps each uppercase table alias (T0, T1, ...) or resolved projection name from the HINT0
     * LEADING list to its 1-based order in that list; an empty map makes every extractFirst method
     * return the first matching block.
     */
    private Map<String, Integer> hint0leadPosMap;
    boolean m_bLog = false;
    /**
     * -1 for nodes made with the no-argument constructor; compared by equals.
     */
    private int id;

    /**
     * Prints the node and then its subtree depth first, adding one space of indent per level, so a
     * grandchild of a root printed with "" gets two spaces.
     */
    public static void printClauseTree(String indent, ClauseTreeNode node) {
        System.out.println(node.debugToString(indent));
        List<ClauseTreeNode> children = node.children;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                printClauseTree(indent + " ", children.get(i));
            }
        }
    }

    /**
     * Simple tracing routine...
     *
     * @param msg
     */
    private static void log(String msg) {
        System.out.print("\n");
        System.out.print(msg);
    }

    /**
     * Joins string onto list with delim, unless list equals trueFlag ignoring case, in which case
     * no delimiter is added; every caller passes an empty trueFlag, so appendToList("", "a", ", ",
     * "") gives "a" and appendToList("a", "b", ", ", "") gives "a, b".
     */
    private static String appendToList(String list, String string, String delim, String trueFlag) {
        String l = "";
        if (list.equalsIgnoreCase(trueFlag)) {
            l = list + string;
        } else {
            l = list + delim + string;
        }
        return l;
    }

    /**
     * Leaves bgp, rdfTermSet and parent null, so populateClauseTreeNode must run before any SQL
     * builder, all of which read bgp and rdfTermSet.
     */
    public ClauseTreeNode() {
        label = null;
        children_left = 0;
        children = new ArrayList<ClauseTreeNode>();
        hint0leadPosMap = new HashMap();
        filters = new ArrayList<Filter>();
        filterJoinVars = new HashSet();
        newBindings = new HashSet<String>();
        varset = new HashMap<String, String>();
        this.id = -1;
    }

    /**
     * Same initial state as the no-argument constructor, plus the row source and an id that equals
     * compares.
     */
    public ClauseTreeNode(String edgeRowSrc, int id) {
        this.edgeRowSrc = edgeRowSrc;
        label = null;
        children_left = 0;
        children = new ArrayList<ClauseTreeNode>();
        hint0leadPosMap = new HashMap();
        filters = new ArrayList<Filter>();
        filterJoinVars = new HashSet();
        newBindings = new HashSet<String>();
        varset = new HashMap<String, String>();
        this.id = id;
    }

    public int getNumChildren() {
        int numChildren = 0;
        if (children != null) {
            numChildren = children.size();
        }
        return numChildren;
    }

    /**
     * Throws IndexOutOfBoundsException for i outside 0 to size-1; returns null only when children
     * has been set to null.
     */
    public ClauseTreeNode getChild(int i) {
        ClauseTreeNode child = null;
        if (children != null) {
            child = children.get(i);
        }
        return child;
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * Builds a new list on each call; getNonLocalFilters uses the exact negation of this > 0 test,
     * so every filter lands in exactly one of the two lists.
     */
    public List<Filter> getLocalFilters() {
        List<Filter> out = new ArrayList();
        Iterator<Filter> iter = filters.iterator();
        while (iter.hasNext()) {
            Filter f = iter.next();
            if ((f.getSpecialCaseFlags() & Filter.BIT_IS_LOCAL) > 0) {
                out.add(f);
            }
        }
        return out;
    }

    public List<Filter> getNonLocalFilters() {
        List<Filter> out = new ArrayList();
        Iterator<Filter> iter = filters.iterator();
        while (iter.hasNext()) {
            Filter f = iter.next();
            if ((f.getSpecialCaseFlags() & Filter.BIT_IS_LOCAL) <= 0) {
                out.add(f);
            }
        }
        return out;
    }

    public void addFilterJoinVar(String var) {
        filterJoinVars.add(var);
    }

    public Set<String> getFilterJoinVars() {
        return filterJoinVars;
    }

    /**
     * Passes each filter the variables this node adds to its parent's bindings, so it must run
     * after populateClauseTreeNode has filled newBindings; filters added afterwards are not
     * updated.
     */
    public void setSpecialCaseFilters() {
        for (Filter f : filters) {
            f.setIsLocal(newBindings);
            f.setUsesBound();
        }
    }

    /**
     * Replaces varset and rdfTermSet with fresh maps built from bgp, then adds to newBindings each
     * variable not already in bindings. newBindings is never cleared, so repeated calls
     * accumulate; for example, a pattern using variables s and o with bindings containing s adds
     * only o.
     */
    public void populateClauseTreeNode(BasicGraphPattern bgp, Set<String> bindings) {
        this.bgp = bgp;
        varset = new HashMap<String, String>();
        extractVariables();
        rdfTermSet = new HashMap<String, String>();
        extractRDFTerms();
        updateNewBindings(bindings);
    }

    /**
     * Store variables used in BGP structure for quick access of used
     * vars.
     */
    private void extractVariables() {
        int pos = 0;
        for (TriplesBlock tb : bgp.TBList) {
            int z = 0;
            for (String e : tb.elements) {
                // Elements are looked up under the key "text,index", where index is 0, 1 or 2
                // within the block; those of type "0" are variables, and because of the
                // containsKey test only the first occurrence's position is kept.
                if (bgp.BGPelements.get(e + "," + z).type.equalsIgnoreCase("0")) {
                    if (!varset.containsKey(e)) {
                        varset.put(e, bgp.BGPelements.get(e + "," + z).position);
                    }
                }
                z++;
            }
            pos++;
        }
    }

    /**
     * Store RDF terms used in BGP structure for quick access of used
     * terms
     */
    private void extractRDFTerms() {
        Iterator<String> iter = bgp.BGPelements.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // The term is the text before the first comma of the key. Since put overwrites, a term
            // used at several positions keeps the position of whichever of its keys the HashMap
            // iterates last, not necessarily its first use.
            if (!bgp.BGPelements.get(key).type.equalsIgnoreCase("0")) {
                rdfTermSet.put(key.split(",")[0], bgp.BGPelements.get(key).position);
            }
        }
    }

    private void updateNewBindings(Set<String> curBinds) {
        for (String v : varset.keySet()) {
            if (!curBinds.contains(v)) {
                newBindings.add(v);
            }
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setParent(ClauseTreeNode parent) {
        this.parent = parent;
    }

    public ClauseTreeNode getParent() {
        return parent;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        String pLabel = "null";
        if (parent != null) {
            pLabel = parent.label;
        }
        int nChild = 0;
        if (children != null) {
            nChild = children.size();
        }
        return "Label [" + label + "], Type [" + type + "], Parent [" + pLabel + "], Num Children [" + nChild + "]";
    }

    /**
     * Lists the node summary, new bindings, variables, filter join variables and filters on
     * separate lines, each prefixed with indent.
     */
    public String debugToString(String indent) {
        String ret = indent + this.toString() + "\n";
        ret += indent + "New Bindings:\n" + indent;
        Iterator<String> iter = newBindings.iterator();
        while (iter.hasNext()) {
            ret += " " + iter.next();
        }
        ret += "\n";
        ret += indent + "Vars:\n" + indent;
        iter = varset.keySet().iterator();
        while (iter.hasNext()) {
            ret += " " + iter.next();
        }
        ret += "\n";
        ret += indent + "Filter Join Vars:\n" + indent;
        iter = filterJoinVars.iterator();
        while (iter.hasNext()) {
            ret += " " + iter.next();
        }
        ret += "\n";
        ret += indent + "Filters:\n" + indent;
        for (Filter f : filters) {
            ret += f.toString() + "\n";
        }
        return ret;
    }

    /**
     * Assigns references, so bgp, children, edgeTable, varset and rdfTermSet become shared with
     * ct; parent, id, filters, newBindings, filterJoinVars and hint0leadPosMap keep this node's
     * own values.
     */
    public void copyAll(ClauseTreeNode ct) {
        this.label = ct.label;
        this.type = ct.type;
        this.bgp = ct.bgp;
        this.children = ct.children;
        this.children_left = ct.children_left;
        this.edgeTable = ct.edgeTable;
        this.varset = ct.varset;
        this.rdfTermSet = ct.rdfTermSet;
    }

    @Override
    public boolean equals(Object o) {
        boolean eq = false;
        if (o instanceof ClauseTreeNode) {
            ClauseTreeNode ct = (ClauseTreeNode) o;
            // The children lists compare element by element through this same equals, so two nodes
            // are equal only when their whole subtrees match; label, type and bgp of this node
            // must be non-null.
            if (this.id == ct.getId()
                    && this.label.equals(ct.label)
                    && this.type.equals(ct.type)
                    && this.bgp.equals(ct.bgp)
                    && this.children.equals(ct.children)) {
                eq = true;
            }
        }
        return eq;
    }

    /**
     * Rebuilds the map of leading positions from the LEADING list of the
     * HINT0 option of the engine.
     */
    public void popHint0leadPosMap(SQLGenContext sc, TranslateEngine engine) {
        // The map is cleared first, so a null engine or a malformed hint leaves it empty and edge
        // choice falls back to block order.
        hint0leadPosMap = new HashMap();
        if (engine == null) {
            return;
        }
        String options = engine.getOptions();
        // Uppercasing makes HINT0, LEADING and the T aliases match in any case, and variable names
        // are later looked up in uppercase.
        options = options.toUpperCase();
        String hint0 = "";
        int pos = options.toUpperCase().indexOf("HINT0");
        if (pos < 0) {
            return;
        }
        // Only the shape HINT0 = { ... } is accepted, with optional spaces around the equals sign;
        // any other text after HINT0 returns with an empty map.
        hint0 = options.substring(pos + "HINT0".length(), options.length());
        hint0 = hint0.trim();
        if (hint0.equals("")) {
            return;
        }
        if (hint0.charAt(0) != '=') {
            return;
        }
        hint0 = hint0.substring(1, hint0.length());
        hint0 = hint0.trim();
        if (hint0.equals("")) {
            return;
        }
        if (hint0.charAt(0) != '{') {
            return;
        }
        pos = hint0.indexOf("}");
        if (pos < 0) {
            return;
        }
        // Only the text up to the first closing brace is kept, and the added "{ " prefix means a
        // LEADING keyword, if present, is always found at an index above zero.
        hint0 = "{ " + hint0.substring(1, pos) + " }";
        String leading = "";
        pos = 0;
        pos = hint0.indexOf("LEADING");
        if (pos > 0) {
            // The list is the text between the first "(" and the first ")" after LEADING; for
            // HINT0={ LEADING(T2 ?X T0) } it is "T2 ?X T0".
            int pos1 = hint0.indexOf(")", pos);
            pos = hint0.indexOf("(", pos);
            if (pos < pos1) {
                leading = hint0.substring(pos + 1, pos1);
                leading = leading.trim();
            }
        }
        int idx = 0;
        if (leading.length() > 0) {
            StringTokenizer st = new StringTokenizer(leading);
            String var = "";
            String tblAlias = "";
            String rdfCtx = "";
            // A T-prefixed token takes the next position; a ?name or $name token takes one only
            // when its name resolves through sc.varMap, and is stored under the resolved
            // projection name. Other tokens use no position, so LEADING(T2 ?X T0) with X resolving
            // gives T2=1, X's projection=2, T0=3.
            while (st.hasMoreTokens()) {
                String tk = st.nextToken();
                tk = tk.trim();
                if (tk.startsWith("T")) {
                    idx = idx + 1;
                    hint0leadPosMap.put(tk, idx);
                } else if (tk.startsWith("?") || tk.startsWith("$")) {
                    var = tk.substring(1);
                    var = sc.varMap.getProjectionByName(var.toUpperCase());
                    if (var != null) {
                        idx = idx + 1;
                        hint0leadPosMap.put(var, idx);
                    }
                } // End if (tk.startsWith("?") || tk.startsWith("$") 
            } // end while 
        }
    } // end method  

    /**
     * Get the table aliases of all tables that var is used as an object in.
     *
     * @param var Variable to look for.
     */
    public List<String> extractIncomingEdges(String var) {
        // Alias Tn uses the index n of the block in bgp.TBList, the same numbering constructFrom
        // gives the tables; the comparison ignores case and null objects are skipped.
        List<String> res = new ArrayList<String>();
        int pos = 0;
        for (TriplesBlock tb : bgp.TBList) {
            if ((tb.elements[2] != null)) {
                if (tb.elements[2].equalsIgnoreCase(var)) {
                    res.add("T" + pos);
                }
            }
            pos++;
        }
        return res;
    }

    /**
     * Get the alias 1st table used in the join where var appears an in
     * incoming edge (as an object)
     *
     * @param var
     */
    public String extractFirstIncomingEdge(String var) {
        // Throws IndexOutOfBoundsException when var is never an object. With hints, the listed
        // alias with the lowest LEADING position wins and unlisted aliases are ignored; with no
        // hints or none listed, the first block wins. Example: var as object of T0 and T2 with
        // LEADING(T2 T0) gives T2.
        List<String> incedges = extractIncomingEdges(var);
        int firstEdge = -1;
        String ret = incedges.get(0);
        if (!hint0leadPosMap.isEmpty()) {
            Iterator<String> it = incedges.iterator();
            while (it.hasNext()) {
                String e = it.next();
                Integer pos = hint0leadPosMap.get(e.toUpperCase());
                if (pos != null) {
                    if (firstEdge < 0) {
                        firstEdge = pos;
                        ret = e;
                    } else if (pos < firstEdge) {
                        firstEdge = pos;
                        ret = e;
                    } // End else if (pos < firstEdge) 
                } // End if (pos != null) 
            } // end while (it.hasNext()) 
        } // End if (!hint0leadPosMap.isEmpty())  
        return ret;
    } // End method 

    /**
     * Same scan as extractIncomingEdges, but over the subject element at index 0.
     */
    public List<String> extractOutgoingEdges(String var) {
        List<String> res = new ArrayList<String>();
        int pos = 0;
        for (TriplesBlock tb : bgp.TBList) {
            if ((tb.elements[0] != null)) {
                if (tb.elements[0].equalsIgnoreCase(var)) {
                    res.add("T" + pos);
                }
            }
            pos++;
        }
        return res;
    }

    public String extractFirstOutgoingEdge(String var) {
        // Same hint-ordered choice as extractFirstIncomingEdge, over the subject tables; throws
        // IndexOutOfBoundsException when var is never a subject.
        List<String> incedges = extractOutgoingEdges(var);
        int firstEdge = -1;
        String ret = incedges.get(0);
        if (!hint0leadPosMap.isEmpty()) {
            Iterator<String> it = incedges.iterator();
            while (it.hasNext()) {
                String e = it.next();
                Integer pos = hint0leadPosMap.get(e.toUpperCase());
                if (pos != null) {
                    if (firstEdge < 0) {
                        firstEdge = pos;
                        ret = e;
                    } else if (pos < firstEdge) {
                        firstEdge = pos;
                        ret = e;
                    } // End else if (pos < firstEdge) 
                } // End if (pos != null) 
            } // end while (it.hasNext()) 
        } // End if (!hint0leadPosMap.isEmpty())  
        return ret;
    } // End method 

    /**
     * Get the table alias of first table that var is used as in the
     * predicate..
     *
     * @param var Variable to look for.
     */
    public String extractFirstTableAlias(String var) {
        // Same hint-ordered choice over the predicate tables; aliases.get(0) throws when var never
        // appears as a predicate.
        List<String> aliases = extractAllTableAliases(var);
        int firstPos = -1;
        String ret = aliases.get(0);
        if (!hint0leadPosMap.isEmpty()) {
            Iterator<String> iter = aliases.iterator();
            while (iter.hasNext()) {
                String al = iter.next();
                Integer pos = hint0leadPosMap.get(al.toUpperCase());
                if (pos != null) {
                    if (firstPos < 0) {
                        firstPos = pos;
                        ret = al;
                    } else if (pos < firstPos) {
                        firstPos = pos;
                        ret = al;
                    }
                } // end if (pos != null) 
            } // end while 
        } // End if (!hint0leadPosMap.isEmpty()) 
        return ret;
    } // End method 

    /**
     * Get the table aliases of all tables that var is used as the
     * predicate in.
     *
     * @param var Variable to look for.
     */
    public List<String> extractAllTableAliases(String var) {
        List<String> aliases = new ArrayList<String>();
        int pos = 0;
        for (TriplesBlock tb : bgp.TBList) {
            if ((tb.elements[1] != null)) {
                if (tb.elements[1].equalsIgnoreCase(var)) {
                    aliases.add("T" + pos);
                }
            }
            pos++;
        }
        return aliases;
    }

    /**
     * Builds one SELECT/FROM/WHERE statement for this node after populateClauseTreeNode has run.
     * The optimized path is taken only when opt is set and joinVars is non-empty; it joins value
     * tables so join variables' names and types come out as columns. Local filters are translated
     * with varAliasMap and functionTypeMap and ANDed onto the WHERE on either path; non-local
     * filters are not used here.
     */
    public String bgpToSQL(boolean opt,
            List<String> joinVars,
            SQLGenContext sc,
            boolean indep,
            int[] offsets,
            String baseTableName,
            boolean useAltTable,
            boolean resolveCanonical,
            String actualTableName,
            TranslateEngine engine,
            boolean resolveHints,
            Map<String, String> varAliasMap,
            Map<String, String> functionTypeMap,
            boolean genSemJoin,
            int curLevel) {
        String from = null;
        String select = null;
        String where = null;
        String res = null;
        // Reset per call, because constructOptimizedSelect adds to it and needsJoin reads it
        // within the same call.
        variablesToBeJoined = new HashSet<String>();
        Map<String, String> vmap = new HashMap<String, String>();
        if (opt && !joinVars.isEmpty()) {
            // SELECT comes first because it decides which variables need a value-table join, and
            // the FROM and WHERE built next depend on that.
            select = constructOptimizedSelect(varset, joinVars, sc, indep, offsets, getFilterJoinVars(), genSemJoin, curLevel);
            if (resolveHints) {
                // Only when resolveHints is set is the LEADING order reloaded; otherwise the map
                // from an earlier call, or the empty one from the constructor, stays in force.
                this.popHint0leadPosMap(sc, engine);
            }
            from = constructOptimizedFrom(joinVars, indep, baseTableName, sc, useAltTable, actualTableName);
            where = constructOptimizedWhere(joinVars, indep, sc, resolveCanonical);
            List<Filter> locals = getLocalFilters();
            // constructWhere never returns an empty string, so each local filter is appended with
            // AND.
            for (Filter f : locals) {
                where = appendToList(where, f.toSQL(varAliasMap, functionTypeMap), " AND\n", "");
            }
            res = "SELECT " + select + "\nFROM " + from + "\nWHERE " + where;
        } else {
            // The plain path joins no value tables and selects only ID columns from the triple
            // tables.
            from = constructFrom(indep, baseTableName, sc, useAltTable, actualTableName);
            select = constructSelect(varset, joinVars, indep, sc, genSemJoin, curLevel);
            where = constructWhere(joinVars, indep, sc);
            List<Filter> locals = getLocalFilters();
            for (Filter f : locals) {
                where = appendToList(where, f.toSQL(varAliasMap, functionTypeMap), " AND\n", "");
            }
            res = "SELECT " + select + "\nFROM " + from + "\nWHERE " + where;
        }
        return res;
    }

    /**
     * Lists one MDSYS.RDF_VALUE$ table per join variable that constructOptimizedSelect marked,
     * ahead of the triple tables. Its alias is V plus the uniqueId of the variable's element at
     * its recorded position; for example, a Subject variable whose element has uniqueId 3 adds
     * MDSYS.RDF_VALUE$ V3.
     */
    private String constructOptimizedFrom(List<String> joinVars,
            boolean indep,
            String baseTableName,
            SQLGenContext sc,
            boolean useAltTable,
            String actualTableName) {
        String from = new String("");
        String pos = "";
        for (String var : joinVars) {
            if (needsJoin(var)) {
                pos = varset.get(var);

                // Any recorded position other than Subject or Predicate is treated as the object,
                // index 2.
                if (pos.equalsIgnoreCase("Subject")) {
                    pos = "0";
                } else if (pos.equalsIgnoreCase("Predicate")) {
                    pos = "1";
                } else {
                    pos = "2";
                }
                String varalias = "V" + bgp.BGPelements.get(var + "," + pos).uniqueId;
                from = appendToList(from, "MDSYS.RDF_VALUE$ " + varalias, ", ", "");
            }
        }
        from = appendToList(from, constructFrom(indep, baseTableName, sc, useAltTable, actualTableName), ", ", "");
        return from;
    }

    /**
     * Walks sc.varMap.indexedNames, so column order follows that list rather than joinVars. For
     * each join variable, GenerateQuery.selectNeeded decides column by column against offsets; j_i
     * and bitOffset_i are one-element arrays so the callee can update them between calls. A joined
     * variable makes eight such calls, and an unjoined one advances the bit offset by eight, so
     * call order and count must be kept. Variables outside joinVars get plain ID columns via
     * constructSelect.
     */
    private String constructOptimizedSelect(Map<String, String> vars,
            List<String> joinVars,
            SQLGenContext sc,
            boolean indep,
            int[] offsets,
            Set<String> localVars,
            boolean genSemJoin,
            int curLevel) {
        String select = new String("");
        boolean needsSelect = true;
        int[] j_i = new int[1];
        j_i[0] = 0;
        int[] bitOffset_i = new int[1];
        bitOffset_i[0] = 0;
        String pos = "";
        int iCol = 0;
        int iLoc = 0;
        for (String var : sc.varMap.indexedNames) {
            if (joinVars.contains(var)) {
                // Reset for each join variable and set again whenever any value column is chosen;
                // the ID column alone does not set it.
                needsSelect = false;
                boolean localSelect = localVars.contains(var);
                boolean semJoin = true;
                pos = vars.get(var);
                if (pos.equalsIgnoreCase("Subject")) {
                    pos = "0";
                } else if (pos.equalsIgnoreCase("Predicate")) {
                    pos = "1";
                } else {
                    pos = "2";
                }
                String varalias = "V" + bgp.BGPelements.get(var + "," + pos).uniqueId;
                // SQL CASE mapping the value table's VALUE_TYPE to a term kind: NULL stays NULL,
                // UR becomes URI, BN becomes BLN, anything else LIT.
                String valType = " (CASE WHEN " + varalias + ".VALUE_TYPE IS NULL THEN " + "NULL"
                        + " WHEN " + varalias + ".VALUE_TYPE = '" + "UR" + "' THEN '" + "URI" + "'\n"
                        + " WHEN " + varalias + ".VALUE_TYPE = '" + "BN" + "' THEN '" + "BLN" + "'\n"
                        + " ELSE '" + "LIT" + "'\n"
                        + "END) ";
                if (GenerateQuery.selectNeeded(semJoin, localSelect, false, offsets, j_i, bitOffset_i)) {
                    select = appendToList(select, varalias + ".VALUE_NAME AS " + var, ", ", "");
                    needsSelect = true;
                }
                // The ID column is always selected; the check result is not used
                GenerateQuery.selectNeeded(semJoin, localSelect, false, offsets, j_i, bitOffset_i);
                select = appendToList(select, optimizedPartSelect(var), ", ", "");
                if (GenerateQuery.selectNeeded(semJoin, localSelect, false, offsets, j_i, bitOffset_i)) {
                    select = appendToList(select, varalias + ".VNAME_PREFIX AS " + var + "$_PREFIX", ", ", "");
                    needsSelect = true;
                }
                if (GenerateQuery.selectNeeded(semJoin, localSelect, false, offsets, j_i, bitOffset_i)) {
                    select = appendToList(select, varalias + ".VNAME_SUFFIX AS " + var + "$_SUFFIX", ", ", "");
                    needsSelect = true;
                }
                if (GenerateQuery.selectNeeded(semJoin, localSelect, false, offsets, j_i, bitOffset_i)) {
                    select = appendToList(select, valType + " AS " + var + "$RDFVTYP", ", ", "");
                    needsSelect = true;
                }
                // semJoin is always true here, so this block always runs; the result of its first
                // selectNeeded call, made with localSelect forced false, is discarded.
                if (semJoin || localSelect) {
                    GenerateQuery.selectNeeded(semJoin, false, true, offsets, j_i, bitOffset_i);
                    if (GenerateQuery.selectNeeded(semJoin, localSelect, true, offsets, j_i, bitOffset_i)) {
                        select = appendToList(select, varalias + ".LITERAL_TYPE AS " + var + "$RDFLTYP", ", ", "");
                        needsSelect = true;
                    }
                    if (GenerateQuery.selectNeeded(semJoin, localSelect, true, offsets, j_i, bitOffset_i)) {
                        select = appendToList(select, varalias + ".LANGUAGE_TYPE AS " + var + "$RDFLANG", ", ", "");
                        needsSelect = true;
                    }
                }
                // When only the ID column was added, the variable gets neither a value-table join
                // nor a projection entry; otherwise it is registered in sc.varMap as projected
                // from varalias.
                if (needsSelect) {
                    select = select + "\n";
                    variablesToBeJoined.add(var);
                    sc.varMap.addProjection(var, varalias);
                }
            } else {
                // The value is not projected.
                bitOffset_i[0] = bitOffset_i[0] + 8;
                // Moves j_i to the first offsets entry not below the new bit offset.
                j_i[0] = incrementJ(j_i[0], bitOffset_i[0], offsets);
            }

        }
        // Construct the select for the variables that are not joined
        Map<String, String> remainingVariables = new HashMap<String, String>();
        // A copy is used rather than vars itself, because constructSelect may put a Dummy entry
        // into the map it receives.
        for (String k : vars.keySet()) {
            if (!joinVars.contains(k)) {
                remainingVariables.put(k, vars.get(k));
            }
        }
        // joinVars is non-empty on this path, so constructSelect never answers NULL here; an empty
        // answer appends nothing.
        String remainingSelect = constructSelect(remainingVariables, joinVars, indep, sc, genSemJoin, curLevel);
        if (!remainingSelect.equalsIgnoreCase("")) {
            select = appendToList(select, remainingSelect, ", ", "");
        }
        return select;
    }

    /**
     * Returns the first index at or after j_i whose entry is not below bitOffset_i, or
     * offsets.length if there is none. Example: with offsets {0, 8, 24} and j_i 0, a bitOffset_i
     * of 8 gives 1 and a bitOffset_i of 16 gives 2.
     */
    private int incrementJ(int j_i, int bitOffset_i, int[] offsets) {
        int off = j_i;
        while ((off < offsets.length) && (offsets[off] < bitOffset_i)) {
            off++;
        }
        return off;
    }

    /**
     * Returns the variable's $RDFVID column from the hint-chosen triple table: START_NODE_ID for a
     * subject, CANON_END_NODE_ID for an object, P_VALUE_ID for a predicate; any other recorded
     * position yields an empty string.
     */
    private String optimizedPartSelect(String var) {
        String part = new String("");
        if (varset.get(var).equalsIgnoreCase("Subject")) {
            String startNodeId = extractFirstOutgoingEdge(var);
            part = appendToList(part, startNodeId + "." + subjectCol + " AS " + var + "$RDFVID", ", ", "");
        }
        if (varset.get(var).equalsIgnoreCase("Object")) {
            String endNodeId = extractFirstIncomingEdge(var);
            part = appendToList(part, endNodeId + "." + canonObjCol + "  AS " + var + "$RDFVID", ", ", "");
        }
        if (varset.get(var).equalsIgnoreCase("Predicate")) {
            String valTabAlias = extractFirstTableAlias(var);
            part = appendToList(part, valTabAlias + "." + predicateCol + " AS " + var + "$RDFVID", ", ", "");
        }
        return part;
    }

    /**
     * Equates each joined value table's VALUE_ID with the triple column that binds the variable,
     * then appends the plain join conditions. For example, a subject variable with uniqueId 3
     * first used in T1 gives V3.VALUE_ID = T1.START_NODE_ID.
     */
    private String constructOptimizedWhere(List<String> vars, boolean indep, SQLGenContext sc, boolean resolveCanonical) {
        String where = new String("");
        for (String var : vars) {
            if (needsJoin(var)) {
                if (varset.get(var).equalsIgnoreCase("Subject")) {
                    String edgealias = this.extractFirstOutgoingEdge(var);
                    where = appendToList(where,
                            "V" + bgp.BGPelements.get(var + ",0").uniqueId
                            + ".VALUE_ID = " + edgealias + "." + subjectCol,
                            " AND\n",
                            "");
                }
                if (varset.get(var).equalsIgnoreCase("Object")) {
                    String edgealias = this.extractFirstIncomingEdge(var);

                    // resolveCanonical joins the value table on END_NODE_ID instead of
                    // CANON_END_NODE_ID.
                    if (resolveCanonical) {
                        where = appendToList(where,
                                "V" + bgp.BGPelements.get(var + ",2").uniqueId
                                + ".VALUE_ID = " + edgealias + "." + exactObjCol,
                                " AND\n",
                                "");
                    } else {
                        where = appendToList(where,
                                "V" + bgp.BGPelements.get(var + ",2").uniqueId
                                + ".VALUE_ID = " + edgealias + "." + canonObjCol,
                                " AND\n",
                                "");
                    }

                }
                if (varset.get(var).equalsIgnoreCase("Predicate")) {
                    String valTabAlias = extractFirstTableAlias(var);
                    where = appendToList(where,
                            "V" + bgp.BGPelements.get(var + ",1").uniqueId
                            + ".VALUE_ID = " + valTabAlias + "." + predicateCol,
                            " AND\n",
                            "");
                }
            }
        }
        String basicWhere = constructWhere(vars, indep, sc);
        // constructWhere returns at least (1=1), so this test always passes.
        if (!basicWhere.equalsIgnoreCase("")) {
            where = appendToList(where, basicWhere, " AND\n", "");
        }
        return where;
    }

    /**
     *
     * @param var
     * @return True if the variable's value table has to be joined
     */
    private boolean needsJoin(String var) {
        // Only meaningful during bgpToSQL's optimized path, after constructOptimizedSelect has
        // filled the set.
        if (variablesToBeJoined.contains(var)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lists one table per triple block, aliased T0, T1, ... in block order: baseTableName when
     * non-null, else actualTableName when useAltTable is set, else BASIC_TRIPLES. For example, two
     * blocks with neither override give "BASIC_TRIPLES T0, BASIC_TRIPLES T1". The block count is
     * also stored in sc.nTriples.
     */
    public String constructFrom(boolean indep,
            String baseTableName,
            SQLGenContext sc,
            boolean useAltTable,
            String actualTableName) {
        String from = new String("");
        // An independent pattern with no constant terms gets a one-row dummy table, which
        // constructSelect and constructWhere then reference as rDummy.
        if (indep && rdfTermSet.isEmpty()) {
            from = appendToList(from, " (SELECT 100 AS Dummy FROM DUAL) rDummy", ",\n", "");
        }
        /**
         * Append table list to the from
         *
         */
        int pos = 0;
        for (TriplesBlock tb : bgp.TBList) {
            if (baseTableName != null) {
                from = appendToList(from, baseTableName + " T" + pos++, ", ", "");
            } else {
                if (useAltTable) {
                    from = appendToList(from, actualTableName + " T" + pos++, ", ", "");
                } else {
                    from = appendToList(from, "BASIC_TRIPLES T" + pos++, ", ", "");
                }
            }
        }
        /**
         * Capture the number of triples in the BGP.
         *
         */
        sc.nTriples = pos;
        return from;
    }

    /**
     * Adds one $RDFVID column per variable in vars, taken from the first or hint-chosen table that
     * binds it, plus optional dummy, context and level columns. When indep is set, a Dummy entry
     * is put into vars; the plain path of bgpToSQL passes this node's varset, so the entry stays
     * there.
     */
    public String constructSelect(Map<String, String> vars, List<String> joinVars, boolean indep, SQLGenContext sc, boolean genSemJoin, int curLevel) {
        String select = "";
        if (indep && !rdfTermSet.isEmpty()) {
            // Use whatever rdfTerm is present to generate the select
            String curRDFTerm = rdfTermSet.keySet().iterator().next();
            if (rdfTermSet.get(curRDFTerm).equalsIgnoreCase("Subject")) {
                select = appendToList(select, extractFirstOutgoingEdge(curRDFTerm) + "." + subjectCol + " AS " + "Dummy" + "$RDFVID", ",\n", "");
                vars.put("Dummy", "Subject");
            } else if (rdfTermSet.get(curRDFTerm).equalsIgnoreCase("Predicate")) {
                select = appendToList(select, extractFirstTableAlias(curRDFTerm) + "." + predicateCol + " AS " + "Dummy" + "$RDFVID", ",\n", "");
                vars.put("Dummy", "Predicate");
            } else {
                select = appendToList(select, extractFirstIncomingEdge(curRDFTerm) + "." + canonObjCol + " AS " + "Dummy" + "$RDFVID", ",\n", "");
                vars.put("Dummy", "Object");
            }
        } else if (indep && rdfTermSet.isEmpty()) {
            select = appendToList(select, "rDummy.Dummy AS " + "Dummy" + "$RDFVID", ",\n", "");
            vars.put("Dummy", "Subject");
        }
        // Dummy is skipped because its column was added above; any position other than Subject or
        // Predicate is read as an object.
        for (String curvar : vars.keySet()) {
            if (!curvar.equalsIgnoreCase("Dummy")) {
                if (vars.get(curvar).equalsIgnoreCase("Subject")) {
                    String rhs = extractFirstOutgoingEdge(curvar);
                    select = appendToList(select, rhs + "." + subjectCol + " AS " + curvar + "$RDFVID", ",\n", "");
                } else if (vars.get(curvar).equalsIgnoreCase("Predicate")) {
                    String rhs = extractFirstTableAlias(curvar);
                    select = appendToList(select, rhs + "." + predicateCol + " AS " + curvar + "$RDFVID", ",\n", "");
                } else {
                    String rhs = extractFirstIncomingEdge(curvar);
                    select = appendToList(select, rhs + "." + canonObjCol + " AS " + curvar + "$RDFVID", ",\n", "");
                }
            }
        }
        /**
         * Now decide what context information to output.
         */
        if ((sc.contextFlags & 1) > 0) {
            // Bit 1 of sc.contextFlags selects T0's context, which constructWhere forces every
            // other table to share.
            select = appendToList(select, " T0.CTXT2 as T0_CTXT2 ", ",\n", "");
        } else if ((sc.contextFlags & 2) > 0) {
            // Bit 2, used only without bit 1, selects the first non-null context, for example
            // COALESCE(T0.CTXT2, T1.CTXT2, T2.CTXT2) for three tables.
            StringBuffer buffer = new StringBuffer();
            if (bgp.TBList.size() > 1) {
                buffer.append(" COALESCE(T0.CTXT2");
                for (int i = 1; i < bgp.TBList.size(); i++) {
                    buffer.append(", T" + i + ".CTXT2");
                }
                buffer.append(") ");
            } else {
                buffer.append(" T0.CTXT2 ");
            }
            select = appendToList(select, buffer.toString() + " as T0_CTXT2 ", ",\n", "");
        }

        /**
         * Semantic Join level
         */
        if (genSemJoin) {
            // Emits the level as a quoted string literal: curLevel 2 gives '2' as RDF$L.
            select = appendToList(select, "'" + curLevel + "'" + " as " + "RDF$L" + " ", ",\n", "");
        }
        // Keeps the SELECT list from being empty when there is nothing to project.
        if (select.equalsIgnoreCase("") && (joinVars.isEmpty())) {
            select = "NULL";
        }
        return select;
    }

    /**
     * Builds the conditions for this pattern alone: constants fixed to their columns, shared
     * variables equated across tables, and context columns aligned. An empty result becomes (1=1),
     * so callers can always append with AND.
     */
    public String constructWhere(List<String> joinVars, boolean indep, SQLGenContext sc) {
        String where = new String("");
        // Pairs with the dummy table that constructFrom adds in the same case.
        if (indep && rdfTermSet.isEmpty()) {
            where = appendToList(where, "rDummy.Dummy = 100", " AND\n", "");
        }
        int pos = 0;

        for (TriplesBlock tb : bgp.TBList) {
            int z = 0;
            for (String e : tb.elements) {
                // Index z is 0 for subject, 1 for predicate and 2 for object; only non-variable
                // elements, whose type is not "0", are fixed, and e is placed into the SQL text as
                // it is.
                if (!tb.type[z].equalsIgnoreCase("0")) {
                    if (z == 1) {
                        // A null constant becomes an IN over a subquery limited by rownum < 1,
                        // which returns no rows, so the whole pattern matches nothing.
                        if (e != null) {
                            where = appendToList(where, "T" + pos + "." + predicateCol + " = " + e, " AND\n", "");
                        } else {
                            where = appendToList(where, "T" + pos + "." + predicateCol + " IN (SELECT NULL FROM "
                                    + "mdsys.rdf_namespace$"
                                    + " where rownum < 1)", " AND\n", "");
                        }
                    }
                    if (z == 2) {
                        if (e != null) {
                            where = appendToList(where, "T" + pos + "." + canonObjCol
                                    + " = " + e, " AND\n", "");
                        } else {
                            where = appendToList(where, "T" + pos + "." + canonObjCol + " IN (SELECT NULL FROM "
                                    + "mdsys.rdf_namespace$"
                                    + " where rownum < 1)", " AND\n", "");

                        }
                    }
                    if (z == 0) {
                        if (e != null) {
                            where = appendToList(where, "T" + pos + "." + subjectCol + " = " + e, " AND\n", "");
                        } else {
                            where = appendToList(where, "T" + pos + "." + subjectCol + " IN (SELECT NULL FROM "
                                    + "mdsys.rdf_namespace$"
                                    + " where rownum < 1)", " AND\n", "");
                        }
                    }
                }
                z++;
            }
            pos++;
        }
        Iterator<String> iter = varset.keySet().iterator();
        String key = "";
        while (iter.hasNext()) {
            key = iter.next();
            // For an object shared by several triples, each other table's CANON_END_NODE_ID is
            // equated to the chosen table's; for example, an object in T0 and T2 gives
            // T0.CANON_END_NODE_ID = T2.CANON_END_NODE_ID.
            if (bgp.BGPelements.containsKey(key + ",2") && bgp.BGPelements.get(key + ",2").position.equalsIgnoreCase("Object") && bgp.BGPelements.get(key + ",2").in_degree > 1) {
                List<String> tabAliases = extractIncomingEdges(key);
                String pTable = extractFirstIncomingEdge(key);
                Iterator<String> tabIter = tabAliases.iterator();
                while (tabIter.hasNext()) {
                    String alias = tabIter.next();
                    if (!alias.equals(pTable)) {
                        where = appendToList(where, pTable + "." + canonObjCol + " = " + alias + "." + canonObjCol, " AND\n", "");
                    }
                }
            } // End if object in-degree > 1        
            // The same for a subject shared by several triples, on START_NODE_ID.
            if (bgp.BGPelements.containsKey(key + ",0") && bgp.BGPelements.get(key + ",0").position.equalsIgnoreCase("Subject") && bgp.BGPelements.get(key + ",0").out_degree > 1) {
                List<String> tabAliases = extractOutgoingEdges(key);
                String pTable = this.extractFirstOutgoingEdge(key);
                Iterator<String> tabIter = tabAliases.iterator();
                while (tabIter.hasNext()) {
                    String alias = tabIter.next();
                    if (!alias.equals(pTable)) {
                        where = appendToList(where, pTable + "." + subjectCol + " = " + alias + "." + subjectCol, " AND\n", "");
                    }
                }
            } // End if subject  out-degree > 1        
            // A variable used both as an object and as a subject links the two chosen tables, for
            // example T0.CANON_END_NODE_ID = T1.START_NODE_ID for a chain of two triples.
            if ((bgp.BGPelements.containsKey(key + ",2") && bgp.BGPelements.containsKey(key + ",0")) && (bgp.BGPelements.get(key + ",2").in_degree > 0 && bgp.BGPelements.get(key + ",0").out_degree > 0)) {
                String pTableIncoming = extractFirstIncomingEdge(key);
                String pTableOutgoing = this.extractFirstOutgoingEdge(key);
                // Link equal
                where = appendToList(where, pTableIncoming + "." + canonObjCol + " = " + pTableOutgoing + "." + subjectCol, " AND\n", "");
            } // End if used both as object and as subject
        } // End while itertator     
        // Second pass over the same variables, for predicate positions.
        iter = varset.keySet().iterator();
        key = "";
        while (iter.hasNext()) {
            key = iter.next();
            // A variable used as the predicate of several triples equates their P_VALUE_ID columns
            // to the chosen table's.
            if (bgp.BGPelements.containsKey(key + ",1") && bgp.BGPelements.get(key + ",1").position.equalsIgnoreCase("Predicate") && bgp.BGPelements.get(key + ",1").occurences > 1) {
                List<String> pTabAliases = extractAllTableAliases(key);
                String varTableAlias = extractFirstTableAlias(key);
                Iterator<String> tabIter = pTabAliases.iterator();
                while (tabIter.hasNext()) {
                    String alias = tabIter.next();
                    if (!alias.equalsIgnoreCase(varTableAlias)) {
                        where = appendToList(where, varTableAlias + "." + predicateCol + " = " + alias + "." + predicateCol, " AND\n", "");
                    }
                }
            } // End if table is used more than once      
            // A predicate variable also used as a subject ties the chosen P_VALUE_ID to the chosen
            // START_NODE_ID; the next test does the same with CANON_END_NODE_ID for an object.
            if (bgp.BGPelements.containsKey(key + ",1") && bgp.BGPelements.containsKey(key + ",0")) {
                String endNode = extractFirstOutgoingEdge(key);
                String valTable = extractFirstTableAlias(key);
                where = appendToList(where, valTable + "." + predicateCol + " = " + endNode + "." + subjectCol, " AND\n", "");
            } // If Predicate occurs as edge
            if (bgp.BGPelements.containsKey(key + ",1") && bgp.BGPelements.containsKey(key + ",2")) {
                String endNode = extractFirstIncomingEdge(key);
                String valTable = extractFirstTableAlias(key);

                where = appendToList(where, valTable + "." + predicateCol + " = " + endNode + "." + canonObjCol, " AND\n", "");

            } // If Predicate occurs as edge
        }
        // With bit 1, every table's CTXT2 must equal T0's, so n tables add n-1 conditions.
        if ((sc.contextFlags & 1) > 0) {
            for (int i = 1; i < bgp.TBList.size(); i++) {
                where = appendToList(where, "T0.CTXT2 = " + "T" + i + ".CTXT2 ", " AND\n", "");
            }
        } else if ((sc.contextFlags & 2) > 0) {
            if (bgp.TBList.size() > 1) {
                // With bit 2 and more than one table, each table from T1 on must match the first
                // non-null context across all tables, or 'RDFCTX$NULLCTX' when all are null, and
                // NVL lets a table whose CTXT2 is null pass. For two tables this gives
                // COALESCE(T0.CTXT2,T1.CTXT2,'RDFCTX$NULLCTX') = NVL(T1.CTXT2, that same
                // COALESCE).
                StringBuffer buffer = new StringBuffer(" COALESCE(");
                for (int i = 0; i < bgp.TBList.size(); i++) {
                    buffer.append("T" + i + ".CTXT2,");
                }
                buffer.append("'RDFCTX$NULLCTX'" + ")");

                for (int i = 1; i < bgp.TBList.size(); i++) {
                    where = appendToList(where, buffer.toString() + " = NVL(" + "T" + i + ".CTXT2" + ", " + buffer.toString() + ") ", " AND\n", "");
                }
            }
        }

        // end else if UNCLOG
        if (where.equalsIgnoreCase("")) {
            where = "(1=1)";
        }
        return where;
    }

    /**
     * Returns the parent's own map, not a copy, and throws NullPointerException on a root node.
     */
    public HashMap<String, String> getParentVariables() {
        return (HashMap<String, String>) parent.varset;
    }

    public Set<String> getNewBindings() {
        return newBindings;
    }

    /**
     * Applies the same set to each filter attached at the time of the call.
     */
    public void setFilterDepVars(Set<String> depVars) {
        for (Filter f : filters) {
            f.setDepVars(depVars);
        }
    }

    /**
     * Unlike populateClauseTreeNode, leaves varset and rdfTermSet as they were, so they describe
     * the previous pattern until repopulated.
     */
    public void setBGP(BasicGraphPattern bgp) {
        this.bgp = bgp;
    }

    public int getId() {
        return id;
    }
}
