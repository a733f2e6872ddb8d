/*
 * Turns XML network requests into calls on the LOD network API and builds XML response documents
 * from what those calls return. A request enters through getInformation or performAnalysis. The
 * overloads that take a dataSource element open a JDBC connection and close it afterwards; the
 * ones that take a connection leave it open. Each entry dispatches on the first matching child
 * element to a single handler, which reads its parameters with XMLAdapter and namespace-aware
 * XPath lookups and gets a NetworkIO and NetworkAnalyst from LODNetworkManager. The handler then
 * fills a fresh XMLDocument whose root declares the xsi, ndm and gml prefixes. Shared add* helpers
 * render links, nodes, paths, subpaths and GML geometry, and emit a field only when its request
 * flag reads "true".
 */
package oracle.spatial.network.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.MBR;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.lod.LogicalHeavyPath;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkIO;
import oracle.spatial.network.lod.OrderedLongSet;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.network.lod.SpatialLink;
import oracle.spatial.network.lod.SpatialNode;
import oracle.spatial.network.lod.SpatialPath;
import oracle.spatial.network.lod.SpatialSubPath;
import oracle.spatial.util.Logger;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;
import oracle.xml.util.XMLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Processes XML network analysis and network information requests and
 * builds the corresponding XML response documents.
 */
public class XMLNetworkManager {
    /**
     * XML Schema instance namespace. It is read back through getAttributeNS to detect xsi:nil on a
     * subPathRequestParameter, and it is declared as "xsi" on every response root so the "xsi:nil"
     * attributes set on empty results are bound when serialized.
     */
    private final static String XSI_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Every request child is matched against this URI with local-name() and namespace-uri() tests,
     * so a request may use any prefix for it. Responses always bind it to "ndm", which is why
     * element names below are built as plain "ndm:..." strings.
     */
    private final static String NDM_NAMESPACE_URI = "http://xmlns.oracle.com/spatial/network";

    /**
     * GML namespace, declared as "gml" on response roots so the "gml:Point", "gml:LineString" and
     * "gml:coordinates" elements written by addGeometry resolve.
     */
    private final static String GML_NAMESPACE_URI = "http://www.opengis.net/gml";

    final private static String TAB_VAL = "  ";

    final private static int NUM_SPACE = 2;
    /**
     * Link level used when a request gives no targetLinkLevel or searchLinkLevel. It is also the
     * fixed level for connected-component counting, reachable and reaching node searches, and
     * isReachable.
     */
    final private static int MIN_LINK_LEVEL =1;

    private static final Logger logger = Logger.getLogger(XMLNetworkManager.class
	    .getName());

    /**
     * The single shared instance, built once in the static initializer. The private constructor
     * prevents any other instance, and since every other field is static and final, the object
     * carries no per-request state between calls.
     */
    private static XMLNetworkManager instance;

    static {
	instance = new XMLNetworkManager();
    }

    private XMLNetworkManager() {
    }

    /**
     * Returns the instance created at class load; it is never null.
     */
    public static XMLNetworkManager getXMLNetworkManager() {
	return instance;
    }

    /**
     * Entry point for a combined request element. It finds the dataSource child, which holds
     * connection settings, and the networkInfoRequest child among req's direct children in the ndm
     * namespace, using req itself as the prefix resolver. An absent child is passed on as null to
     * the next overload.
     */
    public XMLElement getInformation(XMLElement req) throws Exception {
	XMLElement paramElem = (XMLElement) req
		.selectSingleNode(
			"*[local-name(.)='dataSource' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", req);
	XMLElement infoElem = (XMLElement) req
		.selectSingleNode(
			"*[local-name(.)='networkInfoRequest' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", req);

	return this.getInformation(paramElem, infoElem);
    }

    /**
     * Opens a new connection from the dataSource settings and closes it in finally, so the
     * connection is released whether the request succeeds or throws. The response tree is fully
     * built before the close runs.
     */
    public XMLElement getInformation(XMLElement paramElem, XMLElement req)
	    throws Exception {
	OracleConnection conn = getConnection(paramElem);
	try {
	    return this.getInformation(conn, req);
	} finally {
	    conn.close();
	}
    }

    /**
     * Reads networkName and globalNetworkName, then chooses the handler by the first child
     * present, in the order linkRequest, nodeRequest, networkMetaRequest, pathRequest; any later
     * request element in the same message is ignored. Unlike performAnalysis, a missing
     * globalNetworkName stays null here. When none match, it logs an error and returns null
     * instead of throwing. The caller owns and closes conn.
     */
    public XMLElement getInformation(OracleConnection conn, XMLElement req)
	    throws Exception {
	String networkName = XMLAdapter.getTextFromSimpleChildElement(req,
		"networkName", NDM_NAMESPACE_URI, req);
	String globalName = XMLAdapter.getTextFromSimpleChildElement(req,
		"globalNetworkName", NDM_NAMESPACE_URI, req);

	XMLElement request = null;
	if (null != (request = (XMLElement) req
		.selectSingleNode(
			"*[local-name(.)='linkRequest' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", req))) {
	    return this.getLinkInfo(conn, networkName, globalName, request, req);
	} else if (null != (request = (XMLElement) req
		.selectSingleNode(
			"*[local-name(.)='nodeRequest' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", req))) {
	    return this.getNodeInfo(conn, networkName, globalName, request, req);
	} else if (null != (request = (XMLElement) req
		.selectSingleNode(
			"*[local-name(.)='networkMetaRequest' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", req))) {
	    return this.getNetworkMetaInfo(conn, networkName, globalName,
		    request, req);
	} else if (null != (request = (XMLElement) req
		.selectSingleNode(
			"*[local-name(.)='pathRequest' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", req))) {
	    return this.getPathInfo(conn, networkName, globalName, request, req);
	} else {
	    logger.error("XMLNetworkManager", "getInformation", "Invalid request");
	    return null;
	}
    }

