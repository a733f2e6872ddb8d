package oracle.spatial.network.lod;

/**
 * Stand-in for the vendor network engine's user data of a node or link, by category.
 */
public interface CategorizedUserData
{
  /** The category's user data, or null when it has none. */
  UserData getUserData(int category);

  void setUserData(int category, UserData userData);
}
