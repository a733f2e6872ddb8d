/*
 * Connects network requests to a spatial web-service framework through SpatialWSHandler. canHandle
 * accepts only roots named networkAnalysisRequest or networkInfoRequest. makeSpatialRequest sends
 * each one to the matching XMLNetworkManager call, using the connection it is given. The handler
 * keeps no state of its own.
 */
package oracle.spatial.network.xml;

import java.rmi.RemoteException;
import java.util.Hashtable;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.handler.ConnectionAuthenticator;
import oracle.spatial.ws.handler.SpatialWSHandler;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

public class NetworkWSHandler implements SpatialWSHandler {
  private static final Logger logger = Logger.getLogger(
      NetworkWSHandler.class.getName());

  public NetworkWSHandler() {
  }

  public Element makeSpatialRequest(Element spatialRequest,
                                    ConnectionAuthenticator connAuth,
                                    OracleConnection conn,
                                    Hashtable connAttributes)
      throws RemoteException {

    try {
      Element response = null;
      // The local name ignores any namespace prefix. An unrecognized name is only logged, and null
      // is returned. A request that is not an XMLElement fails the cast, and like any other
      // failure it is rethrown wrapped in a RemoteException.
      String rootName = spatialRequest.getLocalName();
      if (rootName.equals("networkAnalysisRequest")) {
        response = XMLNetworkManager.getXMLNetworkManager().performAnalysis(conn,
            (XMLElement) spatialRequest);
      } else if (rootName.equals("networkInfoRequest")) {
        response = XMLNetworkManager.getXMLNetworkManager().getInformation(conn,
            (XMLElement) spatialRequest);
      } else {
        logger.error("Unsupported request");
      }
      return response;
    } catch (Exception e) {
      logger.error(e);
      throw new RemoteException("Network request failed", e);
    }
  }

  /**
   * For determining if this handler can process this spatial request.
   * 
   * @param request
   * @return true if this handler can process current request
   */
  public boolean canHandle(Element request) {
    // Must accept the same two names that makeSpatialRequest dispatches on, so any change has to
    // be made in both places.
    String name = request.getLocalName();
    if (!name.equals("networkAnalysisRequest") && !name.equals(
        "networkInfoRequest")) {
      return false;
    }
    return true;
  }

  public String getName() {
    return "NDM";
  }

  public String getVersion() {
    return "1.0";
  }

  public String getConnectionJndiName() {
    return "jdbc/NdmProxyConnectionCoreDS";
  }

}