    /**
     * Builds a networkInfoResponse for one link. The linkID text is parsed as a long, so a
     * non-numeric or missing id throws NumberFormatException. Flags come from the
     * linkRequestParameter child. Either a spatial or a logical link is read, and the result is
     * placed under ndm:linkResponse. When no link is found, that element gets xsi:nil="true"
     * instead of content.
     */
    private XMLElement getLinkInfo(Connection conn, String networkName,
	    String globalName, XMLElement linkReq, NSResolver nsr)
	    throws XMLException, LODNetworkException, SQLException, IOException {
	String id = XMLAdapter.getTextFromSimpleChildElement(linkReq, "linkID",
		NDM_NAMESPACE_URI, nsr);
	long linkId = Long.parseLong(id);
	XMLElement paramElem = this.getLinkParamElement(linkReq, nsr);
	boolean geometry = false;
	String param = null;
	// A flag is on only when its text equals "true" ignoring case: "TRUE" enables it, while "1",
	// "yes" or an absent element leave it false.
	final String True = "true";
	if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		paramElem, "geometry", NDM_NAMESPACE_URI, nsr)))
		&& (0 == True.compareToIgnoreCase(param))) {
	    geometry = true;
	}
	boolean userData = false;
	if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		paramElem, "userData", NDM_NAMESPACE_URI, nsr)))
		&& (0 == True.compareToIgnoreCase(param))) {
	    userData = true;
	}
	// When user data is requested, a one-element array holding 0 is passed to the read call;
	// otherwise null is passed.
	int[] userDataIds = null;
	if (userData) {
	    userDataIds = new int[1];
	    userDataIds[0] = 0;
	}

	NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn,
		networkName, globalName, null);
	LogicalLink logicalLink = null;
	// The geometry flag decides the read, because only a SpatialLink lets addLinkElement emit
	// coordinates. A logical link with geometry requested still gets an ndm:geometry element,
	// marked nil.
	if (geometry) {
	    logicalLink = networkio.readSpatialLink(linkId, userDataIds);
	} else {
	    logicalLink = networkio.readLogicalLink(linkId, userDataIds);
	}
	XMLDocument doc = new XMLDocument();
	XMLElement root = this.addInfoResponseDocumentRoot(doc, doc);
	this.addNetworkNameElement(doc, root, networkName);
	Element infoElem = this.addResponseElement(doc, root,
		"ndm:linkResponse");
	if (null == logicalLink) {
	    infoElem.setAttribute("xsi:nil", "true");
	} else {
	    this.addLinkElement(doc, infoElem, logicalLink, paramElem, nsr);
	}
	return root;
    }

    /**
     * Builds a networkInfoResponse of statistics. The metadata is read first, then the
     * networkMetaRequestParameter child whose flags choose which counts and maximum ids appear.
     * Null metadata yields a nil networkStatisticsResponse.
     */
    private XMLElement getNetworkMetaInfo(Connection conn, String name,
	    String globalName, XMLElement metaElem, NSResolver nsr)
	    throws XMLException, LODNetworkException, SQLException, IOException {
	NetworkMetadata metadata = LODNetworkManager.getNetworkMetadata(conn,
		name, globalName);

	XMLElement paramElem = (XMLElement) metaElem
		.selectSingleNode(
			"*[local-name(.)='networkMetaRequestParameter' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", nsr);

	XMLDocument doc = new XMLDocument();
	XMLElement root = this.addInfoResponseDocumentRoot(doc, doc);
	this.addNetworkNameElement(doc, root, name);
	Element infoElem = this.addResponseElement(doc, root,
		"ndm:networkStatisticsResponse");
	if (null == metadata) {
	    infoElem.setAttribute("xsi:nil", "true");
	} else {
	    this.addStatisticsElement(doc, infoElem, metadata, paramElem, nsr);
	}

	return root;
    }

    /**
     * Builds a networkInfoResponse for one node, following the same steps as getLinkInfo: parse
     * nodeID as a long, read the flags from nodeRequestParameter, read a spatial node when
     * geometry is asked for, and mark nodeResponse nil when the node is missing.
     */
    private XMLElement getNodeInfo(Connection conn, String name,
	    String globalName, XMLElement nodeReq, NSResolver nsr)
	    throws XMLException, LODNetworkException, SQLException, IOException {
	String id = XMLAdapter.getTextFromSimpleChildElement(nodeReq, "nodeID",
		NDM_NAMESPACE_URI, nsr);
	long nodeId = Long.parseLong(id);
	XMLElement paramElem = this.getNodeParamElement(nodeReq, nsr);
	boolean geometry = false;
	String param = null;
	final String True = "true";
	if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		paramElem, "geometry", NDM_NAMESPACE_URI, nsr)))
		&& (0 == True.compareToIgnoreCase(param))) {
	    geometry = true;
	}
	boolean userData = false;
	if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		paramElem, "userData", NDM_NAMESPACE_URI, nsr)))
		&& (0 == True.compareToIgnoreCase(param))) {
	    userData = true;
	}
	int[] userDataIds = null;
	if (userData) {
	    userDataIds = new int[1];
	    userDataIds[0] = 0;
	}
	NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn, name,
		globalName, null);
	LogicalNode logicalNode = null;
	if (geometry) {
	    logicalNode = networkio.readSpatialNode(nodeId, userDataIds);
	} else {
	    logicalNode = networkio.readLogicalNode(nodeId, userDataIds);
	}
	XMLDocument doc = new XMLDocument();
	XMLElement root = this.addInfoResponseDocumentRoot(doc, doc);
	this.addNetworkNameElement(doc, root, name);
	Element infoElem = this.addResponseElement(doc, root,
		"ndm:nodeResponse");
	if (null == logicalNode) {
	    infoElem.setAttribute("xsi:nil", "true");
	} else {
	    this.addNodeElement(doc, infoElem, logicalNode, paramElem, nsr);
	}

	return root;
    }

    /**
     * Builds a networkInfoResponse for a stored path. The response is nil when the path is not
     * found or when pathRequestParameter is absent, because that element alone selects the output
     * fields. Link and node detail come from a heavy path that is loaded only when the parameter
     * asks for links or nodes.
     */
    private XMLElement getPathInfo(Connection conn, String name,
	    String globalName, XMLElement pathReq, NSResolver nsr)
	    throws XMLException, LODNetworkException, SQLException, IOException {
	long pathId = Long.parseLong(XMLAdapter.getTextFromSimpleChildElement(
		pathReq, "pathID", NDM_NAMESPACE_URI, nsr));
	XMLElement paramElem = this.getPathParamElement(pathReq, nsr);
	NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn, name,
		globalName, null);
	LogicalPath path = null;
	// equalsIgnoreCase returns false for a null argument, so a missing geometry flag leads to the
	// cheaper logical read.
	if ("true".equalsIgnoreCase(XMLAdapter.getTextFromSimpleChildElement(
		paramElem, "geometry", NDM_NAMESPACE_URI, nsr))) {
	    path = networkio.readSpatialPath(pathId);
	} else {
	    path = networkio.readLogicalPath(pathId);
	}
	XMLDocument doc = new XMLDocument();
	XMLElement root = this.addInfoResponseDocumentRoot(doc, doc);
	this.addNetworkNameElement(doc, root, name);
	Element infoElem = this.addResponseElement(doc, root,
		"ndm:pathResponse");
	if (null == path || null == paramElem) {
	    infoElem.setAttribute("xsi:nil", "true");
	} else {
	    this.addPathElement(doc, infoElem, path, this.getLogicalHeavyPath(
		    paramElem, nsr, networkio, path), paramElem, nsr);
	}
	return root;
    }

    /**
     * Finds the noOfNeighbors nearest subpaths from startPoint at targetLinkLevel, under an
     * optional named constraint. The result is nil when nothing is found, when no
     * subPathRequestParameter exists, or when that element carries xsi:nil="true", which asks for
     * the bare answer. Otherwise the first addSubPathElements overload handles geometry, heavy
     * paths and saving. Any failure is logged and rethrown as LODNetworkException.
     */
    private XMLElement nearestNeighbors(Connection conn, String name,
	    String globalName, XMLElement element, NSResolver nsr)
	    throws LODNetworkException {
	try {
	    final String True = "true";
	    String param = null;
	    XMLElement subPathElem = this.getSubPathParamElement(element, nsr);
	    XMLElement saveSubPathElem = this.getSaveSubPathElement(element,
		    nsr);

	    boolean returnNill = false;
	    // An absent nil attribute does not compare equal to "true", so only an explicit xsi:nil of
	    // true suppresses the details.
	    if (null != subPathElem && null != (param = subPathElem.getAttributeNS(XSI_NAMESPACE_URI,
		    "nil"))) {
		if (0 == True.compareToIgnoreCase(param)) {
		    returnNill = true;
		}
	    }

	    XMLElement child = this.getChildElement(element, nsr, "startPoint");
	    PointOnNet source = this.parsePointOnNetElement(child, nsr);

	    // noOfNeighbors is required: Integer.parseInt(null) throws NumberFormatException, which
	    // the catch below wraps.
	    int number = Integer.parseInt(XMLAdapter
		    .getTextFromSimpleChildElement(element, "noOfNeighbors",
			    NDM_NAMESPACE_URI, nsr));
	    int targetLevel = MIN_LINK_LEVEL;
        param = XMLAdapter.getTextFromSimpleChildElement(
                element, "targetLinkLevel", NDM_NAMESPACE_URI, nsr);

	    if (null != param){
		    targetLevel = Integer.parseInt(param);
	    }
	    
	    param = XMLAdapter.getTextFromSimpleChildElement(element,
		    "constraintName", NDM_NAMESPACE_URI, nsr);
	   
	    LODNetworkConstraint lodconstraint = null;
	    // A constraint name that is blank or only spaces counts as absent, so no constraint is
	    // read from the database.
	    if ((null != param) && (param.trim().length() > 0)) {
		lodconstraint = LODNetworkManager
			.readNetworkConstraint(conn, param);
	    }
	    NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn,
		    name, globalName, null);
	    NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);

	    LogicalSubPath[] subPaths = na.nearestNeighbors(source, number,
	            targetLevel , lodconstraint,null);

	    XMLDocument doc = new XMLDocument();
	    XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
	    this.addNetworkNameElement(doc, root, name);

	    XMLElement resultElem = this.addResponseElement(doc,
		    root, "ndm:nearestNeighbors");

	    if ((null == subPaths) || (subPaths.length == 0)
		    || (null == subPathElem) || returnNill) {
		resultElem.setAttribute("xsi:nil", "true");
	    } else {
		addSubPathElements(subPathElem, saveSubPathElem, nsr,
			subPaths, networkio, doc, resultElem);
	    }
	    return root;
	} catch (Exception e) {
	    logger.error(e);
	    throw new LODNetworkException(e);
	}
    }

    /**
     * Mirrors nearestNeighbors in the reverse direction, searching toward endPoint. It does the
     * geometry upgrade, heavy-path lookup and saving inline instead of through the first
     * addSubPathElements overload. The heavy paths come from the pathRequestParameter nested
     * inside subPathRequestParameter, and getLogicalHeavyPaths returns null when that element is
     * absent. Every exception is wrapped in LODNetworkException without being logged.
     */
    private XMLElement nearestReachingNeighbors(Connection conn, String name, String globalName,
            XMLElement element, NSResolver nsr) throws LODNetworkException {
    try {
        final String True = "true";
        String param = null;
        XMLElement subPathElem = this.getSubPathParamElement(element, nsr);
        XMLElement saveSubPathElem = this.getSaveSubPathElement(element, nsr);

        boolean returnNill = false;
        if (null != subPathElem && null != (param = subPathElem.getAttributeNS(XSI_NAMESPACE_URI,"nil"))) {
            if (0 == True.compareToIgnoreCase(param)) {
                returnNill = true;
            }
        }
        
        boolean geometry = false;
        if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
                subPathElem, "geometry", NDM_NAMESPACE_URI, nsr)))
                && (0 == True.compareToIgnoreCase(param))) {
            geometry = true;
        }

        XMLElement child = this.getChildElement(element, nsr, "endPoint");
        PointOnNet target = this.parsePointOnNetElement(child, nsr);

        int number = Integer.parseInt(XMLAdapter
                .getTextFromSimpleChildElement(element, "noOfNeighbors",
                        NDM_NAMESPACE_URI, nsr));
        int targetLevel = MIN_LINK_LEVEL;
        param = XMLAdapter.getTextFromSimpleChildElement(
                element, "targetLinkLevel", NDM_NAMESPACE_URI, nsr);
        if (null != param){
	        targetLevel = Integer.parseInt(param);
        }        
	   
        
        param = XMLAdapter.getTextFromSimpleChildElement(element,
                "constraintName", NDM_NAMESPACE_URI, nsr);
        LODNetworkConstraint constraint = null;
        if ((null != param) && (param.trim().length() > 0)) {
            constraint = LODNetworkManager.readNetworkConstraint(conn, param);
        }
        NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn, name, globalName, null);
        NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);

        LogicalSubPath[] subPaths = na.nearestReachingNeighbors(target, number, targetLevel, constraint,null);

        XMLDocument doc = new XMLDocument();
        XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
        this.addNetworkNameElement(doc, root, name);

        XMLElement resultElem = this.addResponseElement(doc,
                root, "ndm:nearestReachingNeighbors");

        if ((null == subPaths) || (subPaths.length == 0)
                || (null == subPathElem) || returnNill) {
            resultElem.setAttribute("xsi:nil", "true");
        } else {
            // Each subpath is replaced only when readSpatialSubPath returns non-null. A subpath
            // that cannot be upgraded stays logical and later gets a nil geometry element.
            if (geometry) {
                LogicalSubPath subpath = null;
                for (int i = 0; i < subPaths.length; i++) {
                    subpath = networkio.readSpatialSubPath(subPaths[i]);
                    if (null != subpath) {
                        subPaths[i] = subpath;
                    }
                }
            }

            XMLElement pathElem = this.getPathParamElement(subPathElem, nsr);
            // The reference paths are kept index-aligned with subPaths, so heavyPaths[i] describes
            // the path behind subPaths[i] when the subpath elements are rendered.
            LogicalPath[] paths = new LogicalPath[subPaths.length];
            for (int i = 0; i < subPaths.length; i++) {
                paths[i] = subPaths[i].getReferencePath();
            }
            LogicalHeavyPath[] heavyPaths = getLogicalHeavyPaths(pathElem, nsr,
                    networkio, paths);
            // Every entry starts false and stays false when no saveSubPath element exists. In that
            // case addSubPathElement leaves out ndm:subPathSaved entirely, because saveSubPathElem
            // is then null as well.
            boolean[] saved = new boolean[subPaths.length];

            child = this.getChildElement(element, nsr, "saveSubPath");
            if (null != child) {
                for (int i = 0; i < subPaths.length; i++) {
                    saved[i] = saveSubPath(child, nsr, networkio, subPaths[i]);
                }
            }
            addSubPathElements(doc, resultElem, subPaths, heavyPaths, saved,
                    subPathElem, saveSubPathElem, nsr);
        }
        return root;
    } catch (Exception e) {
        throw new LODNetworkException(e);
    }
    }

    /**
     * Reads the URL, user and password children in the ndm namespace, with the element itself
     * serving as the prefix resolver, and opens a new connection through OracleDataSource. Every
     * call creates a separate connection that the caller must close.
     */
    private OracleConnection getConnection(XMLElement param) throws SQLException,
	    XMLException {
	String url = null;
	String user = null;
	String password = null;
	NSResolver nsr = param;
	url = XMLAdapter.getTextFromSimpleChildElement(param, "URL",
		NDM_NAMESPACE_URI, nsr);
	user = XMLAdapter.getTextFromSimpleChildElement(param, "user",
		NDM_NAMESPACE_URI, nsr);
	password = XMLAdapter.getTextFromSimpleChildElement(param, "password",
		NDM_NAMESPACE_URI, nsr);
	OracleDataSource ods = new OracleDataSource();
	ods.setURL(url);
	ods.setUser(user);
	ods.setPassword(password);

	return (OracleConnection) ods.getConnection();
    }

    /**
     * Entry point for a combined analysis request. It locates the dataSource and
     * networkAnalysisRequest children in the ndm namespace and delegates.
     */
    public XMLElement performAnalysis(XMLElement req) throws Exception {
	XMLElement paramElem = (XMLElement) req
		.selectSingleNode(
			"*[local-name(.)='dataSource' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", req);
	XMLElement query = (XMLElement) req
		.selectSingleNode(
			"*[local-name(.)='networkAnalysisRequest' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", req);
	return this.performAnalysis(paramElem, query);
    }

    /**
     * Same ownership rule as getInformation: the connection opened here is closed in finally once
     * the response tree exists or an exception escapes.
     */
    public XMLElement performAnalysis(XMLElement paramElem, XMLElement query)
	    throws Exception {
	OracleConnection connection = getConnection(paramElem);
	try {
	    return performAnalysis(connection, query);
	} finally {
	    connection.close();
	}
    }

    /**
     * Dispatches on the first analysis element present, checking shortestPath first and
     * withinReachingCost last; only one analysis runs per call. When no known element matches, it
     * logs an error and returns null. The caller owns the connection.
     */
    public XMLElement performAnalysis(OracleConnection connection,
	    XMLElement query) throws Exception {

	String networkName = XMLAdapter.getTextFromSimpleChildElement(query,
		"networkName", NDM_NAMESPACE_URI, query);
	String globalNetworkName = XMLAdapter.getTextFromSimpleChildElement(
		query, "globalNetworkName", NDM_NAMESPACE_URI, query);
	// A missing globalNetworkName falls back to networkName, so a request naming only the network
	// still gets a usable global name.
	if (null == globalNetworkName) {
	    globalNetworkName = networkName;
	}

	XMLElement request = null;
	if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='shortestPath' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.shortestPath(connection, networkName, globalNetworkName,
		    request, query);
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='allPaths' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.allPaths(connection, networkName, globalNetworkName,
		    request, query);
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='findConnectedComponents' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.findConnectedComponents(connection, networkName,
		    globalNetworkName, request, query);
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='findMaxNodeDegree' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    // Both degree queries share findNodeDegree; the string chooses the analyst method and also
	    // forms the response element names.
	    return this.findNodeDegree(connection, networkName,
		    globalNetworkName, "MaxNodeDegree");
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='findMinNodeDegree' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.findNodeDegree(connection, networkName,
		    globalNetworkName, "MinNodeDegree");
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='findMinSpanningTree' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    // Only the network name is forwarded here, so the NetworkIO for this query is requested
	    // with a null global name.
	    return this.findMinSpanningTree(connection, networkName,
		    request, query);

	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='findNodesWithinDegreeBounds' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.findNodesWithinDegreeBounds(connection, networkName,
		    globalNetworkName, request, query);

	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='findReachableNodes' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.findReachableNodes(connection, networkName,
		    globalNetworkName, request, query);
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='findReachingNodes' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.findReachingNodes(connection, networkName,
		    globalNetworkName, request, query);
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='isReachable' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.isReachable(connection, networkName, globalNetworkName,
		    request, query);
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='nearestNeighbors' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.nearestNeighbors(connection, networkName, globalNetworkName, request, query);
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='nearestReachingNeighbors' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.nearestReachingNeighbors(connection, networkName, globalNetworkName, request, query);
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='withinCost' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.withinCost(connection, networkName, globalNetworkName, request, query);
	} else if (null != (request = (XMLElement) query
		.selectSingleNode(
			"*[local-name(.)='withinReachingCost' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", query))) {
	    return this.withinReachingCost(connection, networkName, globalNetworkName, request, query);
	} else {
	    logger.error("XMLNetworkManager", "performAnalysis", "Wrong query");
	    return null;
	}
    }

    /**
     * Splits a space-separated list of integers. For example, " 3  17 5" is trimmed to "3  17 5";
     * the first token is "3", the rest is re-trimmed to "17 5", and the loop yields [3, 17, 5]. A
     * non-integer token throws NumberFormatException.
     */
    protected static int[] extractIDArray(String ids) {

	Vector idVector = new Vector();
	int pos = -1;

	String temp = ids.trim();
	String num = null;
	// Each pass removes the text up to the first space and re-trims the remainder, so runs of
	// spaces collapse. The last token sets temp to the literal "", which ends the loop.
	while (temp != "") {
	    pos = temp.indexOf(" ");
	    if (-1 == pos) {
		num = temp;
		temp = "";
	    } else {
		num = temp.substring(0, pos);
		temp = temp.substring(pos + 1).trim();
	    }
	    int i = Integer.parseInt(num);
	    idVector.add(new Integer(i));
	}

	int[] userdata = null;

	// With no ids collected the result is null, not an empty array, so callers must handle null.
	if (idVector.size() > 0) {
	    userdata = new int[idVector.size()];
	    for (int i = 0; i < idVector.size(); i++) {
		userdata[i] = ((Integer) idVector.get(i)).intValue();
	    }
	}

	return userdata;
    }

    /**
     * Reads the gml:coordinates text and splits it on the separators named by the element's cs
     * (coordinate) and ts (tuple) attributes. It returns an MBR built from the two corner points
     * using x and y only. It returns null when there is no coordinate text and throws
     * LODNetworkException for shapes it rejects.
     */
    private MBR extractMBR(XMLElement mbr, NSResolver nsr)
	    throws XMLException, LODNetworkException, SQLException, IOException {
	String coordinates = XMLAdapter.getTextFromSimpleChildElement(mbr,
		"gml:coordinates", NDM_NAMESPACE_URI, nsr);
	MBR result = null;
	if (null != coordinates) {
	    String coord = coordinates.trim();
	    String cs = mbr.getAttribute("cs");
	    String ts = mbr.getAttribute("ts");
	    // extract end points
	    int x1value_xend = coord.indexOf(cs);

	    if (-1 == x1value_xend) {
		throw new LODNetworkException(
			"invalid MBR coordinat information:");
	    }

	    int x2value_xend = coord.indexOf(cs, x1value_xend);
	    int y1value_xend = coord.indexOf(ts, x1value_xend);

	    if ((-1 == y1value_xend) || (-1 == x2value_xend)) {
		throw new LODNetworkException(
			"invalid MBR coordinat information:"
				+ "possibly only one point");
	    }

	    double x1 = 0.0;
	    double y1 = 0.0;
	    double x2 = 0.0;
	    double y2 = 0.0;

	    if (y1value_xend > x2value_xend) {
		// possibly 3D case
		x1 = Double.parseDouble(coord.substring(0, x1value_xend - 1));
		y1 = Double.parseDouble(coord.substring(x1value_xend + 1,
			x2value_xend - 1));
		x2 = Double.parseDouble(coord.substring(x2value_xend + 1,
			y1value_xend - 1));

		if (y1value_xend > coord.indexOf(cs, x2value_xend)) {
		    throw new LODNetworkException("invalid MBR coordinat"
			    + " information:data is more than three dimesnion");
		}

		String rest = coord.substring(y1value_xend + 1).trim();
		int x3value_xend = rest.indexOf(cs, 0);
		int y2value_xend = rest.indexOf(cs, x3value_xend);
		int last = -1;

		if (-1 == y2value_xend) {
		    throw new LODNetworkException("invalid MBR coordinat"
			    + " information:end points have different"
			    + " dimensions");
		}
		last = rest.indexOf(cs, y2value_xend);
		if (-1 != last) {
		    throw new LODNetworkException("invalid MBR coordinat"
			    + " information:end points have different"
			    + " dimensions");
		}
		last = rest.indexOf(ts, y2value_xend);
		if (-1 != last) {
		    throw new LODNetworkException("invalid MBR coordinat"
			    + " information:have more information than"
			    + " necessary end points");
		}
		x2 = Double.parseDouble(rest.substring(0, x3value_xend - 1));
		y2 = Double.parseDouble(rest.substring(x3value_xend + 1,
			y2value_xend - 1));
		double z2 = Double.parseDouble(rest.substring(y2value_xend + 1));
	    } else {
		// possibly 2D case
		x1 = Double.parseDouble(coord.substring(0, x1value_xend - 1));
		y1 = Double.parseDouble(coord.substring(x1value_xend + 1,
			y1value_xend - 1));
		String rest = coord.substring(y1value_xend + 1).trim();
		int x2value_yend = rest.indexOf(cs, 0);
		int last = -1;
		last = rest.indexOf(cs, x2value_yend);
		if (-1 == last) {
		    throw new LODNetworkException("invalid MBR coordinat"
			    + " information:end points have different"
			    + " dimensions");
		}
		last = rest.indexOf(ts, x2value_yend);
		if (-1 == last) {
		    throw new LODNetworkException("invalid MBR coordinat"
			    + " information:have more information than"
			    + " necessary end points");
		}
		x2 = Double.parseDouble(rest.substring(0, x2value_yend - 1));
		y2 = Double.parseDouble(rest.substring(x2value_yend + 1));
	    }
	    double[] c1 = new double[2];
	    c1[0] = x1;
	    c1[1] = y1;
	    double[] c2 = new double[2];
	    c2[0] = x2;
	    c2[1] = y2;
	    return NetworkFactory.createMBR(c1, c2);
	}
	return result;
    }

    /**
     * Reports the number of connected components at MIN_LINK_LEVEL. A stored count is tried first;
     * an exception from that read is only logged as a warning, leaving number at -1.
     */
    private XMLElement findConnectedComponents(Connection conn,
	    String networkName, String globalName, XMLElement query, NSResolver resolver)
	    throws XMLException, LODNetworkException, IOException {

	NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn,
		networkName, globalName, null);
	int linkLevel=MIN_LINK_LEVEL,number=-1;
        
	try{
	    number = networkio.readNumberOfConnectedComponents(linkLevel);
	}catch(Exception e){
		logger.warn(e);
    }
	
	// compute the components when the stored count is not available
	if (-1==number){
		NetworkAnalyst na = LODNetworkManager
			.getNetworkAnalyst(networkio);
		OrderedLongSet[] components = na.findConnectedComponents(linkLevel);
		if (null!=components) number=components.length;
	}
	
	XMLDocument doc = new XMLDocument();
	XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
	this.addNetworkNameElement(doc, root, networkName);
	Element resultElement = this.addResponseElement(doc, root,
		"ndm:findConnectedComponents");

	Element numElement = doc.createElement("ndm:numConnectedComponent");
	resultElement.appendChild(numElement);
	numElement.appendChild(doc.createTextNode(String.valueOf(number)));

	return root;
    }

    /**
     * Lists every node reachable from sourceNodeID at MIN_LINK_LEVEL. Each id becomes an
     * ndm:NodeID element in the set's iteration order, and a null set gives a nil result. Every
     * exception, including a bad id, is rethrown wrapped in LODNetworkException.
     */
    private XMLElement findReachableNodes(Connection conn, String networkName,
	    String globalName, XMLElement query, NSResolver resolver)throws XMLException, LODNetworkException,
						    SQLException, IOException {
	try{
        String id = XMLAdapter.getTextFromSimpleChildElement(query,
		"sourceNodeID", NDM_NAMESPACE_URI, resolver);
	    long nodeId = Long.parseLong(id);

	    NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn,
		networkName, globalName, null);
	    NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);
	    OrderedLongSet nodes = na.findReachableNodes(0,
		nodeId, MIN_LINK_LEVEL, null, null);

	    XMLDocument doc = new XMLDocument();
	    XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
	    this.addNetworkNameElement(doc, root, networkName);
	    Element resultElement = this.addResponseElement(doc, root, "ndm:findReachableNodes");
    
	    if (null == nodes) {
	        resultElement.setAttribute("xsi:nil", "true");
	    }
	    else {
	        Iterator it = nodes.iterator();
	        while (it.hasNext()) {
		    Element nodeID = doc.createElement("ndm:NodeID");
		    nodeID.appendChild(doc.createTextNode(String.valueOf(it.next())));
		    resultElement.appendChild(nodeID);
	        }
	    }
    
	    return root;
	}catch(Exception e){
		throw new LODNetworkException(e);
	}
    }

    /**
     * Reverse of findReachableNodes: lists the nodes from which targetNodeID can be reached, with
     * the same fixed level, null handling and exception wrapping.
     */
    private XMLElement findReachingNodes(Connection conn, String networkName,
	    String globalName, XMLElement query, NSResolver resolver)throws XMLException, LODNetworkException,
					    SQLException, IOException {

	try{
        String id = XMLAdapter.getTextFromSimpleChildElement(query,
		"targetNodeID", NDM_NAMESPACE_URI, resolver);
	    long nodeId = Long.parseLong(id);

	    NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn,
		networkName, globalName, null);
	    NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);
	    OrderedLongSet nodes = na.findReachingNodes(0,
		nodeId, MIN_LINK_LEVEL, null, null);

	    XMLDocument doc = new XMLDocument();
	    XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
	    this.addNetworkNameElement(doc, root, networkName);
	    Element resultElement = this
		.addResponseElement(doc, root, "ndm:findReachingNodes");

	    if (null == nodes) {
	        resultElement.setAttribute("xsi:nil", "true");
	    }
	    else {
	        Iterator it = nodes.iterator();
	        while (it.hasNext()) {
		    Element nodeID = doc.createElement("ndm:NodeID");
		    nodeID.appendChild(doc.createTextNode(String.valueOf(it.next())));
		    resultElement.appendChild(nodeID);
	        }
	    }

	    return root;
	}catch(Exception e){
		throw new LODNetworkException(e);
	}
    }

    /**
     * Computes the minimum spanning tree before checking the output parameters. The result is nil
     * when pathRequestParameter is absent; otherwise the tree is written as a single pathResponse,
     * with link and node detail from a heavy path when requested.
     */
    private XMLElement findMinSpanningTree(Connection conn, String networkName,
	    XMLElement query, NSResolver resolver)
	    throws XMLException, LODNetworkException, SQLException, IOException {
	NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn,
		networkName, null, null);
	NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);
	LogicalPath tree = na.findMinSpanningTree();
	XMLElement pathElem = this.getPathParamElement(query, resolver);

	XMLDocument doc = new XMLDocument();
	XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
	this.addNetworkNameElement(doc, root, networkName);
	Element resultElement = this.addResponseElement(doc, root,
		"ndm:findMinSpanningTree");
	if (null == pathElem) {
	    resultElement.setAttribute("xsi:nil", "true");
	} else {
	    this.addPathElement(doc, resultElement, tree, this.getLogicalHeavyPath(
		    pathElem, resolver, networkio, tree), pathElem, resolver);
	}
	return root;
    }

    /**
     * Builds element names from degreeName: for "MaxNodeDegree" it writes ndm:findMaxNodeDegree
     * containing ndm:MaxNodeDegree. Any other string runs findMinNodeDegree.
     */
    private XMLElement findNodeDegree(Connection conn, String networkName,
	    String globalName, String degreeName) throws LODNetworkException {
	NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn,
		networkName, globalName, null);
	NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);
	int degree = "MaxNodeDegree".equals(degreeName) ? na.findMaxNodeDegree()
		: na.findMinNodeDegree();

	XMLDocument doc = new XMLDocument();
	XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
	this.addNetworkNameElement(doc, root, networkName);
	Element resultElement = this.addResponseElement(doc, root, "ndm:find"
		+ degreeName);
	Element degreeElement = doc.createElement("ndm:" + degreeName);
	resultElement.appendChild(degreeElement);
	degreeElement.appendChild(doc.createTextNode(String.valueOf(degree)));
	return root;
    }

    /**
     * degreeType, minDegree and maxDegree are required integers, and a missing one throws
     * NumberFormatException. There is no nil branch here: the returned set is iterated directly,
     * one ndm:NodeID per node.
     */
    private XMLElement findNodesWithinDegreeBounds(Connection conn,
	    String networkName, String globalName, XMLElement query,
	    NSResolver resolver) throws XMLException, LODNetworkException,
	    SQLException, IOException {
	String param = XMLAdapter.getTextFromSimpleChildElement(query,
		"degreeType", NDM_NAMESPACE_URI, resolver);
	int degreeType = Integer.parseInt(param);

	param = XMLAdapter.getTextFromSimpleChildElement(query, "minDegree",
		NDM_NAMESPACE_URI, resolver);
	int minDegree = Integer.parseInt(param);

	param = XMLAdapter.getTextFromSimpleChildElement(query, "maxDegree",
		NDM_NAMESPACE_URI, resolver);
	int maxDegree = Integer.parseInt(param);

	NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn,
		networkName, globalName, null);
	NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);
	OrderedLongSet nodes = na.findNodesWithinDegreeBounds(degreeType,
		minDegree, maxDegree);

	XMLDocument doc = new XMLDocument();
	XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
	this.addNetworkNameElement(doc, root, networkName);
	Element resultElement = this.addResponseElement(doc, root,
		"ndm:findNodesWithinDegreeBounds");
	Iterator it = nodes.iterator();
	while (it.hasNext()) {
	    Element nodeID = doc.createElement("ndm:NodeID");
	    nodeID.appendChild(doc.createTextNode(String.valueOf(it.next())));
	    resultElement.appendChild(nodeID);
	}
	return root;
    }

    /**
     * Asks whether tgtNode can be reached from srcNode at MIN_LINK_LEVEL with no constraint. The
     * answer is written as the text "true" or "false" inside ndm:reachable.
     */
    private XMLElement isReachable(Connection conn, String networkName, String globalName, XMLElement query, NSResolver resolver)
		    throws XMLException, LODNetworkException,
		    SQLException, IOException {
        
        String param = XMLAdapter.getTextFromSimpleChildElement(query,
                "sourceNodeID", NDM_NAMESPACE_URI, resolver);
	    long srcNode = Long.parseLong(param);

	    param = XMLAdapter.getTextFromSimpleChildElement(query,
	            "targetNodeID", NDM_NAMESPACE_URI, resolver);
	    long tgtNode = Long.parseLong(param);

	    NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn,networkName, globalName, null);
	    NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);
	    boolean reachable = na.isReachable(srcNode, tgtNode, MIN_LINK_LEVEL, null);

	    XMLDocument doc = new XMLDocument();
	    XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
	    this.addNetworkNameElement(doc, root, networkName);
	    Element resultElement = this.addResponseElement(doc, root, "ndm:isReachable");

	    Element reachableElement = doc.createElement("ndm:reachable");
	    resultElement.appendChild(reachableElement);
	    reachableElement.appendChild(doc.createTextNode(String.valueOf(reachable)));

	    return root;
    }

    /**
     * Needs startNodeID, goalNodeID, depthLimit, costLimit and noOfSolutions; each is parsed
     * directly, so a missing one throws. The result is nil without pathRequestParameter. Otherwise
     * each path is rendered, and a null or empty path array turns the result nil inside
     * addPathElements.
     */
    private XMLElement allPaths(Connection conn, String networkName,
	    String globalName, XMLElement query, NSResolver resolver)
	    throws XMLException, LODNetworkException, SQLException, IOException {
	String param = XMLAdapter.getTextFromSimpleChildElement(query,
		"startNodeID", NDM_NAMESPACE_URI, resolver);
	long srcNode = Long.parseLong(param);

	param = XMLAdapter.getTextFromSimpleChildElement(query, "goalNodeID",
		NDM_NAMESPACE_URI, resolver);
	long tgtNode = Long.parseLong(param);

	param = XMLAdapter.getTextFromSimpleChildElement(query, "depthLimit",
		NDM_NAMESPACE_URI, resolver);
	int depth = Integer.parseInt(param);

	param = XMLAdapter.getTextFromSimpleChildElement(query, "costLimit",
		NDM_NAMESPACE_URI, resolver);
	double costLimit = Double.parseDouble(param);

	param = XMLAdapter.getTextFromSimpleChildElement(query,
		"noOfSolutions", NDM_NAMESPACE_URI, resolver);
	int solutionNum = Integer.parseInt(param);

	NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn,
		networkName, globalName, null);
	NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);
	LogicalPath[] paths = na.allPaths(srcNode, tgtNode, depth, costLimit,
		solutionNum);
	XMLElement pathElem = this.getPathParamElement(query, resolver);

	XMLDocument doc = new XMLDocument();
	XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
	this.addNetworkNameElement(doc, root, networkName);
	Element resultElement = this.addResponseElement(doc, root,
		"ndm:allPaths");
	if (null == pathElem) {
	    resultElement.setAttribute("xsi:nil", "true");
	} else {
	    this.addPathElements(doc, resultElement, paths, this
		    .getLogicalHeavyPaths(pathElem, resolver, networkio, paths),
		    pathElem, resolver);
	}
	return root;
    }

    /**
     * Resolves a start or end point. A non-empty nodeID wins and gives a node point. Otherwise a
     * linkID with a percentage gives a point along that link, for example linkID 42 with
     * percentage 0.5 yields PointOnNet(42, 0.5). It returns null when either of those two is
     * missing or blank.
     */
    private PointOnNet parsePointOnNetElement(XMLElement child, NSResolver nsr)
	    throws XMLException {

	PointOnNet returnValue = null;
	String param = null;
	param = XMLAdapter.getTextFromSimpleChildElement(child,
		"nodeID", NDM_NAMESPACE_URI, nsr);
	if ((param != null) && (param.length()>0)){
		long nodeID = Long.parseLong(param);
		returnValue = new PointOnNet(nodeID);
	} else{
		param = XMLAdapter.getTextFromSimpleChildElement(child,
			"linkID", NDM_NAMESPACE_URI, nsr);
		if ((null==param) || (param.trim().length()==0)){
			return returnValue;
		}
		long linkID = Long.parseLong(param);
		param = XMLAdapter.getTextFromSimpleChildElement(child,
			"percentage", NDM_NAMESPACE_URI, nsr);
		if (( null== param) || (param.trim().length()==0)){
			return returnValue;
		}
		double percentage = Double.parseDouble(param);
		returnValue = new PointOnNet(linkID,percentage);
	}
	return returnValue;
    }

    /**
     * Finds the first direct child with the given local name in the ndm namespace, whatever prefix
     * the request used, or null. The fixed-name getters below perform the same lookup for one
     * element name each.
     */
    private XMLElement getChildElement(XMLElement element, NSResolver NSR,
	    String name) throws XSLException {
	return (XMLElement) element.selectSingleNode("*[local-name(.)='" + name
		+ "' and namespace-uri(.)='" + NDM_NAMESPACE_URI + "']", NSR);

    }

    private XMLElement getSaveSubPathElement(XMLElement req, NSResolver NSR)
	    throws XSLException {
	return (XMLElement) req.selectSingleNode(
		"*[local-name(.)='saveSubPath' and namespace-uri(.)='"
			+ NDM_NAMESPACE_URI + "']", NSR);
    }

    /**
     * The subPathRequestParameter element both turns on subpath detail and holds the nested
     * pathRequestParameter used for heavy paths.
     */
    private XMLElement getSubPathParamElement(XMLElement req, NSResolver NSR)
	    throws XSLException {
	return (XMLElement) req
		.selectSingleNode(
			"*[local-name(.)='subPathRequestParameter' and namespace-uri(.)='"
				+ NDM_NAMESPACE_URI + "']", NSR);
    }

    private XMLElement getPathParamElement(XMLElement req, NSResolver NSR)
	    throws XSLException {
	return (XMLElement) req.selectSingleNode(
		"*[local-name(.)='pathRequestParameter' and namespace-uri(.)='"
			+ NDM_NAMESPACE_URI + "']", NSR);
    }

    private XMLElement getLinksParamElement(XMLElement req, NSResolver NSR)
	    throws XSLException {
	return (XMLElement) req.selectSingleNode(
		"*[local-name(.)='linksRequestParameter' and namespace-uri(.)='"
			+ NDM_NAMESPACE_URI + "']", NSR);
    }

    private XMLElement getLinkParamElement(XMLElement req, NSResolver NSR)
	    throws XSLException {
	return (XMLElement) req.selectSingleNode(
		"*[local-name(.)='linkRequestParameter' and namespace-uri(.)='"
			+ NDM_NAMESPACE_URI + "']", NSR);
    }

    private XMLElement getNodesParamElement(XMLElement req, NSResolver NSR)
	    throws XSLException {
	return (XMLElement) req.selectSingleNode(
		"*[local-name(.)='nodesRequestParameter' and namespace-uri(.)='"
			+ NDM_NAMESPACE_URI + "']", NSR);
    }

    private XMLElement getNodeParamElement(XMLElement req, NSResolver NSR)
	    throws XSLException {
	return (XMLElement) req.selectSingleNode(
		"*[local-name(.)='nodeRequestParameter' and namespace-uri(.)='"
			+ NDM_NAMESPACE_URI + "']", NSR);
    }

    /**
     * Runs Dijkstra between startPoint and endPoint at searchLinkLevel; the neighbor queries read
     * targetLinkLevel instead. The result is nil when no subpath is found, when
     * subPathRequestParameter is missing, or when it is marked xsi:nil. Otherwise the subpath is
     * optionally upgraded to spatial, given a heavy path, optionally saved, and rendered.
     */
    private XMLElement shortestPath(Connection conn, String networkName,
	    String globalName, XMLElement element, NSResolver nsr)
	    throws LODNetworkException {
        
        try{
        final String True = "true";
        String param = null;
        XMLElement subPathElem = this.getSubPathParamElement(element, nsr);
        XMLElement saveSubPathElem = this.getSaveSubPathElement(element, nsr);

        boolean returnNill = false;
        if (null != subPathElem && null != (param = subPathElem.getAttributeNS(XSI_NAMESPACE_URI,"nil"))) {
            if (0 == True.compareToIgnoreCase(param)) {
                returnNill = true;
            }
        }

        
        XMLElement child = this.getChildElement(element, nsr, "startPoint");
        PointOnNet source = this.parsePointOnNetElement(child, nsr);
        child = this.getChildElement(element, nsr, "endPoint");
        PointOnNet target = this.parsePointOnNetElement(child, nsr);

        int targetLevel = MIN_LINK_LEVEL;
        param = XMLAdapter.getTextFromSimpleChildElement(
                element, "searchLinkLevel", NDM_NAMESPACE_URI, nsr);
        if (null!=param) targetLevel = Integer.parseInt(param);

        param = XMLAdapter.getTextFromSimpleChildElement(element,
                "constraintName", NDM_NAMESPACE_URI, nsr);
        LODNetworkConstraint lodconstraint = null;
        if ((null != param) && (param.trim().length() >0)) {
            lodconstraint = LODNetworkManager.readNetworkConstraint(conn, param);
        }

        NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn, networkName, globalName, null);
        NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);
        LogicalSubPath subpath = na.shortestPathDijkstra(source, target, targetLevel, lodconstraint);

        XMLDocument doc = new XMLDocument();
        XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
        this.addNetworkNameElement(doc, root, networkName);
        XMLElement resultElem = this.addResponseElement(doc,
                root, "ndm:shortestPath");

        // The nil test runs before the geometry flag is read, so subPathElem is known to be
        // non-null inside the else branch.
        if ((null == subpath) || (null == subPathElem)
                || returnNill) {
            resultElem.setAttribute("xsi:nil", "true");
        } else {

            boolean geometry = false;
            if ((null != (param = XMLAdapter
                    .getTextFromSimpleChildElement(subPathElem, "geometry",
                            NDM_NAMESPACE_URI, nsr)))
                    && (0 == True.compareToIgnoreCase(param))) {
                geometry = true;
            }
            if (geometry) {
                LogicalSubPath spatialSubpath = networkio.readSpatialSubPath(subpath);
                if (null != spatialSubpath) {
                    subpath = spatialSubpath;
                }
            }

            // A heavy path is loaded only when subPathRequestParameter contains a
            // pathRequestParameter. Without one, addSubPathElement also writes no nested
            // pathResponse, so a null path is never dereferenced.
            XMLElement pathElem = this.getPathParamElement(subPathElem, nsr);
            LogicalHeavyPath path = null;
            if (null != pathElem) {
                path = getLogicalHeavyPath(pathElem, nsr, networkio,
                        subpath.getReferencePath());
            }
            // Saving happens only when the request has a saveSubPath child. A failed save returns
            // false and is reported in the response instead of aborting the analysis.
            child = this.getChildElement(element, nsr, "saveSubPath");
            boolean saved = false;
            if (null != child) {
                saved = saveSubPath(child, nsr, networkio,
                        subpath);
            }

            addSubPathElement(doc, resultElem, subpath, path,
                    saved, subPathElem, saveSubPathElem, nsr);

        }

        return root;
        }catch(Exception e){
            logger.error(e);
            throw new LODNetworkException(e);
        }
    }

    /**
     * Shared finishing step for nearestNeighbors. When geometry is requested it upgrades each
     * subpath to spatial in place, loads heavy paths for the reference paths when a
     * pathRequestParameter is nested, saves each subpath when saveSubPathElem exists, and then
     * renders all of them. The subPaths array passed in is modified.
     */
    private void addSubPathElements(XMLElement subPathElem,
	    XMLElement saveSubPathElem, NSResolver nsr,
	    LogicalSubPath[] subPaths, NetworkIO networkio, XMLDocument doc,
	    Element resultElem) throws XMLException, LODNetworkException {
	boolean geometry = false;
	String param = null;

	if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		subPathElem, "geometry", NDM_NAMESPACE_URI, nsr)))
		&& (0 == "true".compareToIgnoreCase(param))) {
	    geometry = true;
	}
	LogicalSubPath subpath = null;
	if (geometry) {
	    for (int i = 0; i < subPaths.length; i++) {
		subpath = networkio.readSpatialSubPath(subPaths[i]);
		if (null != subpath) {
		    subPaths[i] = subpath;
		}
	    }
	}
	LogicalHeavyPath[] heavyPaths = null;
	XMLElement pathElem = this.getPathParamElement(subPathElem, nsr);

	if (null != pathElem) {
	    LogicalPath[] paths = new LogicalPath[subPaths.length];
	    for (int i = 0; i < subPaths.length; i++) {
		paths[i] = subPaths[i].getReferencePath();
	    }

	    heavyPaths = getLogicalHeavyPaths(pathElem, nsr, networkio, paths);

	}

	// The array is sized to subPaths so the renderer can index saved[i] for every subpath, even
	// when nothing is saved.
	boolean[] saved = new boolean[subPaths.length];
	if (null != saveSubPathElem) {
	    for (int i = 0; i < subPaths.length; i++) {

		saved[i] = saveSubPath(saveSubPathElem, nsr, networkio,
			subPaths[i]);
	    }
	}

	addSubPathElements(doc, resultElem, subPaths, heavyPaths, saved,
		subPathElem, saveSubPathElem, nsr);
    }

    /**
     * Writes the subpath's reference path and then the subpath itself, and commits both together.
     * The path id is taken from savePath/id when given; otherwise writePath generates it, with
     * name and type null when no savePath element exists. The subpath id follows the same rule
     * from saveSubPath/id. Any exception is logged, the transaction rolled back, and false
     * returned; a failing rollback is ignored so the original outcome stands.
     */
    private boolean saveSubPath(XMLElement saveSubPathElem, NSResolver nsr,
	    NetworkIO networkio, LogicalSubPath subPath) {
	String param = null;
	boolean saved = false;
	try {
	    XMLElement savePathElem = getChildElement(saveSubPathElem, nsr, "savePath");
	    long pathID = -1;

	    if (null != savePathElem) {
		String pathName = XMLAdapter.getTextFromSimpleChildElement(
			savePathElem, "name", NDM_NAMESPACE_URI, nsr);
		String pathType = XMLAdapter.getTextFromSimpleChildElement(
			savePathElem, "type", NDM_NAMESPACE_URI, nsr);

		param = XMLAdapter.getTextFromSimpleChildElement(savePathElem,
			"id", NDM_NAMESPACE_URI, nsr);
		// With an explicit id, writePath's return value is not used and pathID keeps the parsed
		// value, so the subpath is linked to the id the caller chose.
		if (null != param) {
		    pathID = Long.parseLong(param);
		    networkio.writePath(subPath.getReferencePath(), pathID,
			    pathName, pathType);
		} else {
		    pathID = networkio.writePath(subPath.getReferencePath(),
			    pathName, pathType);
		}
	    } else {
		pathID = networkio.writePath(subPath.getReferencePath(), null,
			null);
	    }

	    String subPathName = XMLAdapter.getTextFromSimpleChildElement(
		    saveSubPathElem, "name", NDM_NAMESPACE_URI, nsr);
	    String subPathType = XMLAdapter.getTextFromSimpleChildElement(
		    saveSubPathElem, "type", NDM_NAMESPACE_URI, nsr);
	    long subPathID = -1;
	    param = XMLAdapter.getTextFromSimpleChildElement(saveSubPathElem, "id",
		    NDM_NAMESPACE_URI, nsr);
	    if (null != param) {
		subPathID = Long.parseLong(param);
		networkio.writeSubPath(subPath, subPathID, pathID, subPathName,
			subPathType);
	    } else {
		networkio.writeSubPath(subPath, pathID, subPathName,
			subPathType);
	    }
	    // The commit comes only after both writes, so a failure in writeSubPath rolls back the
	    // path written just before it.
	    networkio.commit();

	    saved = true;
	} catch (Exception e) {
	    logger.error(e);
	    try {
		networkio.rollback();
	    } catch (Exception ex) {
	    }
	    saved = false;
	}
	return saved;
    }

    /**
     * Loads heavy paths, which carry full link and node objects, only when the output will use
     * them. That is the case when pathRequestParameter has linksRequestParameter containing
     * linkRequestParameter, or nodesRequestParameter containing nodeRequestParameter. It returns
     * null for a null or empty path array, a null pathElem, or when neither pair is present.
     */
    private LogicalHeavyPath[] getLogicalHeavyPaths(XMLElement pathElem,
	    NSResolver nsr, NetworkIO networkio, LogicalPath[] paths)
	    throws XSLException, LODNetworkException {
	if ((null == paths) || (0 == paths.length) || (null == pathElem)) {
	    return null;
	}

	LogicalHeavyPath[] heavyPaths = null;

	XMLElement param = null;
	XMLElement linksElem = this.getLinksParamElement(pathElem, nsr);
	if (null != linksElem) {
	    param = this.getLinkParamElement(linksElem, nsr);
	    if (null != param) {
		// The type of the first path decides the read for the whole array, so all paths are loaded
		// as spatial or all as logical.
		if (paths[0] instanceof SpatialPath) {
		    heavyPaths = networkio.readSpatialHeavyPaths(paths, null);
		} else {
		    heavyPaths = networkio.readLogicalHeavyPaths(paths, null);
		}
	    }
	}
	// The node branch is tried only when the link branch loaded nothing, so a request asking for
	// both links and nodes triggers a single read.
	if (null == heavyPaths) {
	    XMLElement nodesElem = this.getNodesParamElement(pathElem, nsr);

	    if (null != nodesElem) {
		param = this.getNodeParamElement(nodesElem, nsr);
		if (null != param) {
		    if (paths[0] instanceof SpatialPath) {
			heavyPaths = networkio.readSpatialHeavyPaths(paths, null);
		    } else {
			heavyPaths = networkio.readLogicalHeavyPaths(paths, null);
		    }
		}
	    }
	}
	return heavyPaths;
    }

    /**
     * Single-path wrapper: it wraps the path in a one-element array and unwraps the first result,
     * returning null for a null path or when nothing was loaded.
     */
    private LogicalHeavyPath getLogicalHeavyPath(XMLElement pathElem,
	    NSResolver nsr, NetworkIO networkio, LogicalPath path)
	    throws XSLException, LODNetworkException {
	
	if (null==path) return null;
	
	LogicalHeavyPath[] heavyPaths = this.getLogicalHeavyPaths(pathElem,nsr,networkio,new LogicalPath[]{path});
	if (null==heavyPaths) return null;
	return heavyPaths[0];
    }

    /**
     * Creates the unprefixed networkAnalysisResponse root and declares the xsi, ndm and gml
     * prefixes as plain attributes. Child elements are created with createElement and prefixed
     * names, so these declarations are what bind those prefixes in the serialized text.
     */
    private XMLElement addAnalysisResponseDocumentRoot(XMLDocument doc,
	    Node parent) {
	XMLElement element = (XMLElement) doc
		.createElement("networkAnalysisResponse");
	parent.appendChild(element);
	element.setAttribute("xmlns:xsi", XSI_NAMESPACE_URI);
	element.setAttribute("xmlns:ndm", NDM_NAMESPACE_URI);
	element.setAttribute("xmlns:gml", GML_NAMESPACE_URI);
	return element;
    }

    /**
     * Same as the analysis root but named networkInfoResponse; the two must declare the same
     * prefixes because the shared add* helpers write into both.
     */
    private XMLElement addInfoResponseDocumentRoot(XMLDocument doc, Node parent) {
	XMLElement element = (XMLElement) doc
		.createElement("networkInfoResponse");
	parent.appendChild(element);
	element.setAttribute("xmlns:xsi", XSI_NAMESPACE_URI);
	element.setAttribute("xmlns:ndm", NDM_NAMESPACE_URI);
	element.setAttribute("xmlns:gml", GML_NAMESPACE_URI);
	return element;
    }

    /**
     * Appends ndm:networkName with the name as text, as the first child under each response root.
     */
    private XMLElement addNetworkNameElement(Document doc, Node parent,
	    String name) {

	XMLElement element = (XMLElement) doc
		.createElement("ndm:networkName");
	element.appendChild(doc.createTextNode(name));
	parent.appendChild(element);
	return element;
    }

    /**
     * Creates an element with the given qualified name and appends it to parent. The caller
     * receives it for filling or for setting xsi:nil.
     */
    private XMLElement addResponseElement(XMLDocument doc, Node parent,
	    String name) {
	XMLElement element = (XMLElement) doc.createElement(name);
	parent.appendChild(element);
	return element;
    }

    /**
     * Emits one element per statistic whose flag in networkMetaRequestParameter is "true", in a
     * fixed order from maxLinkID to noOfHierarchyLevels. The values come from the matching
     * NetworkMetadata getter. Any exception is wrapped in LODNetworkException.
     */
    private void addStatisticsElement(XMLDocument doc, Node parent,
	    NetworkMetadata metadata, XMLElement networkMetaInfo, NSResolver nsr) throws LODNetworkException{
		String param;
		try{	
		final String True = "true";
		Element response;
	
		boolean maxLinkID = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			networkMetaInfo, "maxLinkID", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    maxLinkID = true;
		}
		boolean maxNodeID = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			networkMetaInfo, "maxNodeID", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    maxNodeID = true;
		}
		boolean maxPathID = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			networkMetaInfo, "maxPathID", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    maxPathID = true;
		}
		boolean noOfNodes = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			networkMetaInfo, "noOfNodes", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    noOfNodes = true;
		}
		boolean noOfLinks = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			networkMetaInfo, "noOfLinks", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    noOfLinks = true;
		}
		boolean noOfPaths = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			networkMetaInfo, "noOfPaths", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    noOfPaths = true;
		}
		boolean noOfPartitions = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			networkMetaInfo, "noOfPartitions", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    noOfPartitions = true;
		}
		boolean noOfHierarchyLevels = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			networkMetaInfo, "noOfHierarchyLevels", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    noOfHierarchyLevels = true;
		}

	
		// add information about the metadata to the document
		response = doc.createElement("ndm:networkStatisticsResponse");
		parent.appendChild(response);
	
		Node node = response;
		Element element = null;
		
		if (maxLinkID) {
		    element = doc.createElement("ndm:maxLinkID");
		    element.appendChild(doc.createTextNode(String.valueOf(metadata.getMaxLinkID())));
		    node.appendChild(element);
		}
		
		if (maxNodeID) {
		    element = doc.createElement("ndm:maxNodeID");
		    element.appendChild(doc.createTextNode(String.valueOf(metadata.getMaxNodeID())));
		    node.appendChild(element);
		}
		
		if (maxPathID) {
		    element = doc.createElement("ndm:maxPathID");
		    element.appendChild(doc.createTextNode(String.valueOf(metadata.getMaxPathID())));
		    node.appendChild(element);
		}
		
		if (noOfNodes) {
		    element = doc.createElement("ndm:noOfNodes");
		    element.appendChild(doc.createTextNode(String.valueOf(metadata.getNoOfNodes())));
		    node.appendChild(element);
		}
		
		if (noOfLinks) {
		    element = doc.createElement("ndm:noOfLinks");
		    element.appendChild(doc.createTextNode(String.valueOf(metadata.getNoOfLinks())));
		    node.appendChild(element);
		}
		
		if (noOfPaths) {
		    element = doc.createElement("ndm:noOfPaths");
		    element.appendChild(doc.createTextNode(String.valueOf(metadata.getNoOfPaths())));
		    node.appendChild(element);
		}
		
		if (noOfPartitions) {
		    element = doc.createElement("ndm:noOfPartitions");
		    element.appendChild(doc.createTextNode(String.valueOf(metadata.getNoOfPartitions())));
		    node.appendChild(element);
		}
		
		if (noOfHierarchyLevels) {
		    element = doc.createElement("ndm:noOfHierarchyLevels");
		    element.appendChild(doc.createTextNode(String.valueOf(metadata.getNoOfHierarchyLevels())));
		    node.appendChild(element);
		}
	    return;
		}catch(Exception e){
			throw new LODNetworkException(e);
		}
    }

    /**
     * Renders a node as ndm:nodeResponse. ndm:id is always written; cost, isActive and geometry
     * appear only when flagged in nodeInfo. Geometry is filled only for a SpatialNode with a
     * non-null geometry and is marked nil otherwise. Any failure becomes an LODNetworkException.
     */
    private void addNodeElement(XMLDocument doc, Node parent,
	    LogicalNode logicalNode, XMLElement nodeInfo, NSResolver nsr) throws LODNetworkException{

    	try{
	    final String True = "true";
	    Element response;
	    String param = null;
	
	    boolean name = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "name", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		name = true;
	    }
	    boolean type = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "type", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		type = true;
	    }
	    boolean cost = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "cost", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		cost = true;
	    }
	    boolean isActive = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "isActive", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		isActive = true;
	    }
	    boolean hierarchyLevel = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "hierarchyLevel", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		hierarchyLevel = true;
	    }
	    boolean parentNodeID = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "parentNodeID", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		parentNodeID = true;
	    }
	    boolean partitionID = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "partitionID", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		partitionID = true;
	    }
	    boolean componentID = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "componentID", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		componentID = true;
	    }
	    boolean geomID = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "geomID", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		geomID = true;
	    }
	    boolean measure = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "measure", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		measure = true;
	    }
	    boolean geometry = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    nodeInfo, "geometry", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		geometry = true;
	    }
	
	    // add information about the node to the document
	    response = doc.createElement("ndm:nodeResponse");
	    parent.appendChild(response);
	
	    Node node = response;
	    Element element = null;
	    
	    element = doc.createElement("ndm:id");
	    element.appendChild(doc.createTextNode(String
		    .valueOf(logicalNode.getId())));
	    node.appendChild(element);
	    
	    if (cost) {
	        element = doc.createElement("ndm:cost");
	        element.appendChild(doc.createTextNode(String.valueOf(logicalNode.getCost())));
	        node.appendChild(element);
	    }
	    
	    if (isActive) {
	        element = doc.createElement("ndm:isActive");
	        element.appendChild(doc.createTextNode(String.valueOf(logicalNode.isActive())));
	        node.appendChild(element);
	    }
	    
	    // The geometry element is appended before its content is known, so a requested geometry
	    // always appears, either as GML or as nil.
	    if (geometry) {
	        element = doc.createElement("ndm:geometry");
		    node.appendChild(element);
		    node = element;
		    JGeometry geom = null;
		    if (logicalNode instanceof SpatialNode) {
		        if (null != (geom = ((SpatialNode) logicalNode).getGeometry())) {
		            this.addGeometry(doc, node, geom);
		        } else {
		            element.setAttribute("xsi:nil", "true");
		        }
		    } else {
		        element.setAttribute("xsi:nil", "true");
		    }
	    }
	    return;
    	}catch(Exception e){
    		throw new LODNetworkException(e);
    	}
    }

    /**
     * Renders a link as ndm:linkResponse with an always-present ndm:id, followed by cost,
     * linkLevel, isActive, isBidirected, startNodeID, endNodeID and geometry when flagged. The
     * order of the if blocks is the element order in the output. Geometry needs a SpatialLink with
     * a geometry and is marked nil otherwise.
     */
    private void addLinkElement(XMLDocument doc, Node parent,
	    LogicalLink logicalLink, XMLElement linkInfo, NSResolver nsr)
	    throws LODNetworkException{
       try{
	     final String True = "true";
	     Element response;
	     String param = null;
	
	
	    boolean name = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "name", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		name = true;
	    }
	    boolean type = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "type", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		type = true;
	    }
	    boolean cost = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "cost", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		cost = true;
	    }
	    boolean isActive = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "isActive", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		isActive = true;
	    }
	    boolean isBidirected = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "isBidirected", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		isBidirected = true;
	    }
	    boolean startNodeID = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "startNodeID", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		startNodeID = true;
	    }
	    boolean endNodeID = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "endNodeID", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		endNodeID = true;
	    }
	    boolean linkLevel = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "linkLevel", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		linkLevel = true;
	    }
	    boolean parentLinkID = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "parentLinkID", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		parentLinkID = true;
	    }
	    boolean nodeIDs = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "nodeIDs", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		nodeIDs = true;
	    }
	    boolean geomID = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "geomID", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		geomID = true;
	    }
	    boolean startMeasure = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "startMeasure", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		startMeasure = true;
	    }
	    boolean endMeasure = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "endMeasure", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		endMeasure = true;
	    }
	    boolean geometry = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    linkInfo, "geometry", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		geometry = true;
	    }
	
	    // add information about the link to the document
	    response = doc.createElement("ndm:linkResponse");
	    parent.appendChild(response);
	
	    Node node = response;
	    Element element = null;
	  
	    element = doc.createElement("ndm:id");
	    element.appendChild(doc.createTextNode(String
		    .valueOf(logicalLink.getId())));
	    node.appendChild(element);
	    
	    if (cost) {
	        element = doc.createElement("ndm:cost");
	        element.appendChild(doc.createTextNode(String.valueOf(logicalLink.getCost())));
	        node.appendChild(element);
	    }
	    
	    if (linkLevel) {
	        element = doc.createElement("ndm:linkLevel");
	        element.appendChild(doc.createTextNode(String.valueOf(logicalLink.getLevel())));
	        node.appendChild(element);
	    }
	    
	    if (isActive) {
	        element = doc.createElement("ndm:isActive");
	        element.appendChild(doc.createTextNode(String.valueOf(logicalLink.isActive())));
	        node.appendChild(element);
	    }
	    
	    if (isBidirected) {
	        element = doc.createElement("ndm:isBidirected");
	        element.appendChild(doc.createTextNode(String.valueOf(logicalLink.isBidirected())));
	        node.appendChild(element);
	    }
	    
	    if (startNodeID) {
	        element = doc.createElement("ndm:startNodeID");
	        element.appendChild(doc.createTextNode(String.valueOf(logicalLink
		        .getStartNodeId())));
	        node.appendChild(element);
	    }
	    
	    if (endNodeID) {
	        element = doc.createElement("ndm:endNodeID");
	        element.appendChild(doc.createTextNode(String.valueOf(logicalLink
		        .getEndNodeId())));
	        node.appendChild(element);
	    }
	    
	    if (geometry) {
	        element = doc.createElement("ndm:geometry");
	        node.appendChild(element);
	        node = element;
	        JGeometry geom = null;
	        if (logicalLink instanceof SpatialLink) {
	            if (null != (geom = ((SpatialLink) logicalLink).getGeometry())) {
	                this.addGeometry(doc, node, geom);
	            } else {
	                element.setAttribute("xsi:nil", "true");
	            }
	        } else {
	            element.setAttribute("xsi:nil", "true");
	        }
	    }
	    return;
       }catch(Exception e){
       	throw new LODNetworkException(e);
       }
    }

    /**
     * Renders each subpath in order. heavyPaths may be null or shorter than subPaths, and missing
     * entries are passed as null. saved must have at least as many entries as subPaths, because
     * saved[i] is read for every index. A null or empty subPaths marks the result nil.
     */
    private void addSubPathElements(XMLDocument doc, Element resultElement,
	    LogicalSubPath[] subPaths, LogicalHeavyPath[] heavyPaths,
	    boolean[] saved, XMLElement subPathElem,
	    XMLElement saveSubPathInfo, NSResolver nsr)
	    throws LODNetworkException {
	if ((null == subPaths) || (0 == subPaths.length)) {
	    resultElement.setAttribute("xsi:nil", "true");
	    return;
	} else {
	    try {
		for (int i = 0; i < subPaths.length; i++) {
		    if ((null != heavyPaths) && (heavyPaths.length > i)){
			    this.addSubPathElement(doc, resultElement, subPaths[i], heavyPaths[i],
				    saved[i], subPathElem, saveSubPathInfo, nsr);
		    }else{
			    this.addSubPathElement(doc, resultElement, subPaths[i], null,
				    saved[i], subPathElem, saveSubPathInfo, nsr);
		    }
		}
	    } catch (Exception e) {
		throw new LODNetworkException(e);
	    }
	}
    }

    /**
     * Renders one ndm:subPathResponse. Only cost, isFullPath, the start and end link indexes and
     * percentages, and geometry are driven by flags in subPathElem. ndm:subPathSaved appears
     * whenever saving was requested, carrying the saved value. A nested pathResponse for the
     * reference path is added when subPathElem contains pathRequestParameter. A null subpath marks
     * the result nil.
     */
    private void addSubPathElement(XMLDocument doc, Element resultElement,
	    LogicalSubPath subPath, LogicalHeavyPath heavySubPath,
	    boolean saved, XMLElement subPathElem, XMLElement saveSubPathInfo,
	    NSResolver nsr) throws LODNetworkException {
	if (null == subPath) {
	    resultElement.setAttribute("xsi:nil", "true");
	    return;
	} else {
	    try {
		final String True = "true";
		Element response;
		
		String param = null;
	
		boolean id = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			subPathElem, "id", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    id = true;
		}
		boolean name = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			subPathElem, "name", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    name = true;
		}
		boolean type = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			subPathElem, "type", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    type = true;
		}
		boolean cost = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			subPathElem, "cost", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    cost = true;
		}
		boolean isFullPath = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			subPathElem, "isFullPath", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    isFullPath = true;
		}
		boolean startLinkIndex = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			subPathElem, "startLinkIndex", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    startLinkIndex = true;
		}
		boolean startPercentage = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			subPathElem, "startPercentage", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    startPercentage = true;
		}
		boolean endLinkIndex = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			subPathElem, "endLinkIndex", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    endLinkIndex = true;
		}
		boolean endPercentage = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			subPathElem, "endPercentage", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    endPercentage = true;
		}
		boolean geometry = false;
		if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
			subPathElem, "geometry", NDM_NAMESPACE_URI, nsr)))
			&& (0 == True.compareToIgnoreCase(param))) {
		    geometry = true;
		}
		// the saved flag is reported whenever saving was requested
		boolean subPathSavedInfo = false;
		if (null != saveSubPathInfo) {
		    subPathSavedInfo = true;
		}
	
		Element element = null;
	
		response = doc.createElement("ndm:subPathResponse");
		resultElement.appendChild(response);
		// Rebinding resultElement makes every following field a child of the new subPathResponse,
		// not of the outer result element.
		resultElement = response;
	
		if (cost) {
		    element = doc.createElement("ndm:cost");
		    // only the first cost is reported
		    element.appendChild(doc.createTextNode(String.valueOf(subPath
			    .getCosts()[0])));
		    resultElement.appendChild(element);
		}
	
		if (isFullPath) {
		    element = doc.createElement("ndm:isFullPath");
		    element.appendChild(doc.createTextNode(String.valueOf(subPath
			    .isFullPath())));
		    resultElement.appendChild(element);
		}
	
		if (startLinkIndex) {
		    element = doc.createElement("ndm:startLinkIndex");
		    element.appendChild(doc.createTextNode(String.valueOf(subPath
			    .getStartLinkIndex())));
		    resultElement.appendChild(element);
		}
	
		if (startPercentage) {
		    element = doc.createElement("ndm:startPercentage");
		    element.appendChild(doc.createTextNode(String.valueOf(subPath
			    .getStartPercentage())));
		    resultElement.appendChild(element);
		}
	
		if (endLinkIndex) {
		    element = doc.createElement("ndm:endLinkIndex");
		    element.appendChild(doc.createTextNode(String.valueOf(subPath
			    .getEndLinkIndex())));
		    resultElement.appendChild(element);
		}
	
		if (endPercentage) {
		    element = doc.createElement("ndm:endPercentage");
		    element.appendChild(doc.createTextNode(String.valueOf(subPath
			    .getEndPercentage())));
		    resultElement.appendChild(element);
		}
	
		if (subPathSavedInfo) {
		    element = doc.createElement("ndm:subPathSaved");
		    element.appendChild(doc.createTextNode(String.valueOf(saved)));
		    resultElement.appendChild(element);
		}
	
		if (geometry) {
		    element = doc.createElement("ndm:geometry");
		    resultElement.appendChild(element);
		    JGeometry geom = null;
		    if (subPath instanceof SpatialSubPath) {
		        if (null != (geom = ((SpatialSubPath) subPath).getGeometry())) {
		            this.addGeometry(doc, element, geom);
		        } else {
		            element.setAttribute("xsi:nil", "true");
		        }
		    } else {
		        element.setAttribute("xsi:nil", "true");
		    }
		}
	
		// The nested path uses the pathRequestParameter flags, and heavySubPath, if present,
		// provides its full links and nodes.
		XMLElement child = this.getPathParamElement(subPathElem, nsr);
		if (null != child) {
		    this.addPathElement(doc, resultElement, subPath.getReferencePath(),
			    heavySubPath, child, nsr);
		}
	
	    } catch (Exception e) {
		throw new LODNetworkException(e);
	    }
	}
    }

    /**
     * Renders each path as a sibling pathResponse, pairing paths[i] with heavyPaths[i] when that
     * entry exists and with null otherwise. A null or empty path array marks the result nil.
     */
    private void addPathElements(XMLDocument doc, Element resultElement,
	    LogicalPath[] paths, LogicalHeavyPath[] heavyPaths,
	    XMLElement pathElem, NSResolver nsr)
	    throws LODNetworkException {
	if ((null == paths) || (0 == paths.length)) {
	    resultElement.setAttribute("xsi:nil", "true");
	    return;
	} else {
	    try {
		for (int i = 0; i < paths.length; i++) {
		    if ((null != heavyPaths) && (heavyPaths.length > i)){
		    this.addPathElement(doc, resultElement, paths[i], heavyPaths[i],
			    pathElem, nsr);
		    }else{
			    this.addPathElement(doc, resultElement, paths[i], null,
				    pathElem, nsr);
			    
		    }
		}
	    } catch (Exception e) {
		throw new LODNetworkException(e);
	    }
	}
    }

    /**
     * Renders one ndm:pathResponse from the pathRequestParameter flags. Links and nodes are
     * included when linksRequestParameter or nodesRequestParameter is present: either as
     * space-separated ids when onlyLinkID or onlyNodeID is "true", or as full elements taken from
     * the heavy path. Without a heavy path, the full form writes nothing. Any failure is logged
     * and wrapped.
     */
    private void addPathElement(XMLDocument doc, Element resultElement,
	    LogicalPath path, LogicalHeavyPath subHeavyPath,
	    XMLElement pathElem, NSResolver nsr)
	    throws LODNetworkException {
        
        if (null == path) {
            resultElement.setAttribute("xsi:nil", "true");
            return;
        } else {
            try {
        		final String True = "true";
        		
        		Element response;
        		
        		String param = null;
        		
        	    boolean name = false;
        	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
        	            pathElem, "name", NDM_NAMESPACE_URI, nsr)))
        	            && (0 == True.compareToIgnoreCase(param))) {
        	        name = true;
        	    }
        	    boolean type = false;
        	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
        	            pathElem, "type", NDM_NAMESPACE_URI, nsr)))
        	            && (0 == True.compareToIgnoreCase(param))) {
        	        type = true;
        	    }
        	    boolean cost = false;
        	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
        	            pathElem, "cost", NDM_NAMESPACE_URI, nsr)))
        	            && (0 == True.compareToIgnoreCase(param))) {
        	        cost = true;
        	    }
        	    boolean isSimple = false;
        	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
        	            pathElem, "isSimple", NDM_NAMESPACE_URI, nsr)))
        	            && (0 == True.compareToIgnoreCase(param))) {
        	        isSimple = true;
        	    }
        	    boolean startNodeID = false;
        	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
        	            pathElem, "startNodeID", NDM_NAMESPACE_URI, nsr)))
        	            && (0 == True.compareToIgnoreCase(param))) {
        	        startNodeID = true;
        	    }
        	    boolean endNodeID = false;
        	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
        	            pathElem, "endNodeID", NDM_NAMESPACE_URI, nsr)))
        	            && (0 == True.compareToIgnoreCase(param))) {
        	        endNodeID = true;
        	    }
        	    boolean noOfLinks = false;
        	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
        	            pathElem, "noOfLinks", NDM_NAMESPACE_URI, nsr)))
        	            && (0 == True.compareToIgnoreCase(param))) {
        	        noOfLinks = true;
        	    }
        	    boolean geometry = false;
        	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
        	            pathElem, "geometry", NDM_NAMESPACE_URI, nsr)))
        	            && (0 == True.compareToIgnoreCase(param))) {
        	        geometry = true;
        	    }
        	    boolean getLinks = false;
        	    boolean onlyLinkID = false;
        	    XMLElement linksParamElem = null;
        	    if (null != (linksParamElem = this.getLinksParamElement(pathElem,
        	            nsr))) {
        	        getLinks = true;
        	        if ((null != (param = XMLAdapter
        	                .getTextFromSimpleChildElement(linksParamElem,
        	                        "onlyLinkID", NDM_NAMESPACE_URI, nsr)))
        	                && (0 == True.compareToIgnoreCase(param))) {
        	            onlyLinkID = true;
        	        }
        	    }
        	    boolean getNodes = false;
        	    boolean onlyNodeID = false;
        	    XMLElement nodesParamElem = null;
        	    if (null != (nodesParamElem = this.getNodesParamElement(pathElem,
        	            nsr))) {
        	        getNodes = true;
        	        if ((null != (param = XMLAdapter
        	                .getTextFromSimpleChildElement(nodesParamElem,
        	                        "onlyNodeID", NDM_NAMESPACE_URI, nsr)))
        	                && (0 == True.compareToIgnoreCase(param))) {
        	            onlyNodeID = true;
        	        }
        	    }
        	
        	    // add information about the path to the document
        	    response = doc.createElement("ndm:pathResponse");
        	    resultElement.appendChild(response);
        	
        	    Element node = response;
        	    Element element = null;
        	    
        	    // Both id arrays are fetched up front; noOfLinks reports linkIDs.length and the
        	    // id-only lists iterate these arrays.
        	    long[] linkIDs = path.getLinkIds();
        	    
        	    long[] nodeIDs = path.getNodeIds();
        	    
        	    if (cost) {
        	        element = doc.createElement("ndm:cost");
        		    // only the first cost is reported
        		    element.appendChild(doc.createTextNode(String.valueOf(path.getCosts()[0])));
        		    node.appendChild(element);
        	    }
        	    
        	    if (isSimple) {
        	        element = doc.createElement("ndm:isSimple");
        	        element.appendChild(doc.createTextNode(String.valueOf(path.isSimple())));
        	        node.appendChild(element);
        	    }
        	    
        	    if (startNodeID) {
        	        element = doc.createElement("ndm:startNodeID");
        	        element.appendChild(doc.createTextNode(String.valueOf(path.getStartNodeId())));
        	        node.appendChild(element);
        	    }
        	    
        	    if (endNodeID) {
        	        element = doc.createElement("ndm:endNodeID");
        	        element.appendChild(doc.createTextNode(String.valueOf(path.getEndNodeId())));
        	        node.appendChild(element);
        	    }
        	    
        	    if (noOfLinks) {
        	        element = doc.createElement("ndm:noOfLinks");
        	        element.appendChild(doc.createTextNode(String.valueOf(linkIDs.length)));
        	        node.appendChild(element);
        	    }
        	    
        	    // Link ids 5 and 9 give the text "5 9 ", including the trailing space, when
        	    // onlyLinkID is set. Otherwise each heavy-path link becomes a linkResponse
        	    // formatted by the nested linkRequestParameter.
        	    if (getLinks) {
        	        if (onlyLinkID) {
        		    element = doc.createElement("ndm:linkIDs");
        		    StringBuffer buffer = new StringBuffer();
        		    for (int i = 0; i < linkIDs.length; i++) {
        			buffer.append(linkIDs[i]).append(" ");
        		    }
        		    element.appendChild(doc.createTextNode(buffer.toString()));
        		    node.appendChild(element);
        	        } else {
        		    // check subheavy path
        	            if (null != subHeavyPath) {
        		        XMLElement linkParamElem = this.getLinkParamElement(linksParamElem, nsr);
        		        LogicalLink[] links = subHeavyPath.getLinks();
        		        for (int i = 0; i < links.length; i++) {
        		            node = response;
        		            this.addLinkElement(doc, node, links[i], linkParamElem,
        				    nsr);
        		        }
        	            }
        	        }
        	    }
        	    
        	    // Nodes follow the link block, so in the output they come after the links. The
        	    // same choice applies: an id list from the path itself, or full nodeResponse
        	    // elements from the heavy path.
        	    if (getNodes) {
        	        if (onlyNodeID) {
        		    element = doc.createElement("ndm:nodeIDs");
        		    StringBuffer buffer = new StringBuffer();
        		    for (int i = 0; i < nodeIDs.length; i++) {
        			buffer.append(nodeIDs[i]).append(" ");
        		    }
        		    element.appendChild(doc.createTextNode(buffer.toString()));
        		    node.appendChild(element);
        	        }
        	        else {
        		    // check subheavy path
        		    if (null != subHeavyPath) {
        			XMLElement nodeParamElem = this.getNodeParamElement(nodesParamElem, nsr);
        			LogicalNode[] nodes = subHeavyPath.getNodes();
        			for (int i = 0; i < nodes.length; i++) {
        			     node = response;
        			     this.addNodeElement(doc, node, nodes[i], nodeParamElem,
        					    nsr);
        			}
        		    }
        	        }
        	    }
        	    
        	    // The geometry element is appended to response, which node still refers to, so it
        	    // comes after all link and node content.
        	    if (geometry) {
        	        element = doc.createElement("ndm:geometry");
        	        node.appendChild(element);
        	        JGeometry geom = null;
        	        if (path instanceof SpatialPath) {
        		    if (null != (geom = ((SpatialPath)path).getGeometry())){
        		    this.addGeometry(doc, element,geom);
        		    }
        		    else{
       		             element.setAttribute("xsi:nil", "true");
        		    }
        	        }
        	        else{
   		             element.setAttribute("xsi:nil", "true");
        	        }
        	    }
        	
            } catch (Exception e) {
        	logger.error(e);
        	throw new LODNetworkException(e);
            }    
        }
    }

    /**
     * Writes a point or line geometry as GML with ordinates in coordinates text; any other
     * geometry type throws LODNetworkException. For a 2D line with ordinates [1, 2, 3, 4], each
     * point is written as "1.0,2.0" and "3.0,4.0" with its trailing comma removed, joined by
     * spaces, giving "1.0,2.0 3.0,4.0".
     */
    private void addGeometry(XMLDocument doc, Node node, JGeometry geom) 
    throws LODNetworkException {
	Element gmlElement = null;
	String typeName = null;
	if (geom.getType() == JGeometry.GTYPE_POINT){
		typeName = "Point";
	}else if (geom.getType() == JGeometry.GTYPE_CURVE) {
		typeName = "LineString";	
	}else {
	    throw new LODNetworkException("Attempt to serialize a geometry type that is not supported!!");
	}
	Element coordinateElement = null;

	StringBuffer coord = new StringBuffer();
	double[] ordinates = geom.getOrdinatesArray();
	int numDim = geom.getDimensions();

	// A point may have no ordinate array and keep its coordinates in the separate point field, so
	// that field is used instead.
	if (ordinates==null && geom.getType() == JGeometry.GTYPE_POINT){
		ordinates = geom.getPoint();
	}
	
	// Integer division groups the flat ordinate array by dimension count, for example 6 ordinates
	// in 3D give 2 points.
	int numPoints = ordinates.length / numDim;

	// ordinates of a point are separated by ',' and points by ' '
	for (int q = 0; q < numPoints; q++) {
	    int index = q * numDim;
	    for (int s = 0; s < numDim; s++) {
		coord.append(String.valueOf(ordinates[index + s]));
		coord.append(',');
	    }
	    coord.deleteCharAt(coord.length() - 1);
	    coord.append(' ');
	}
	// This removes the space after the final point, so the text has no trailing separator.
	coord.deleteCharAt(coord.length() - 1);

	
	
	gmlElement = doc.createElement("gml:" + typeName);
	node.appendChild(gmlElement);
	node = gmlElement;
	coordinateElement = doc.createElement("gml:coordinates");
	coordinateElement.appendChild(doc.createTextNode(coord.toString()));
	node.appendChild(coordinateElement);
    }

    /**
     * Loads the named schema as a class resource, throwing IOException when it is not found, and
     * parses the writer's toString() text against it. Only an XMLParseException is rethrown; any
     * other SAXException ends the method without an error.
     */
    private void validateOutputXML(Writer out, String schema)
	    throws Exception {
	try {
	    // Set up the parser
	    URL url = this.getClass().getResource(schema);
	    if (null == url) {
		throw new IOException(
			"ClassLoader could not find XML Scheam "
				+ "file networkAnalysis.xsd");
	    }
	    XSDBuilder sd = new XSDBuilder();
	    XMLSchema xs = sd.build(url);
	    DOMParser p = new DOMParser();
	    p.setXMLSchema(xs);
	    // schema validation mode
	    p.setValidationMode(3);
	    p.setPreserveWhitespace(true);

	    String doc = out.toString();

	    p.parse(new StringReader(doc));
	} catch (SAXException e) {
	    if (e instanceof XMLParseException) {
		throw (XMLParseException) e;
	    }
	}
    }

    /**
     * Finds subpaths from startPoint whose cost stays within the given cost, under an optional
     * constraint. The nil rules match nearestNeighbors. Otherwise geometry upgrade, heavy paths,
     * saving and rendering happen inline, like in nearestReachingNeighbors. cost is required, and
     * a missing one throws NumberFormatException, which is then wrapped.
     */
    private XMLElement withinCost(Connection conn,
		String name, String globalName, XMLElement xml, NSResolver nsr)
		throws LODNetworkException{
	    
	    try{	
		final String True = "true";
	    String param = null;
	    XMLElement subPathElem = this.getSubPathParamElement(xml, nsr);
	    XMLElement saveSubPathElem = this.getSaveSubPathElement(xml, nsr);
	
	    boolean returnNill = false;
	    if (null != subPathElem && null != (param = subPathElem.getAttributeNS(XSI_NAMESPACE_URI,
		    "nil"))) {
		if (0 == True.compareToIgnoreCase(param)) {
		    returnNill = true;
		}
	    }
	
	    boolean geometry = false;
	    if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
		    subPathElem, "geometry", NDM_NAMESPACE_URI, nsr)))
		    && (0 == True.compareToIgnoreCase(param))) {
		geometry = true;
	    }
	
	    XMLElement child = this.getChildElement(xml, nsr, "startPoint");
	    PointOnNet node = this.parsePointOnNetElement(child, nsr);
	    param = XMLAdapter.getTextFromSimpleChildElement(xml,
		    "cost", NDM_NAMESPACE_URI, nsr);
	    double cost = Double.parseDouble(param);
	    
	    param = XMLAdapter.getTextFromSimpleChildElement(xml, "constraintName",
		    NDM_NAMESPACE_URI, nsr);
	    
	    LODNetworkConstraint constraint = null;
	    if ((null != param) && (param.trim().length()>0)) {
		constraint = LODNetworkManager
			.readNetworkConstraint(conn, param);
	    }
	    LogicalSubPath[] paths = null;
	    NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn, name, globalName, null);
	    NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);

	    paths = na.withinCost(node, cost, constraint, null);
	    
	    
	    XMLDocument doc = new XMLDocument();
	    XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
	    this.addNetworkNameElement(doc, root, name);
	
	    XMLElement result = this.addResponseElement(doc, root,
		    "ndm:withinCost");
	
	    if ((null == paths) || (paths.length == 0) || (null == subPathElem)
		    || returnNill) {
		result.setAttribute("xsi:nil", "true");
	    } else {

	    LogicalSubPath subpath = null;
        if (geometry) {
            for (int i = 0; i < paths.length; i++) {
        	subpath = networkio.readSpatialSubPath(paths[i]);
        	if (null != subpath) {
        	    paths[i] = subpath;
        	}
            }
        }

        XMLElement pathElem = this.getPathParamElement(subPathElem, nsr);
        // These reference paths stay index-aligned with paths, so each heavy path is rendered with
        // its own subpath.
        LogicalPath[] referencePaths = new LogicalPath[paths.length];
        for (int i = 0; i < paths.length; i++) {
            referencePaths[i] = paths[i].getReferencePath();
        }

        LogicalHeavyPath[] heavyPaths = getLogicalHeavyPaths(pathElem, nsr,
        	networkio, referencePaths);
        boolean[] saved = new boolean[paths.length];

        child = this.getChildElement(xml, nsr, "saveSubPath");
        if (null != child) {
            for (int i = 0; i < paths.length; i++) {
        	saved[i] = saveSubPath(child, nsr, networkio, paths[i]);
            }
        }
	    	    
        addSubPathElements(doc, result, paths, heavyPaths, saved, subPathElem,
            saveSubPathElem, nsr);
	    
	    }
	    return root;
		}catch(Exception e){
			throw new LODNetworkException(e);
		}
    }

    /**
     * Reverse of withinCost: subpaths leading to endPoint within the cost, with the same required
     * cost, constraint handling, nil rules and inline processing.
     */
    private XMLElement withinReachingCost(Connection conn, String name, String globalName,
            XMLElement xml, NSResolver nsr) throws LODNetworkException {

        try {
            final String True = "true";
            String param = null;
            XMLElement subPathElem = this.getSubPathParamElement(xml, nsr);
            XMLElement saveSubPathElem = this.getSaveSubPathElement(xml, nsr);

            boolean returnNill = false;
            if (null != subPathElem && null != (param = subPathElem.getAttributeNS(
                    XSI_NAMESPACE_URI, "nil"))) {
                if (0 == True.compareToIgnoreCase(param)) {
                    returnNill = true;
                }
            }

            boolean geometry = false;
            if ((null != (param = XMLAdapter.getTextFromSimpleChildElement(
                    subPathElem, "geometry", NDM_NAMESPACE_URI, nsr)))
                    && (0 == True.compareToIgnoreCase(param))) {
                geometry = true;
            }

            XMLElement child = this.getChildElement(xml, nsr, "endPoint");
            PointOnNet node = this.parsePointOnNetElement(child, nsr);
            param = XMLAdapter.getTextFromSimpleChildElement(xml, "cost",
                    NDM_NAMESPACE_URI, nsr);
            double cost = Double.parseDouble(param);

            param = XMLAdapter.getTextFromSimpleChildElement(xml,
                    "constraintName", NDM_NAMESPACE_URI, nsr);
            LODNetworkConstraint constraint = null;
            if ((null != param) && (param.trim().length() > 0)) {
                constraint = LODNetworkManager
                        .readNetworkConstraint(conn, param);
            }
            LogicalSubPath[] paths = null;
            NetworkIO networkio = LODNetworkManager.getCachedNetworkIO(conn, name, globalName,
                    null);
            NetworkAnalyst na = LODNetworkManager.getNetworkAnalyst(networkio);

            paths = na.withinReachingCost(node, cost, constraint, null);

            XMLDocument doc = new XMLDocument();
            XMLElement root = this.addAnalysisResponseDocumentRoot(doc, doc);
            this.addNetworkNameElement(doc, root, name);

            XMLElement result = this.addResponseElement(doc,
                    root, "ndm:withinReachingCost");

            if ((null == paths) || (paths.length == 0) || (null == subPathElem)
                    || returnNill) {
                result.setAttribute("xsi:nil", "true");
            } else {

                LogicalSubPath subpath = null;
                if (geometry) {
                    for (int i = 0; i < paths.length; i++) {
                        subpath = networkio.readSpatialSubPath(paths[i]);
                        if (null != subpath) {
                            paths[i] = subpath;
                        }
                    }
                }

                XMLElement pathElem = this.getPathParamElement(subPathElem, nsr);
                LogicalPath[] referencePaths = new LogicalPath[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    referencePaths[i] = paths[i].getReferencePath();
                }

                LogicalHeavyPath[] heavyPaths = getLogicalHeavyPaths(pathElem, nsr,
                        networkio, referencePaths);
                boolean[] saved = new boolean[paths.length];

                child = this.getChildElement(xml, nsr, "saveSubPath");
                if (null != child) {
                    for (int i = 0; i < paths.length; i++) {
                        saved[i] = saveSubPath(child, nsr, networkio, paths[i]);
                    }
                }

                addSubPathElements(doc, result, paths, heavyPaths, saved, subPathElem,
                        saveSubPathElem, nsr);

            }

            return root;
        } catch (Exception e) {
            throw new LODNetworkException(e);
        }
    }

    /**
     * Writes a small standalone result document holding the maximum degree and flushes the writer.
     * The text is built by hand, not through a DOM.
     */
    private static void writeMaxNodeDegreeToXML(int max, Writer out)
	    throws IOException {

	out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	out.write("<ndm:NetworkAnalysisResult xmlns:ndm="
		+ "\"http://xmlns.oracle.com/spatial/network\"\n");
	out.write("             xmlns:gml="
		+ "\"http://www.opengis.net/gml\">\n");
	out.write("  <ndm:MaxNodeDegree>" + max);

	out.write("</ndm:MaxNodeDegree>\n");

	out.write("</ndm:NetworkAnalysisResult>\n");

	out.flush();
    }

    /**
     * Same fixed document as writeMaxNodeDegreeToXML but with an ndm:MinNodeDegree element around
     * the value.
     */
    private static void writeMinNodeDegreeToXML(int max, Writer out)
	    throws IOException {

	out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	out.write("<ndm:NetworkAnalysisResult xmlns:ndm="
		+ "\"http://xmlns.oracle.com/spatial/network\"\n");
	out.write("             xmlns:gml="
		+ "\"http://www.opengis.net/gml\">\n");
	out.write("  <ndm:MinNodeDegree>" + max);

	out.write("</ndm:MinNodeDegree>\n");

	out.write("</ndm:NetworkAnalysisResult>\n");

	out.flush();
    }

    /**
     * Writes the XML declaration and the opening ndm:networkAnalysisResponse tag with the three
     * namespace declarations. It must be paired with writeAnalysisResultFooter to close the
     * element.
     */
    private void writeAnalysisResultHeader(Writer out) throws IOException {

	out.write("<?xml version=\"1.0\" "
		+ "encoding=\"UTF-8\"?>\n");
	out.write("<ndm:networkAnalysisResponse \n"
		+ "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
		+ "    xmlns:ndm=\"http://xmlns.oracle.com/spatial/network\"\n"
		+ "    xmlns:gml" + "=\"http://www.opengis.net/gml\">\n");
    }

    private void writeAnalysisResultFooter(Writer out) throws IOException {
	out.write("</ndm:networkAnalysisResponse>\n");
    }

    /**
     * Opening counterpart for info responses, closed by writeInfoResultFooter.
     */
    private void writeInfoResultHeader(Writer out) throws IOException {

	out.write("<?xml version=\"1.0\" "
		+ "encoding=\"UTF-8\"?>\n");
	out.write("<ndm:networkInfoResponse \n"
		+ "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
		+ "    xmlns:ndm=\"http://xmlns.oracle.com/spatial/network\"\n"
		+ "    xmlns:gml" + "=\"http://www.opengis.net/gml\">\n");
    }

    private void writeInfoResultFooter(Writer out) throws IOException {
	out.write("</ndm:networkInfoResponse>\n");
    }

    /**
     * Returns a string of num spaces, for example 3 gives "   ". Zero or a negative num gives "".
     */
    private static String getSpaceString(int num) {
	String sb = "";
	for (int i = 0; i < num; i++)
	    sb = sb + " ";
	return sb;
    }

    public static Network readNetworkFromXML(Reader in)
	    throws IOException, XMLException, XMLParseException, XSDException,
	    LODNetworkException {

	    return null;
    }

    public static void writeNetworkToXML(Network network, Writer out)
	    throws IOException, LODNetworkException {

    }

    /**
     * Serializes a DOM node through an identity Transformer into a byte buffer. The bytes are
     * turned into text with the platform default charset. Any failure is logged and null is
     * returned.
     */
    public static String xml2String(Node doc) {
	TransformerFactory tf = TransformerFactory.newInstance();
	Transformer transformer;
	try {
	    transformer = tf.newTransformer();
	    DOMSource source = new DOMSource(doc);
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    StreamResult result = new StreamResult(os);
	    transformer.transform(source, result);
	    return os.toString();
	} catch (Exception e) {
	    logger.error(e);
	}
	return null;
    }

}
