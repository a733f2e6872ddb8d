/*
 * Declares how application user data is read from a Reader into a Network. It also declares how
 * that data is written to a Writer for network metadata, whole networks, nodes, links and paths.
 * The writeUserData overload is chosen by the type of its second argument.
 */
package oracle.spatial.network.xml;

import java.io.Reader;
import java.io.Writer;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

public interface XMLUserDataIO {

	public void readUserData(Reader r, Network network);
	
	public void getUserNameSpaces();
	
	public void writeUserData(Writer writer, NetworkMetadata networkMetadata);
	
	public void writeUserData(Writer writer, Network network);

	public void writeUserData(Writer writer, Node node);
	public void writeUserData(Writer writer, Link link);
	public void writeUserData(Writer writer, Path path);
	
	
}
