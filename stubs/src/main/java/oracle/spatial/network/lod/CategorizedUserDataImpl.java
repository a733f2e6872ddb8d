package oracle.spatial.network.lod;

import java.util.Arrays;

/**
 * Stand-in for the vendor network engine's user data by category: the array's index is the
 * category; it grows to take a higher one.
 */
public class CategorizedUserDataImpl implements CategorizedUserData
{
  private UserData[] userData;

  public CategorizedUserDataImpl(UserData[] userData)
  {
    this.userData = userData;
  }

  public UserData getUserData(int category)
  {
    return category >= 0 && category < userData.length ? userData[category] : null;
  }

  public void setUserData(int category, UserData data)
  {
    if (category >= userData.length)
      userData = Arrays.copyOf(userData, category + 1);
    userData[category] = data;
  }
}
