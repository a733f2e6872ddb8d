/*
 * Answers HTTP GET requests for a WFS with one of four things: capabilities, the stored XSD of an
 * XMLType column, a generated wrapper XSD for such a column, or DescribeFeatureType schemas for
 * one feature type id or a comma-separated list of them. doGet reads configuration through
 * WSProperties and fills WFSConstants once through setConstants. It then gets a CacheManager and
 * an admin connection from CacheLoader, loading the cache from a JNDI data source if it is
 * missing. Generated schemas are written to MDSYS tables with their generation timestamps and kept
 * in the cache tables, so later requests reuse them until the feature's update time is newer. Any
 * exception becomes an OGC ServiceExceptionReport on the same output stream.
 */
package oracle.spatial.ws.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.DescribeFeatureType;
import oracle.spatial.wfs.WFSAdmin;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xdb.XMLType;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

/**
 * This class provides support for
 * 1) HTTP GET interface for WFS
 * 2) XSD for feature types including wrapper XSD for XMLType column.
 */ 



public class WFSServlet extends HttpServlet
{
  /**
   * The cache the latest request worked on. Each request reads its own reference of it, so a
   * request that finds the cache not yet loaded does not clear it under another.
   */
  public static CacheManager cacheManager = null;

  private static Logger logger = Logger.getLogger("oracle.spatial.ws.servlet.WFSServlet");

  // one instance for all requests: DriverManager registers the same instance only once
  private static OracleDriver driver = new OracleDriver();

   /**
    * Keys of the per-request property table. doGet joins SERVICE_URI_PREFIX to the GET pattern and
    * to the service pattern to build the URLs advertised in capabilities.
    */
   public static final String PROP_SERVICE_URI_PREFIX = "SERVICE_URI_PREFIX";
   public static final String PROP_WFS_URI_PATTERN = "WFS_GET_URI_PATTERN";
   public static final String PROP_CSW_URI_PATTERN = "CSW_GET_URI_PATTERN";
   public static final String PROP_SERVICE_URI_PATTERN = "SERVICE_URI_PATTERN";

