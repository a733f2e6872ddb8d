package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's user data of a node or link in one category: values
 * by index.
 */
public interface UserData
{
  Object get(int index);

  void set(int index, Object value);

  int getNumberOfUserData();
}
