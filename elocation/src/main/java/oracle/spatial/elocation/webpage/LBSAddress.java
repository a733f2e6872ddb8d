/*
 * Holds a postal address either as two preformatted lines (street line and last line) or as
 * separate parts. When the preformatted lines are blank, the getters build them from the parts.
 * Null constructor arguments are ignored, so every field holds at least an empty string.
 */
package oracle.spatial.elocation.webpage;

import java.net.URLEncoder;

public class LBSAddress {
  private String country="", placeName="", houseNumber="", street="", city="", state="", zip="";
  private String streetAddress="", lastlineAddress="";

  private boolean multipleMatch = false;

  /**
   * Line-based form: the part fields stay empty, so the line getters return these lines unless
   * they are blank.
   */
  public LBSAddress(String country, String placeName, String streetAddress, String lastlineAddress) {
    if (country!=null) this.country = country;
    if (placeName!=null) this.placeName=placeName;
    if (streetAddress!=null) this.streetAddress=streetAddress;
    if (lastlineAddress!=null) this.lastlineAddress=lastlineAddress;
  }

  public LBSAddress(String country, String placeName, String streetAddress, String lastlineAddress,
                    boolean multipleMatch) {
    if (country!=null) this.country = country;
    if (placeName!=null) this.placeName=placeName;
    if (streetAddress!=null) this.streetAddress=streetAddress;
    if (lastlineAddress!=null) this.lastlineAddress=lastlineAddress;
    this.multipleMatch = multipleMatch;
  }
  
  /**
   * Part-based form: the line fields stay empty, so getStreetAddress and getLastLineAddress
   * compose their result from these parts.
   */
  public LBSAddress(String country, String placeName, String houseNumber, String street, String city, String state, String zip) {
    if (country!=null) this.country = country;
    if (placeName!=null) this.placeName=placeName;
    if (houseNumber!=null) this.houseNumber=houseNumber;
    if (street!=null) this.street=street;
    if (city!=null) this.city=city;
    if (state!=null) this.state=state;
    if (zip!=null) this.zip=zip;
  }
  
  public LBSAddress(String country, String placeName, String houseNumber, String street, String city, String state, String zip,
                    boolean multipleMatch) {
    if (country!=null) this.country = country;
    if (placeName!=null) this.placeName=placeName;
    if (houseNumber!=null) this.houseNumber=houseNumber;
    if (street!=null) this.street=street;
    if (city!=null) this.city=city;
    if (state!=null) this.state=state;
    if (zip!=null) this.zip=zip;
    this.multipleMatch = multipleMatch;
  }
  

  public String getCountry() {return country;}
  public String getPlaceName() {return placeName;}
  public String getStreet() {return street;}
  public String getHouseNumber() {return houseNumber;}
  public String getCity() {return city;}
  public String getState() {return state;}
  public String getZip() {return zip;}

  public String getStreetAddress() {
    // A blank streetAddress falls back to house number and street joined by a space. For example,
    // 12 and A St give "12 A St"; if both parts are empty, the result is a single space.
    if (streetAddress==null || streetAddress.trim().length()==0) return houseNumber + " " + street;
    else return streetAddress;

  }
  /**
   * The fallback for city c, state s and zip z gives "c,s z". With an empty city, only the state
   * is returned.
   */
  public String getLastLineAddress() {
    if (lastlineAddress==null || lastlineAddress.trim().length()==0)
      if (city!=null && city.length()>0) 
        return city + "," + state + " " + zip; 
      else return state;
    else return lastlineAddress;
  }
  
  public String getMIMEStreetAddress() {
    String addr=null;
    if (streetAddress==null || streetAddress.trim().length()==0) 
       addr = houseNumber + " " + street;
    else addr = streetAddress;
    
    try{
       // The line is URL-encoded with UTF-8 for use in a query string, so spaces become '+' and
       // "12 A St" gives 12+A+St. Null is returned if encoding throws.
       return URLEncoder.encode(addr, "UTF-8");
     } catch(Exception e) {
       return null;
     }
  }

  public String getMIMELastLineAddress() {
    String newAddress=null;
    
    // Unlike getLastLineAddress, this fallback keeps an empty city. So city "", state s and zip z
    // encode ",s z" as %2Cs+z.
    if (lastlineAddress==null || lastlineAddress.trim().length()==0) 
       newAddress  = city + "," + state + " " + zip;
    else newAddress = lastlineAddress;
    
    try{
       return URLEncoder.encode(newAddress, "UTF-8");
     } catch(Exception e) {
       return null;
     }   
  }
}