  /**
   * Checks the request kinds in a fixed order, and the first match writes its document and
   * returns. The order is REQUEST=GetCapabilities, then xmlTypeId, then xmlTypeWrapperId, then a
   * list of feature type ids, then a single id. For example, a request carrying both xmlTypeId and
   * featureTypeId gets the XMLType XSD.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {	 
    logger.finest("Enter doGet(...)");
	// The stream is taken before the try so that the catch block can write the exception report to
	// it.
	ServletOutputStream out = res.getOutputStream();

	try {
	  WFSProcessor.loadExceptionMessageBundle();  // to load exception message files, otherwise exception text empty.
      Hashtable hash = WSProperties.getProperties(req,isXMLInterface());

      String            serviceURIPrefix = (String)hash.get(PROP_SERVICE_URI_PREFIX);
      String            wfsGetURIPattern = (String)hash.get(PROP_WFS_URI_PATTERN);
      String            wfsServiceURIPattern = (String)hash.get(PROP_SERVICE_URI_PATTERN);
      logger.debug("getURI :" + "http://" +
                   req.getServerName() +
                   ":" + req.getServerPort() + "/" + "wfsservlet");
      logger.debug("postURI :" + "http://" +
                   req.getServerName() +
                   ":" + req.getServerPort() + "/" +
                   "SpatialWS051103-context-root/SpatialWS051103SoapHttpPort");
      logger.debug("getURI :" + "http://" +
                   req.getServerName() +
                   ":" + req.getServerPort() + "/" + wfsGetURIPattern);
      logger.debug("postURI :" + "http://" +
                   req.getServerName() +
                   ":" + req.getServerPort() + "/"+wfsServiceURIPattern);
 
	  // Base URI handed to the wrapper XSD and DescribeFeatureType generators. Without a prefix it
	  // is the WFS_SERVLET_DIR property. Otherwise it is prefix plus GET pattern, e.g. "P/" and
	  // "get" give "P/get".
	  String servletURI = "";

      if (serviceURIPrefix == null)
        servletURI = WSProperties.getProperty("WFS_SERVLET_DIR");
      else 
        servletURI = serviceURIPrefix + wfsGetURIPattern;

      // Runs before any schema is generated, so that the WFSConstants directories used in schema
      // references and in the exception report's schemaLocation are filled in.
      setConstants();
      
      String cacheId         = WSProperties.getProperty("WFS_CACHE_ID");
      String adminConnName   = WSProperties.getProperty("WFS_ADMIN_CONN_NAME");
        
      DriverManager.registerDriver(driver);
      OracleConnection adminConn = null;

      // If no cache exists for the id, the admin data source is looked up by its JNDI name and its
      // connection loads the cache, which is then fetched again. Otherwise the connection kept
      // with the cache is reused. This method never closes adminConn.
      CacheManager cacheManager = CacheLoader.getCache(cacheId);

      if (cacheManager == null)
      {
         DataSource ds = (DataSource)((new InitialContext()).lookup(adminConnName));

         adminConn = (OracleConnection)ds.getConnection();        
         CacheLoader.load(cacheId,adminConn); 
         cacheManager = CacheLoader.getCache(cacheId);
     }
     else
         adminConn = (OracleConnection)CacheLoader.getCacheConnection(cacheId);

     WFSServlet.cacheManager = cacheManager;

     // Set before anything is written; the exception report is XML too, so one content type covers
     // both outcomes.
     res.setContentType("text/xml");

     // -1 means no single id was given; an empty featureTypeIds list must also hold for the
     // invalid-input check further down.
     int featureTypeId = -1;
     ArrayList featureTypeIds = new ArrayList();
     String xmlTypeId = null;
     String xmlTypeWrapperId = null;
     String request = null;
     String version = null;
     String service = null;
       
      if (req.getParameter("featureTypeId") != null)
      {
         // With a comma the value is split into Integers and featureTypeId stays -1. For example,
         // "3,7" gives [3,7] and "3," gives [3], since StringTokenizer skips empty tokens. Without
         // a comma, "5" gives featureTypeId 5. A non-numeric value throws and is reported through
         // the catch block.
         if (req.getParameter("featureTypeId").indexOf(",") > -1)
          {
          StringTokenizer st = new StringTokenizer(req.getParameter("featureTypeId"),",");

          while (st.hasMoreTokens())
          {
          featureTypeIds.add(new Integer(st.nextToken()));
          }
        }
         else
         {
         featureTypeId = new Integer(req.getParameter("featureTypeId")).intValue();
         }
  
      }



      if (req.getParameter("xmlTypeId") != null)
        xmlTypeId = req.getParameter("xmlTypeId");

      if (req.getParameter("xmlTypeWrapperId") != null)
        xmlTypeWrapperId = req.getParameter("xmlTypeWrapperId");

      String paramName = null;

      // Only REQUEST, SERVICE and VERSION are matched by name regardless of case. The id
      // parameters above must match exactly, and the values compared below are still
      // case-sensitive. If a name repeats in different cases, the last one enumerated wins.
      Enumeration en = req.getParameterNames();
      
      while (en.hasMoreElements())
       {
         paramName = (String)en.nextElement();

         if (paramName != null)
         {
           if (paramName.toUpperCase().equals("REQUEST"))
            request = req.getParameter(paramName);

          if (paramName.toUpperCase().equals("SERVICE"))
            service = req.getParameter(paramName);

          if (paramName.toUpperCase().equals("VERSION"))
            version = req.getParameter(paramName);
         }
       }

      // A missing VERSION is accepted, and any other value than "1.0.0" is rejected. SERVICE must
      // be exactly "WFS" or an exception is thrown.
      if ((request != null) && (request.equals("GetCapabilities")))
       {
         if ((service != null) && (service.equals("WFS")))
         {
           if ((version != null) &&
               (!version.equals("1.0.0"))) 
            throw new Exception("This version is not supported.");              
        
           // The capabilities document advertises GET and service URLs made of the configured
           // prefix followed by each pattern.
           XMLDocument capabilities = cacheManager.computeWFSCapabilities(adminConn,serviceURIPrefix+wfsGetURIPattern,serviceURIPrefix+wfsServiceURIPattern);
       
           // The document is printed into a buffer and copied to the response only after printing
           // succeeds, so a failure leaves the stream empty for the exception report. The other
           // branches follow the same pattern.
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           capabilities.getDocument().print(baos);
           baos.close();
           baos.writeTo(out);
       
           return; 
         }
         else
           throw new Exception("SERVICE parameter needs to be provided.");              
       }


      // The XMLType info table is keyed by Integer id; each entry is a Hashtable whose
      // "xmlTypeXsd" entry is the column's schema.
      if (xmlTypeId != null)
       {
          Hashtable tableXMLTypeInfo = cacheManager.getXMLTypeInfoHt();
          
          XMLDocument xsdDocument = null;

        if (tableXMLTypeInfo.get(new Integer(xmlTypeId)) != null)
          xsdDocument = (XMLDocument)((Hashtable)tableXMLTypeInfo.get(new Integer(xmlTypeId))).get("xmlTypeXsd");
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        xsdDocument.print(baos);
        baos.close();
        baos.writeTo(out);

        return;
     }

     // The cached wrapper XSD is only a candidate; the timestamps read from
     // WFS_FeatureTypeXMLCOLINFO$ decide whether it is still current. If no row is found, the
     // cached document is kept, and if there is none it is generated.
     if (xmlTypeWrapperId != null)
     {
        Hashtable tableXMLTypeInfo = cacheManager.getXMLTypeInfoHt();
             
        XMLDocument xsdDocument = null;

        if (tableXMLTypeInfo.get(new Integer(xmlTypeWrapperId)) != null)
          xsdDocument = (XMLDocument)((Hashtable)tableXMLTypeInfo.get(new Integer(xmlTypeWrapperId))).get("xmlTypeWrapperXsd");

        OracleResultSet rs = null;
        OraclePreparedStatement pstmt = null;
        Timestamp lastUpdateTS = null;
        Timestamp lastWrapperGenerateTS = null;
             
        // Both statements are closed in finally even when the query throws, because adminConn
        // stays open past this request.
        try {
             pstmt = (OraclePreparedStatement)adminConn.prepareStatement(" select lastUpdateTS, lastWrapperGenerateTS from MDSYS.WFS_FeatureTypeXMLCOLINFO$ "+
                                                                                              " where  id = ? ");    
             pstmt.setInt(1,(new Integer(xmlTypeWrapperId)).intValue());

             logger.finest("DB Command :  select lastUpdateTS, lastWrapperGenerateTS from MDSYS.WFS_FeatureTypeXMLCOLINFO$ "+
                           " where  id = ? ");    
             logger.finest("Parameter 1 : " + (new Integer(xmlTypeWrapperId)).intValue());

             rs = (OracleResultSet)pstmt.executeQuery();
             
             if (rs.next())
             {
              lastUpdateTS = rs.getTimestamp(1);
              lastWrapperGenerateTS = rs.getTimestamp(2);
  
              // first time (i.e. lastWrapperGenerateTS would be null); if lastUpdateTS after earlier generation then re-generate
              if ((lastWrapperGenerateTS == null) ||
                  ((lastWrapperGenerateTS != null) && (lastUpdateTS.after(lastWrapperGenerateTS))))
              xsdDocument = null;                    
             }
           }
           finally
           {
           if (rs != null)
            rs.close();
         
           if (pstmt != null)
            pstmt.close(); 
           }

        // Regeneration builds an XMLSchema from the column's stored XSD, resolving references
        // against WFS_XSD_DIR. It derives the wrapper column and root element names, builds the
        // wrapper document and stores it, then answers and caches it.
        if (xsdDocument == null)
        {
         Hashtable xmlTypeInfo = (Hashtable)tableXMLTypeInfo.get(new Integer(xmlTypeWrapperId));

         XMLDocument document = (XMLDocument)((Hashtable)tableXMLTypeInfo.get(new Integer(xmlTypeWrapperId))).get("xmlTypeXsd");
         XSDBuilder builder = new XSDBuilder();

         XMLSchema schema = builder.build(document, new URL(WSProperties.getProperty("WFS_XSD_DIR")));

         // create a wrapper schema

         String tgtNamespace  = (String)xmlTypeInfo.get(CacheConstants.NAMESPACEURL);  // namespace uri
         int    xmlTypeFtId   = ((Integer)xmlTypeInfo.get(CacheConstants.FEATURETYPEID)).intValue();
         String colName       = (String)xmlTypeInfo.get(CacheConstants.COLUMNNAME);
         
         logger.debug("colName : " + colName);

         // For example, feature type 12, column "DOC" and object path ["A","B"] give
         // "ft_12_DOC_A_B".
         String wrapperColName = generateWrapperColName(xmlTypeFtId, colName, (ArrayList)xmlTypeInfo.get(CacheConstants.OBJPATHINFO));

         logger.debug("wrapperColName : " + wrapperColName);

         String rootElementName = getRootElemName(schema);
 
         logger.debug("rootElemName : " + rootElementName);

         XMLDocument wrapperDocument =  WFSAdmin.registerXMLTypeColumn(schema,rootElementName,tgtNamespace,wrapperColName,xmlTypeWrapperId,servletURI); 

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         wrapperDocument.print(baos);
         baos.close();              

         logger.debug("wrapper XSD: " + baos.toString());

         // The same serialized text feeds the stored XMLType, the debug log and the response, so
         // the client receives exactly what was saved.
         XMLType wrapperXML = new XMLType(adminConn,baos.toString());
                
         try {
               // Stamping lastWrapperGenerateTS with sysdate makes the check above treat this
               // wrapper as current until lastUpdateTS moves past it.
               pstmt = (OraclePreparedStatement)adminConn.prepareStatement(" update MDSYS.WFS_FeatureTypeXMLCOLINFO$ set xsdWrapperDesc = ?, lastWrapperGenerateTS = sysdate "+
                                                                               " where id = ? ");
               pstmt.setObject(1,wrapperXML);
               pstmt.setInt(2,(new Integer(xmlTypeWrapperId)).intValue());

               logger.finest("DB Command :  update MDSYS.WFS_FeatureTypeXMLCOLINFO$ set xsdWrapperDesc = ?, lastWrapperGenerateTS = sysdate "+
                                                                               " where id = ? ");
               logger.finest("Parameter : 1 :" + wrapperXML.getStringVal());
               logger.finest("Parameter : 2 :" + (new Integer(xmlTypeWrapperId)).intValue());

               pstmt.executeUpdate();

             }
             finally
             {
               if (pstmt != null)
                pstmt.close(); 
             }

          // Written only after the update succeeded; if the update throws, the client gets the
          // exception report instead. Caching afterwards lets the next request skip the build when
          // the timestamps still allow it.
          baos.writeTo(out);

          xmlTypeInfo.put("xmlTypeWrapperXsd", wrapperDocument);
         }
         else
         {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          xsdDocument.print(baos);
          baos.close();
          baos.writeTo(out);
         }

              
         return;
      }
        else if ((featureTypeId == -1) &&
                 (featureTypeIds == null || featureTypeIds.size() == 0))
          throw new Exception("Invalid input provided.");

        // Every listed id contributes its name segment, but the referenced schema is loaded only
        // for the first id. For example, ids [3,7] keep the elements of both names in the first
        // type's schema, and removeRedundantXSDElements drops the rest.
        if (featureTypeIds.size() > 0)
        {
           ArrayList ftNamesList = new ArrayList();
           String ftName = null;
           Document xsdDoc = null;

           for (int i = 0; i < featureTypeIds.size(); i ++)
           {
             ftName = cacheManager.getFtIdNameMap().get(featureTypeIds.get(i));

             ftNamesList.add(cacheManager.getNameSegment(ftName));
 
             if (xsdDoc == null)
             {
             String ftRefNsUrlSegment = cacheManager.getftXSDRef(ftName);
             xsdDoc = cacheManager.getftRefXSD(ftRefNsUrlSegment); 
             }
           }
        
         DescribeFeatureType.removeRedundantXSDElements(xsdDoc,ftNamesList);

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ((XMLDocument)xsdDoc).print(baos);
         baos.close();

         baos.writeTo(out);
         
         return; 

     }

     // The id-to-name map is keyed by Integer; an id not in it is rejected.
     String fullQualifiedFtName = cacheManager.getFtIdNameMap().get(new Integer(featureTypeId));

     if (fullQualifiedFtName == null)
       throw new Exception("Invalid feature type id provided.");

     String ftNsUrlSegment = cacheManager.getNsUrlSegment(fullQualifiedFtName);
     String ftName = cacheManager.getNameSegment(fullQualifiedFtName);

     // Document-based feature types without an XSD reference return their cached
     // DescribeFeatureType document unchanged. Those with a reference return the referenced schema
     // pruned to this one name.
     if (cacheManager.isDocBasedFeatureType(fullQualifiedFtName))
     {
        String ftRefNsUrlSegment = cacheManager.getftXSDRef(fullQualifiedFtName);

        if (ftRefNsUrlSegment == null)
        {
          Hashtable ftTable = cacheManager.getFeatureTypeTable().get(fullQualifiedFtName);

          Document describeFeatureTypeDom = (Document)ftTable.get(CacheConstants.DESCRIBEFEATURETYPE);

          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          ((XMLDocument)describeFeatureTypeDom).print(baos);
          baos.close();

          baos.writeTo(out);
          return;
        }
        else
        {
         ArrayList ftNameList = new ArrayList();
         String nameSegment = cacheManager.getNameSegment(fullQualifiedFtName);

         ftNameList.add(nameSegment);

         Document xsdDoc = cacheManager.getftRefXSD(ftRefNsUrlSegment);

         DescribeFeatureType.removeRedundantXSDElements(xsdDoc,ftNameList);

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ((XMLDocument)xsdDoc).print(baos);
         baos.close();

         baos.writeTo(out);
          
         return; 
        }

     }

     // Relational feature types: the cached schema is reused only if its generation time is not
     // before the last feature update, so equal times count as current.
     cacheManager.printTable();

     Hashtable featureTypeTable = null;

     featureTypeTable = cacheManager.getFeatureTypeTable().get(fullQualifiedFtName);

     logger.debug("fullQualifiedFtName  : " + fullQualifiedFtName);

     if (featureTypeTable == null)
      throw new Exception("Invalid feature type id provided.");
   
     Document describeFeatureTypeDom = (Document)featureTypeTable.get(CacheConstants.DESCRIBEFEATURETYPE);
     XMLElement xsdElement = null;
     
     // For example, generated at 10:00 and updated at 09:00 means reuse; an update at 10:05 means
     // regenerate.
     if ((describeFeatureTypeDom != null) &&
           (!((Timestamp)featureTypeTable.get(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS)).before((Timestamp)featureTypeTable.get(CacheConstants.LASTFEATUREUPDATETS))))
     {
     xsdElement = (XMLElement)describeFeatureTypeDom.getDocumentElement();   
     }
     else   
    {
     describeFeatureTypeDom = DescribeFeatureType.generateFeatureTypeXSD(adminConn,ftNsUrlSegment,ftName,cacheManager,servletURI);

     xsdElement = (XMLElement)describeFeatureTypeDom.getDocumentElement();

     OracleCallableStatement cstmt = null;
     Timestamp lastUpdateTS = null;
     Timestamp genTS = null;

     try {
          // One PL/SQL block stores the new schema with a sysdate stamp and reads both timestamps
          // back in one round trip. Placeholder 1 is the schema, 2 and 3 are the id, and 4 and 5
          // are OUT timestamps. The cache therefore holds the database's times, not the JVM clock.
          String xsdevalSql = " declare t1 timestamp(6); t2 timestamp(6); "+
                              " begin " +
                              " update mdsys.WFS_FeatureType$ set DESCRIBEFEATURETYPE = ?, LASTDESCRIBEFEATURETYPEGENTS = sysdate where featureTypeId = ?; " +
                              " select LASTDESCRIBEFEATURETYPEGENTS, LASTFEATUREUPDATETS into t1, t2 from mdsys.WFS_FeatureType$ " +
                              " where featureTypeId = ?; "+ 
                              " ? := t1; " +
                              " ?:= t2; " +
                              " end; ";

          cstmt = (OracleCallableStatement)adminConn.prepareCall(xsdevalSql);

          StringWriter xsdsw = new StringWriter();
          ((XMLDocument)xsdElement.getOwnerDocument()).print(new PrintWriter(xsdsw));

          XMLType xsdXml = new XMLType(adminConn,xsdsw.toString());

          cstmt.setObject(1,xsdXml);
          cstmt.setInt(2,featureTypeId);   
          cstmt.setInt(3,featureTypeId);   
          cstmt.registerOutParameter(4, Types.TIMESTAMP);
          cstmt.registerOutParameter(5, Types.TIMESTAMP);

          logger.finest("DB Command : declare t1 timestamp(6); t2 timestamp(6); "+
                        " begin " +
                        " update mdsys.WFS_FeatureType$ set DESCRIBEFEATURETYPE = ?, LASTDESCRIBEFEATURETYPEGENTS = sysdate where featureTypeId = ?; " +
                        " select LASTDESCRIBEFEATURETYPEGENTS, LASTFEATUREUPDATETS into t1, t2 from mdsys.WFS_FeatureType$ " +
                        " where featureTypeId = ?; "+ 
                        " ? := t1; " +
                        " ?:= t2; " +
                        " end; ");
          logger.finest("Parameter 1 :  " + xsdXml.getStringVal()); 
          logger.finest("Parameter 2 :  " + featureTypeId);
          logger.finest("Parameter 3 :  " + featureTypeId);
          logger.finest("Parameter 4 :  OUT Types.TIMESTAMP");
          logger.finest("Parameter 5 :  OUT Types.TIMESTAMP");

          cstmt.execute();
          
          genTS = cstmt.getTimestamp(4);
          lastUpdateTS = cstmt.getTimestamp(5);             
          }
          finally
          {
            if (cstmt != null)
              cstmt.close();
          }
  
          // Only timestamps that came back non-null replace the cached ones. Storing the new
          // document with its generation time lets the next request pass the reuse check above.
          if (genTS != null)
              featureTypeTable.put(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS, genTS);
          if (lastUpdateTS != null)
      	      featureTypeTable.put(CacheConstants.LASTFEATUREUPDATETS, lastUpdateTS);  

          if (xsdElement != null)
            featureTypeTable.put(CacheConstants.DESCRIBEFEATURETYPE, (XMLDocument)xsdElement.getOwnerDocument());
     }
    
     ByteArrayOutputStream baos = new ByteArrayOutputStream();
     ((XMLDocument)xsdElement.getOwnerDocument()).print(baos);
     baos.close();
     baos.writeTo(out);
   }
   catch (Exception e)
   {
   // Every failure gets the same report code, WFS-1042: bad numbers, unknown ids, database errors,
   // an unsupported version. Its text comes from the message bundle loaded at the start of the
   // try, and the exception's own message goes only to the log.
   logger.fatal(e);
   
   // report the failure to the client as an OGC service exception
   
   XMLDocument xmlDoc = new XMLDocument();
                                       
       XMLElement rootNode = null;
                                          
       rootNode = (XMLElement)xmlDoc.createElementNS(CacheConstants.OGC_URL, "ogc:ServiceExceptionReport");
              
       ((XMLDocument)rootNode.getOwnerDocument()).setEncoding("UTF-8");
       
      	// The schemaLocation uses WFSConstants.XSD_DIR as it stands now, which setConstants has
      	// filled only if the failure happened after that call.
      	rootNode.setAttribute("version","1.2.0");    	           	       	
       rootNode.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xsi",CacheConstants.XSI_URL);                         
       rootNode.setAttribute("xsi:schemaLocation","http://www.opengis.net/ogc "+WFSConstants.XSD_DIR+"OGC-exception.xsd");
       
 	     xmlDoc.appendChild(rootNode);
       
       XMLElement node = null;
                                                
       node = (XMLElement)xmlDoc.createElementNS(CacheConstants.OGC_URL, "ogc:ServiceException");
       rootNode.appendChild(node);
	    
       node.setAttribute("code","WFS-1042");
       
      	node.appendChild(xmlDoc.createTextNode(WFSProcessor.getExceptionCode("WFS-1042")));	


    ByteArrayOutputStream baos = new ByteArrayOutputStream();
     ((XMLDocument)rootNode.getOwnerDocument()).print(baos);
     baos.close();
     baos.writeTo(out);
   }
  }


 /**
  * Builds "ft_" + id + "_" + colName and appends "_" plus each object path segment in order. A
  * null or empty path adds nothing, e.g. 12 and "DOC" give "ft_12_DOC".
  */
 public String generateWrapperColName(int featureTypeId, 
                                      String colName,
                                      ArrayList objPathInfo)

