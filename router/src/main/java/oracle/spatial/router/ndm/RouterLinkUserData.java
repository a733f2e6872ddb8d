/*
 * Holds one link's function class, speed limit and prohibited-turn link ids, read and written by
 * position 0, 1 and 2; the turn constraint reads position 2 as a long array of forbidden next-link
 * ids.
 */
package oracle.spatial.router.ndm;

import java.util.Map;

import oracle.spatial.network.lod.UserData;

/**
 * 
 * RouterLinkUserData holds the link user data required by the Router:
 * function class, speed limit and prohibited turns.
 */
class RouterLinkUserData implements UserData { 

	private double speedLimit; 
	private short functionClass; 
	private long[] prohibitedTurns;
	    
	protected RouterLinkUserData(double speedLimit, short functionClass, long[] prohibitedTurns) 
	    {
		super(); 
		this.speedLimit = speedLimit; 
		this.functionClass = functionClass; 
		this.prohibitedTurns = prohibitedTurns;
		
	    }

	/**
	 * Primitives come back boxed: index 0 as Short and 1 as Double; any index outside 0 to 2 gives
	 * null.
	 */
	public Object get(int index) {
		switch (index) {
		case 0: return functionClass;
		case 1: return speedLimit;
		case 2: return prohibitedTurns;
		default: return null; 
		}
	}

	public int getNumberOfUserData() {
		return 3;
	}

       public Object clone() 
	   {
	      // The copy shares the same prohibitedTurns array, so changing its elements affects both
	      // objects.
	      return new RouterLinkUserData(speedLimit,functionClass, prohibitedTurns);
	   }

	public Object get(String key) {
	        return null;
	    }

	public Map<String, Integer> getNameIndexMap() 
	{
	        return null;
	}

	/**
	 * The value must have the type get returns for that index, or the cast throws
	 * ClassCastException; other indexes are ignored.
	 */
	public void set(int index, Object value) {
	        switch (index)
	        {
	        case 1:
	            speedLimit = ((Double)value).doubleValue();
	            break;
	        case 0:
	            functionClass = ((Short)value).shortValue();
	            break;
	        case 2:
	            prohibitedTurns = ((long[])value);
	            break;
	        default:
	        }
	}

	// Name-based access is not supported
	public void set(String key, Object value) {
	    }

	public void setNameIndexMap(Map<String, Integer> map) {
	    }

}
