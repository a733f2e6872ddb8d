package oracle.spatial.ws.handler;

import java.rmi.RemoteException;
import java.util.Hashtable;

import oracle.jdbc.OracleConnection;

import org.w3c.dom.Element;

/**
 * Stand-in for the web-service host's plug-in interface: a handler says which requests it can
 * handle and the data source it needs, and answers a request on a connection of it.
 */
public interface SpatialWSHandler
{
  Element makeSpatialRequest(Element request, ConnectionAuthenticator authenticator,
    OracleConnection conn, Hashtable properties) throws RemoteException;

  boolean canHandle(Element request);

  String getName();

  String getVersion();

  String getConnectionJndiName();
}
