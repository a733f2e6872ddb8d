/*
 * Turns a point into the nearest road address. reverseGeocode resolves the country profile from
 * the input's country. findRoad takes candidate segments from findNN, an SDO_NN query joined to
 * the road-name table, and picks one. setAreaName then loads the settlement, municipality and
 * region names before Road.toAddress builds the result. While reading rows, findNN has
 * setHouseNumber project the point onto each segment's polyline for side, position fraction and
 * nearest location, and setHN interpolates a house number from that. When the country has no
 * nearby road, findRoad writes the country's centre into the caller's coordinates and searches
 * again. Every query borrows a connection from cfg and hands it back through cfg.release in a
 * finally block.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.util.Logger;
import oracle.sql.ARRAY;

public class ReverseGeocoder
{
	final private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.ReverseGeocoder");
	
    /**
     * Supplies database connections; every query here takes one with getConnection and returns it
     * with release rather than closing it.
     */
    GeocoderConfig          cfg;

    /**
     * A null profile from this list makes reverseGeocode return null for that country.
     */
    private CountryProfileList countryProfiles = null;
    
    /**
     * Derives the country profile list from cfg itself; the second constructor lets the caller
     * supply a narrower list instead.
     */
    public ReverseGeocoder(GeocoderConfig cfg) throws GeocoderException
    {
        this.cfg = cfg;
        countryProfiles = new CountryProfileList(this.cfg);
    }
    
    
    /**
     * Allow to specify CountryProfileList that controls which country profiles 
     * can be used by ReverseGeocoder.
     * @param cfg
     * @param countryProfiles
     * @throws GeocoderException
     */
    
    public ReverseGeocoder(GeocoderConfig cfg, CountryProfileList countryProfiles) throws GeocoderException
    {
        this.cfg = cfg;
        this.countryProfiles = countryProfiles;
    }    

    
    public CountryProfile getCountryProfile( String isoCode )
    {
    	return countryProfiles.getCountryProfile(isoCode);         
    }    
    
    
    public ArrayList getCountryList()
    {
        return countryProfiles.getCountryList();
    }    
    
    /**
     * One result per GeocoderAddress of the list, in its order, each as reverseGeocode gives it.
     */
    public ArrayList batchReverseGeocode(ArrayList addressList) throws LBSException
    {
        // Results keep input positions: a null or empty address from reverseGeocode takes its
        // slot, and the first exception stops the whole batch.
        ArrayList result = new ArrayList(addressList.size());
        for (int i = 0; i < addressList.size(); i++)
            result.add(reverseGeocode((GeocoderAddress) addressList.get(i)));
        return result;
    }
    
    /**
     * Returns null when the input has no country, no matching profile or no coordinates, an empty
     * GeocoderAddress when no road is found, and otherwise the chosen road converted together with
     * its area names.
     */
    public GeocoderAddress reverseGeocode(GeocoderAddress ga) throws LBSException
    {
    	
        if (ga.country ==null) return null;
        CountryProfile cp = countryProfiles.getCountryProfile(ga.country);
        if (cp==null) return null;
        
        if (ga.coordinates == null) return null;
                
        // May overwrite ga.coordinates with the country's centre when no road lies near the given
        // point.
        Road road = findRoad(cp,ga);

        if (road == null) return new GeocoderAddress();
        else{
        	this.setAreaName(cp, road, cp.getPrimaryLangCode());
        	// This fires when setAreaName leaves road.area null, for instance when it returns
        	// early because no area id is positive, or when its query fails, since that method
        	// only logs errors.
        	if (road.area == null) throw new LBSException("Can not find road admin area!");
        	GeocoderAddress  addr =road.toAddress(cp,ga);
        	
            return addr;        	
        }
    }

    
    /**
     * Fills road.area from the area table using the most specific positive id: settlement, then
     * municipality, then region, joining the higher levels the profile allows. For settlementId 42
     * with both levels allowed and region level 3, the query selects a, b and c name/language
     * pairs where a.area_id=42, b.area_id is the municipality id and a.level3_area_id=c.area_id.
     * Names then sit in columns 1, 3 and 5 and language codes in 2, 4 and 6.
     */
    private void setAreaName(CountryProfile cp, Road road, String primaryLangCode)
    {
    	Statement stmt = null;
    	ResultSet rs = null;
    	Connection conn = null;
    	String query = null;
    	
    	if (road.settlementId>0){
    		String areaColumns = cp.municipalityIsAllowed()? ",b.real_name, b.lang_code":" ";
    		areaColumns = areaColumns + (cp.regionIsAllowed()? ",c.real_name, c.lang_code ":" ");
    		query = "select a.real_name, a.lang_code "+areaColumns+	"from " + cp.getAreaTableName()
    					+ " a "+(cp.municipalityIsAllowed()? ", "+cp.getAreaTableName()+" b ":" ")
    					+(cp.regionIsAllowed()? ", "+ cp.getAreaTableName()+" c ":" ")
    					+ "where a.area_id="+road.settlementId+" "
    					+ (cp.municipalityIsAllowed()?" and b.area_id=" +road.municipalityId + " ":" ")
    					+ (cp.regionIsAllowed()?" and a.level"+cp.getRegionLevel()+"_area_id=c.area_id ":" ");
    	}else{
    		// No settlement: the municipality is in columns 1 and 2 and the region, if allowed, in
    		// 3 and 4.
    		if (road.municipalityId>0){
    			String areaColumns = cp.regionIsAllowed()? ",c.real_name, c.lang_code ":" ";
    		   query = "select b.real_name, b.lang_code "+areaColumns+ "from " + cp.getAreaTableName()
                       +" b "+(cp.regionIsAllowed()? ", "+ cp.getAreaTableName()+" c ":" ")
                       + "where b.area_id="+road.municipalityId
                       +(cp.regionIsAllowed()?" and b.level"+cp.getRegionLevel()+"_area_id=c.area_id ":" ");      			
    			
    		}else{
    		   // With no positive id the method returns without touching road.area.
    		   if (road.regionId>0){
    			   query = "select c.real_name, c.lang_code from "+ cp.getAreaTableName()
                   +" c "+	"where c.area_id="+road.regionId;
    		   } else return;
    					
    	}
    	}
    	String settlement = null, municipality = null, region = null, langCode=null, settlementLang=null, municipalityLang=null, regionLang=null;
    	Road[] nn = new Road[10];
    	double[] dist = new double[10];
    	try{
    		conn = cfg.getConnection();
    		stmt = conn.createStatement();
    		rs = stmt.executeQuery(query);
    		// Several rows can come back, one per combination of name variants. For each level the
    		// first name read is kept. It is replaced once, by the first name whose language code
    		// equals primaryLangCode ignoring case; later primary-language names do not displace
    		// it.
    		while (rs.next())
    		{
    			// column offset of the region columns, shifted when municipality columns are present
    			int i=0;
    			if (road.settlementId>0){
    				langCode = rs.getString(2);
    				if ((settlement==null)||(!settlementLang.equalsIgnoreCase(primaryLangCode)&& langCode.equalsIgnoreCase(primaryLangCode ))){
    					settlement = rs.getString(1);
    					settlementLang=langCode;
    				}
    				if (cp.municipalityIsAllowed()){
        				String mLangCode = rs.getString(4);
        				if ((municipality==null)||(!municipalityLang.equalsIgnoreCase(primaryLangCode)&& mLangCode.equalsIgnoreCase(primaryLangCode ))){
        					municipality = rs.getString(3);
        					municipalityLang=mLangCode;
        				}
        				i=2;
    				}
    				if (cp.regionIsAllowed()){
    					// With municipality columns present i is 2, so the region name is read
    					// from column 5 and its language from 6; otherwise they come from 3 and 4.
    					String rLangCode = rs.getString(4+i);
        				if ((region==null)||(!regionLang.equalsIgnoreCase(primaryLangCode)&& rLangCode.equalsIgnoreCase(primaryLangCode ))){
        					region = rs.getString(3+i);
        					regionLang=rLangCode;
        				}    					
    				}    				

    			}else{
    				if (road.municipalityId>0){
    					langCode = rs.getString(2);
        				if ((municipality==null)||(!municipalityLang.equalsIgnoreCase(primaryLangCode)&& langCode.equalsIgnoreCase(primaryLangCode ))){
        					municipality = rs.getString(1);
        					municipalityLang=langCode;
        				}        					
    					if (cp.regionIsAllowed()){
        					String rLangCode = rs.getString(4);
        					if ((region==null)||(!regionLang.equalsIgnoreCase(primaryLangCode)&& rLangCode.equalsIgnoreCase(primaryLangCode ))){
        						region = rs.getString(3);
        						regionLang=rLangCode;
        					}    						
    					}
    				}else{
    					langCode = rs.getString(2);
    					if ((region==null)||(!regionLang.equalsIgnoreCase(primaryLangCode)&& langCode.equalsIgnoreCase(primaryLangCode))){
        					region = rs.getString(1);
        					regionLang=langCode;
        				}        					
    					road.area = new  Region(cp, region);
    					road.area.realName = region;
    				}
    			}
    		}

    		// The area object is built once after all rows; with no rows every name is null, but
    		// the object is still created.
    		if (road.settlementId>0){
    			road.area = new  Settlement(cp, settlement, municipality, region);
    			road.area.realName = settlement;
    		}else{
    			if (road.municipalityId>0){
    				road.area = new  Municipality(cp, municipality, region);
    				road.area.realName = municipality;
    			}else{
    				road.area = new  Region(cp, region);
    				road.area.realName = region;
    			}
    		}
    	}
    	catch (Exception ex)
    	{
    		// Errors are logged and not rethrown; the area assignment after the loop is then
    		// skipped.
    		log.error(ex);
    	}
    	finally
    	{
    		// Each resource is closed in its own try so a failing close cannot stop the later
    		// ones, and the connection goes back through cfg.release.
    		try {
    			if (rs != null) rs.close();
    			rs = null;
    		}
    		catch (Exception ex)
    		{
    			log.error(ex);
    		}
    		try {
    			if (stmt != null) stmt.close();
    			stmt = null;
    		}
    		catch (Exception ex)
    		{
    			log.error(ex);
    		}
    		try {
    			if (conn != null) cfg.release(conn);
    			conn = null;
    		}
    		catch (Exception ex)
    		{
    			log.error(ex);
    		}
    	}

    }
    
    
	/**
	 * Returns up to 10 rows ordered by distance, then name, or null when none match. One segment
	 * can fill several slots, one per road-name language, and unused slots stay null.
	 * countryOnly limits rows to the profile's country code.
	 */
	private Road[] findNN(CountryProfile cp, GeocoderAddress ga, boolean countryOnly) throws LBSException {

		String constraints = " ";
		// Restricts rows to the profile's two-letter country code; findRoad drops this only in its
		// last, country-free search.
		if (countryOnly) constraints = " and  a.country_code_2 = '" + cp.getCountryCode2() +"' ";
		// SDO_NN with SDO_NUM_RES=3 takes the three nearest segments, and the join to the road
		// table can yield several rows per segment, one per matching road row. dist is
		// SDO_NN_DISTANCE for ancillary operator 1, so ordering by dist then name puts the nearest
		// segment's rows first. A third input coordinate is truncated to int and used as the
		// point's SRID, e.g. 8307.0 gives 8307; otherwise the profile SRID is used.
		String query =   "select /*+ INDEX(a IDX"+cp.getTableSuffix()+"_ROAD_GEOM) "+
		"INDEX(b IDX"+cp.getTableSuffix()+"_ROAD_ID) USE_NL(a b) */ "+
		"a.road_segment_id, a.L_ADDR_FORMAT, a.R_ADDR_FORMAT,"+
		"a.L_ADDR_SCHEME, a.R_ADDR_SCHEME, a.L_START_HN, a.L_END_HN,"+
		"a.R_START_HN, a.R_END_HN, a.POSTAL_CODE, a.L_START_HN2, "+
		"a.L_END_HN2, a.R_START_HN2, a.R_END_HN2, a."+ cp.getPartitionKeyColumnName() +", "+
		"a.geometry.sdo_ordinates, b.name, b.SETTLEMENT_ID, b.MUNICIPALITY_ID, "+
		"b.country_code_2, mdsys.SDO_NN_DISTANCE(1) dist, b.lang_code,"+
		"b.BASE_NAME,b.PREFIX,b.SUFFIX,b.STYPE_BEFORE,b.STYPE_AFTER,b.STYPE_ATTACHED "+
		"from " +cp.getRoadSegmentTableName()+" a, "+cp.getRoadTableName()+ " b "+
		"where SDO_NN(a.geometry, mdsys.sdo_geometry(2001,"+
		(ga.coordinates.length==3?(int)ga.coordinates[2]+"":cp.getSrid())+", mdsys.sdo_point_type("+
		ga.coordinates[0]+","+ga.coordinates[1]+",null), null, null), 'SDO_NUM_RES=3', 1)='TRUE' "+
		" and a.road_id=b.road_id and a."+ cp.getPartitionKeyColumnName() +"=b."+ cp.getPartitionKeyColumnName() + constraints+
		" order by dist, name";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		// Ten slots cap the rows read; later rows are ignored.
		Road[] nn = new Road[10];
		double[] dist = new double[10];

		LBSException errorException=null;
		// k counts rows actually read; zero makes the method return null rather than an all-null
		// array.
		int k=0;

		try
		{
			conn = cfg.getConnection();
			pstmt = conn.prepareStatement(query);

			rs = pstmt.executeQuery();
			int i=0;
			while ((i<nn.length)&&rs.next())
			{
				k++;
				Road road = new Road(cp,ga.addressFormat);
				road.segmentId = rs.getLong(1);
				road.leftAddressFormat = rs.getString(2);
				road.rightAddressFormat= rs.getString(3);
				road.leftAddressScheme = rs.getString(4);
				road.rightAddressScheme = rs.getString(5);
				road.leftStartHouseNumber = rs.getInt(6);
				road.leftEndHouseNumber   = rs.getInt(7);
				road.rightStartHouseNumber= rs.getInt(8);
				road.rightEndHouseNumber  = rs.getInt(9);
				road.postalCode= rs.getString(10);
				road.dca  = rs.getInt(15);
				// Flat x,y ordinate pairs of the segment line, which setHouseNumber walks vertex
				// by vertex.
				road.ordinates  = ((ARRAY)rs.getArray(16)).getDoubleArray();
				road.streetName = rs.getString(17);
				road.settlementId = rs.getLong(18);
				road.municipalityId =  rs.getLong(19);
				road.countryCode = rs.getString(20);
				road.matchVector="";
				road.matchCode=1;
				// Runs before the language and name columns are read; it needs only the ordinates
				// and house-number fields set above, and it stores side, percent, location and
				// house number on road.
				setHouseNumber(road, ga.coordinates[0], ga.coordinates[1]);
				nn[i]=road;
				dist[i++] = rs.getDouble(21);
				road.languageCode= rs.getString(22);
				road.baseName = rs.getString(23);
				road.streetPrefix=rs.getString(24);
				road.streetSuffix=rs.getString(25);
				road.streetTypeBefore=rs.getString(26);
				road.streetTypeAfter=rs.getString(27);
				road.streetTypeAttached=rs.getString(28);
			}
		}
		catch (Exception ex)
		{
			// The exception is held and thrown only after the result set, statement and connection
			// are released.
			errorException =  new LBSException("Error in ReverseGeocoder" ,ex);
			log.error(ex);
		}
		finally
		{
			try {
				if (rs != null) rs.close();
				rs = null;
			}
			catch (Exception ex)
			{
				log.error(ex);
			}
			try {
				if (pstmt != null) pstmt.close();
				pstmt = null;
			}
			catch (Exception ex)
			{
				log.error(ex);
			}
			try {
				if (conn != null) cfg.release(conn);
			}
			catch (Exception ex)
			{
				log.error(ex);
			}		  
			if (errorException!=null) throw errorException;

		}

		if (k==0) return null;
		else
			return nn;
	}
	    
    /**
     * Chooses the road for the point in up to three searches. The first is within the country at
     * the given point. If nothing is found, it searches within the country at its admin-level-1
     * centre. Only if that centre cannot be read does it search without the country restriction. A
     * centre that is found but still yields no road gives null.
     */
    private Road findRoad(CountryProfile cp, GeocoderAddress ga) throws LBSException
    {
        LBSException errorException=null;
    	int k=0;
        Road[] nn2 = findNN(cp, ga, true);

    	double[] coordinates = new double[2];
        
    	if (nn2 == null){
    		// Can not find matched road within primary country: use the country's center instead
            String query = 
                " select CENTER_LONG, CENTER_LAT from "+
                cp.getAreaTableName()+" where COUNTRY_CODE_2 = '"+cp.getCountryCode2() +"' and ADMIN_LEVEL = 1 and rownum < 2 ";

           PreparedStatement pstmt = null;
           ResultSet rs = null;
           Connection conn = null;
           Road[] nn = null;
           try
           {
               conn = cfg.getConnection();
               pstmt = conn.prepareStatement(query);
               
                rs = pstmt.executeQuery();
                rs.getRow();
                k=0;
                // rownum < 2 limits the centre query to one row, so k ends as 0 or 1.
                while (rs.next())
                {
                	k++;
                    coordinates[0] =  rs.getDouble(1);
                    coordinates[1] =  rs.getDouble(2);
                }
           }
           catch (Exception ex)
           {
               errorException =  new LBSException("Error in ReverseGeocoder" ,ex);
               log.error(ex);
           }
                
           finally
           {
               try {
                   if (rs != null) rs.close();
                   rs = null;
               }
               catch (Exception ex)
               {
                   log.error(ex);
               } 
               try {
                   if (pstmt != null) pstmt.close();
                   pstmt = null;
               }
               catch (Exception ex)
               {
                   log.error(ex);
               }
               try {
                   if (conn != null) cfg.release(conn);
               }
               catch (Exception ex)
               {
                   log.error(ex);
               }                  

               if (errorException!=null) throw errorException;

    		}                 	    		
    	}

    	// k is positive only when the centre query ran and found a row; the centre is written into
    	// the caller's ga.coordinates, so the retried search and its house-number and side values
    	// refer to it.
    	if (k>0){
    		ga.coordinates[0] = coordinates[0];
    		ga.coordinates[1] = coordinates[1];

    		nn2 = findNN(cp, ga, true); 
    			
    	}else if (nn2 == null)
    	    nn2 = findNN(cp, ga, false); 

    	if (nn2 ==null) return null;
    	long curSegment=-1;
    	// curSegment is the nearest segment; the loop scans only the leading run of rows for it.
    	if (nn2[0]!=null) curSegment = nn2[0].segmentId;
    	Road roadChoosen = nn2[0];
    	int i=0;
    	// Among those rows, a primary-language row with a positive house number wins at once.
    	// Otherwise the last primary-language row is used, or the first row when none is in that
    	// language. With primary FR and rows (7, EN, 0), (7, FR, 12), (9, FR, 5), the second row
    	// is returned; with primary DE the first is.
    	while ((i< nn2.length )&&(nn2[i]!=null)&&(curSegment==nn2[i].segmentId)){
    		if (nn2[i].languageCode.equalsIgnoreCase(cp.getPrimaryLangCode())){
    			if (nn2[i].houseNumber>0) return nn2[i];
    			else roadChoosen=nn2[i];
    		}
    		i++;
    	} 

        return roadChoosen;        
    }    


    /**
     * Tells whether (x, y) lies left of the line through (x1, y1) and (x2, y2), facing from the
     * first point toward the second; a point exactly on the line comes out as left. For (0,0) to
     * (2,2) and point (0,1), the line's y at x=0 is 0, which is not above 1, so the result is
     * left, and x1<x2 leaves it unflipped.
     */
    private boolean isOnLeftSide(double x1, double y1, double x2, double y2, double x, double y)
    {
        /* Assumption: the point would not be on the line
        */

        boolean isLeft=true;
        // Vertical: a point east of the line is right for a northward direction, and a southward
        // direction (y1>y2) flips the answer. Equal end points land here too and count as
        // northward.
        if ( (x1 == x2) )  // vertical
        {
            if (x> x1) isLeft = false;
            if (y1>y2) isLeft=!isLeft;
        }
        else if (y1 == y2)  // horizontal
        {
            if (y< y1) isLeft = false;
            if (x1 > x2) isLeft=!isLeft;
        }
        else   // normal
        {
            // Compares the line's y at x with the point's y, using slope (y1-y2)/(x1-x2) and
            // intercept (x2*y1-x1*y2)/(x2-x1). A point below is right when x increases along the
            // line, and the flip handles x decreasing.
            if (((y1-y2)/(x1-x2))*x + (x2*y1-x1*y2)/(x2-x1) >y )
                isLeft = false;
            if (x1 > x2) isLeft=!isLeft;

        }
        return isLeft;
    }

    /**
     * Projects the point onto the segment polyline in plain coordinate units, keeping the nearest
     * point found, its side and its offset measured along the line from the first vertex.
     * road.percent is offset over total length, and setHN then turns that fraction into a house
     * number. Needs at least two vertices, since the first two are read directly.
     */
    private  void setHouseNumber(Road road, double p_lon,
            double p_lat )
    {
        int p_suffix=1;
        double dist=0.0,
               offset[] = new double[1];

        int checkpoint=0;

        //need to be the closest distance
        double distance[] = new double[1];

        double[] px = new double[1];
        double[] py = new double[1];
        double a, b;

        int point1= 0, point2= 1;
        double x1,y1,x2= -999,y2,
                ma= -1,mb= -1,i,j;

        char  side=' ' ;

        x1 = road.ordinates[2*point1+0];
        y1 = road.ordinates[2*point1+1];

        //start point may not on the line, side will be wrong if in this case
        side = isOnLeftSide(road.ordinates[0], road.ordinates[1],
                road.ordinates[2], road.ordinates[3], p_lon, p_lat)?'L':'R';

        // offset[0] starts at 0, so the start vertex is the initial candidate at offset zero.
        px[0]= x1; py[0]=y1;  //take start point of the line as default

        // to check if the distance of the point to the segment is 0;
        a = Math.sqrt( (x1-p_lon)*(x1-p_lon) + (y1-p_lat)*(y1-p_lat) );
        distance[0]= a;

        // Each pass covers the segment from vertex point1 to point2; the total length keeps
        // growing even after the nearest point is fixed.
        for ( ; point2 < road.ordinates.length/2; ++ point1, ++point2)
        {
            x1 =  road.ordinates[2*point1+0];
            y1 =  road.ordinates[2*point1+1];
            x2 =  road.ordinates[2*point2+0];
            y2 =  road.ordinates[2*point2+1];

            a = Math.sqrt( (x2-x1)*(x2-x1) + (y2-y1)*(y2-y1) );

            dist += a;		//dist: total length

            //1 nearest point on the segment
            if (distance[0]==0.0)
                checkpoint = 1;
            // Once the point coincides with the start vertex, no later segment can replace it;
            // zero-length segments are skipped and add nothing to the length.
            if ( (checkpoint==0 ) && (x1!= x2 || y1!= y2) )
            {
                if ( x1==x2 )
                {

                    // on the line if in the MBR
                    if ( ( (y1<=p_lat&&y2>=p_lat) ||
                            (y1>=p_lat&&y2<=p_lat)  )
                       )
                    {
                        b= Math.abs(p_lon-x2);
                        if (b<distance[0])
                        {
                            px[0] = x2;
                            py[0] = p_lat;
                            // dist now ends at x2, so subtracting the stretch from the foot to x2
                            // gives the foot's distance along the line.
                            offset[0] = dist-Math.abs(y2 - p_lat) ;
                            distance[0] = b;
                            side = isOnLeftSide(x1, y1,
                                    x2, y2, p_lon, p_lat)?'L':'R';
                        }
                    }
                    else   // outside MBR
                    {
                        // Outside the segment's range only its end vertex is tried; the start
                        // vertex was already tried by the previous pass or the initial setup.
                        b = Math.sqrt( (x2-p_lon)*(x2-p_lon) +
                                (y2-p_lat)*(y2-p_lat) );
                        if (b<distance[0])
                        {
                            px[0] = x2;
                            py[0] = y2;
                            offset[0] = dist;
                            distance[0] = b;
                            side = isOnLeftSide(x1, y1,
                                    x2, y2, p_lon, p_lat)?'L':'R';
                        }
                    }
                }
                else if ( (y1==y2) )//horizontal
                {
                    // on the line if in the MBR

                    if ( ( (x1<=p_lon&&x2>=p_lon) ||
                            (x1>=p_lon&&x2<=p_lon)  )
                       )
                    {
                        b= Math.abs(p_lat-y2);
                        if (b<distance[0])
                        {
                            px[0] = p_lon;
                            py[0] = y2;
                            offset[0] = dist -Math.abs(x2 - p_lon);
                            distance[0] = b;
                            side = isOnLeftSide(x1, y1,
                                    x2, y2, p_lon, p_lat)?'L':'R';
                        }
                    }
                    else   // outside MBR
                    {
                        b = Math.sqrt( (x2-p_lon)*(x2-p_lon) +
                                (y2-p_lat)*(y2-p_lat) );
                        if (b<distance[0])
                        {
                            px[0] = x2;
                            py[0] = y2;
                            offset[0] = dist ;
                            distance[0] = b;
                            side = isOnLeftSide(x1, y1,
                                    x2, y2, p_lon, p_lat)?'L':'R';
                        }
                    }



                }else //oblique
                {


                    ma = (y2-y1)/(x2-x1); mb = (x1*y2-x2*y1)/(x1-x2);

                    // i is the x where the perpendicular through the point meets the segment's
                    // line. For (0,0) to (2,2) and point (2,0): ma=1, mb=0, i=(0+2*1-0)/(1+1)=1,
                    // j=1, so b is about 1.414.
                    i= (p_lat+p_lon*(x2-x1)/(y2-y1) - mb) /
                            ( ma-(x1-x2)/(y2-y1));
                    j= i*ma + mb;         //cross point

                    // The foot lies on the segment when i falls between the two x values.
                    if ( (i<=x1 && i>=x2) || (i>=x1 && i<=x2)  )
                    {
                        b = Math.sqrt( (i-p_lon )*(i-p_lon)  +
                                (j-p_lat)*(j-p_lat) );
                        if ( b < distance[0] )
                        {
                            px[0] = i;
                            py[0] = j;
                            distance[0] = b;
                            offset[0] = dist - Math.sqrt( (x2-i)*(x2-i) + (y2-j)*(y2-j) );
                            side = isOnLeftSide(x1, y1,
                                    x2, y2, p_lon, p_lat)?'L':'R';
                        }
                    }
                    else // no projection point
                    {
                        b =  Math.sqrt( (x2-p_lon)*(x2-p_lon) +
                                (y2-p_lat)*(y2-p_lat) );
                        if ( b < distance[0] )
                        {
                            px[0] = x2;
                            py[0] = y2;
                            distance[0] = b;
                            offset[0] = dist;
                            side = isOnLeftSide(x1, y1,
                                    x2, y2, p_lon, p_lat)?'L':'R';
                        }
                    }
                }

            } //end if distance == 0

        } // end for
        // Total length 10 with the foot 4 along gives percent 0.4; an offset of 0 sets 0 directly,
        // which also covers a zero total length.
        if (offset[0] == 0) road.percent=0.0;
        else road.percent = offset[0] / dist ;

        road.side = side;
        road.locLongitude = px[0];
        road.locLatitude = py[0];
        setHN(road, distance[0]);
    }



    /**
     * Interpolates a house number from the chosen side's range and road.percent, then corrects
     * parity for odd or even schemes. Leaves road.houseNumber untouched when the chosen side has
     * no scheme.
     */
    private  void setHN(Road road,double distanceToPoint)
    {
        int startNumber, endNumber;
        String scheme;
        String L_prefix="", R_prefix;
        // A point on the line has no side, so the left side is used when it has a scheme, then the
        // right; with neither, no number is set.
        if ( distanceToPoint<=0.00000000001) {
        	if (road.leftAddressScheme !=null){
        		road.side='L';
        	}else if (road.rightAddressScheme !=null){
        		road.side='R';
        	}else return;
        }
        if ( road.side == 'L' ){
        	
            startNumber = road.leftStartHouseNumber;
            endNumber = road.leftEndHouseNumber;
            scheme = road.leftAddressScheme;
            L_prefix = road.leftAddressFormat;
        } else // right side is the default
        {
            startNumber = road.rightStartHouseNumber;
            endNumber = road.rightEndHouseNumber;
            scheme = road.rightAddressScheme;
            R_prefix = road.rightAddressFormat;
        }
       //only one side
        if (scheme==null) return;
        // Truncates toward zero: start 100, end 198, percent 0.25 gives 124.5, stored as 124.
        int number = (int)(startNumber + (endNumber-startNumber)*road.percent);

        // Scheme O forces an odd number by adding one to an even value, so 124 becomes 125; if
        // that passes both range ends it steps back two. E does the same for even numbers: start
        // 2, end 9 at percent 1 gives 9, then 10, beyond both ends, so 8.
        if(scheme.equals("O"))
        {  if (number%2==0) {
               number++;
               if ( number > startNumber && number >endNumber)
                   number-=2;
           }
        }else if(scheme.equals("E"))
        {if (number%2!=0) {
               number++;
               if ( number > startNumber && number >endNumber)
                   number-=2;
           }
        }
        road.houseNumber = number;
        return ;
    }

}
