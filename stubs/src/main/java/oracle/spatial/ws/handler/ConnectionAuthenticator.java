package oracle.spatial.ws.handler;

/**
 * Stand-in for the web-service host's authenticator of a request's user, handed to each handler.
 */
public interface ConnectionAuthenticator
{
}