  {
  String wrapperColName = "";

  wrapperColName = wrapperColName + "ft_" + featureTypeId + "_" + colName;

  if (objPathInfo != null)
   {
   for (int i = 0; i < objPathInfo.size(); i++)
     wrapperColName = wrapperColName + "_" + (String)objPathInfo.get(i);
   }

  return wrapperColName;

  }
    
 /**
  * Returns the name of the first element declared for the schema's target namespace. An empty
  * or absent target namespace is looked up in the node table under the key "".
  */
 public String getRootElemName(XMLSchema schema)
 {
  String rootElemName = null;
  XSDElement elem =  null;
            
  String schemaTargetNS = schema.getSchemaTargetNS();
  // The else-if test is the exact complement of this one, so exactly one branch runs and takes the
  // first element of its element set.
  if (schemaTargetNS != null && 
      !schemaTargetNS.equals(""))
  {
  elem = schema.getSchemaByTargetNS(schemaTargetNS).getElementSet()[0];
  rootElemName = elem.getName();
  }
  else if (schemaTargetNS == null || schemaTargetNS.equals(""))
  {
  XMLSchemaNode nsRef = schema.getXMLSchemaNodeTable().get("");
  elem = nsRef.getElementSet()[0];
  rootElemName = elem.getName();
  }

 return rootElemName;
 }

 
 public String getServletInfo() 
 {
  return "Supports HTTP GET interface for a) GetCapabilities Request for SOAP interface based WFS b) Feature type XSDs and c) XSDs related to XMLType column for relational-based feature types.";
 }


 /**
  * Configuration is read from WEB-INF/conf/WSConfig.xml under the web application's real root
  * path, and logging is set up only after that path is known. Failures are only logged, so the
  * servlet still serves requests and doGet loads the cache itself if getCache finds none.
  */
 public void init(ServletConfig config) throws ServletException
 {
  try 
   {
    String rootPath = config.getServletContext().getRealPath("/");
    WSProperties.setRootPath(rootPath);	   
    WSProperties.setPath(rootPath+"/WEB-INF/conf/WSConfig.xml");	 
    WSProperties.setLogProperties();
    // load cache to handle HTTP GET GetCapabilities, DescribeFeatureType and related XSD requests
    CacheLoader.loadCache();
   }
   catch (Exception e)
   {
     logger.error(e);
   }
 }


  /**
   * Synchronized and static, so concurrent requests do not fill the shared WFSConstants fields at
   * the same time. Each directory is set only while it is empty, and the GML3 and extension
   * directories fall back to XSD_DIR when their own property is empty too. For example,
   * WFS_XSD_DIR "x/" with an empty GML3_XSD_DIR gives GML3_DIR "x/". QUERYTIMEOUT is replaced from
   * QUERY_TIMEOUT only while it still equals 10.
   */
  private synchronized static void setConstants()
  {
    if (WFSConstants.XSD_DIR.equals(""))
       WFSConstants.XSD_DIR = WSProperties.getProperty("WFS_XSD_DIR");

    if (WFSConstants.GML3_DIR.equals(""))
       WFSConstants.GML3_DIR = WSProperties.getProperty("GML3_XSD_DIR");

    if (WFSConstants.GML3_DIR.equals(""))
       WFSConstants.GML3_DIR = WFSConstants.XSD_DIR;

    if (WFSConstants.WFS_EX_XSD_DIR.equals(""))
       WFSConstants.WFS_EX_XSD_DIR = WSProperties.getProperty("WFS_EX_XSD_DIR");

    if (WFSConstants.WFS_EX_XSD_DIR.equals(""))
       WFSConstants.WFS_EX_XSD_DIR = WFSConstants.XSD_DIR;

   if (WFSConstants.QUERYTIMEOUT == 10)
      WFSConstants.QUERYTIMEOUT = (new Integer(WSProperties.getProperty("QUERY_TIMEOUT"))).intValue();
  }

 /**
  * Passed to WSProperties.getProperties in doGet; as a public non-final method it can be
  * overridden by a subclass to change that argument.
  */
 public boolean isXMLInterface()
 {
 return false;
 }

}
