/*
 * Builds location-based albums from media coordinates, in two independent ways. locationGrouping
 * reads media with coordinates from the content resolver, reverse-geocodes each point and buckets
 * items whose addresses match field by field. loadSetList instead reads location rows joined to
 * per-type link tables through DBAdapter and merges them by location id into LocationSet albums.
 * Each album is labelled relative to the device's last known address and gets its cover fields
 * from its first item, taken through loadLocationItemList. GalleryUtils.getMediaType picks images,
 * videos or, by default, both in every path.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ReverseGeocoder;

public class LocationSet extends MediaSetObject {
    private static final String TAG = "LocationSet";

    private static final int TYPE_RADIUS = 0;
    private static final int TYPE_DISTRICT = 1;
    /**
     * Decides whether Point keeps degrees or converts to radians; the values are handed straight
     * to ReverseGeocoder.lookupAddress, so with TYPE_DISTRICT, as initialized here, the geocoder
     * receives plain degrees.
     */
    private static int divideMode = TYPE_DISTRICT;

    private static boolean useWithoutLatLng = false;

    /**
     * Overwritten on every locationGrouping call with the application's Android context.
     */
    private static Context mContext;
    
    private static String mNoLocationString;
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    
    public LocationSet(long id, String name, int itemCount) {
		super(id, name, itemCount);
    }

	/**
	 * Static and synchronized, so concurrent callers are serialized on the class lock and never
	 * interleave writes to mContext. Returns one list per distinct address, in order of first
	 * appearance; items whose address lookup fails are dropped, and an empty list comes back when
	 * nothing has a valid location.
	 */
	public static synchronized ArrayList<ArrayList<MediaObject>> locationGrouping(GalleryApp gallApp) {
        ContentResolver resolver = gallApp.getContentResolver();
        mContext = gallApp.getAndroidContext();
        
        ArrayList<Address> grpAddrs = new ArrayList<Address>();
        
        ArrayList<MediaObject> mediaObjectlist = new ArrayList<MediaObject>();
        MediaObject buf[] = null;
        
        // The image and video queries filter out null and zero coordinates in SQL. The default
        // case queries both with no selection, appending to the same list, and relies on the
        // isValidLocation check below.
        switch (GalleryUtils.getMediaType()) {
		case MEDIA_TYPE_IMAGE:
			ImageObject.query(resolver, "latitude not null and longitude"
            		+ " not null and latitude !=0 and longitude !=0", null
                    , MediaComparator.getOrderBy(), -1, mediaObjectlist);
			buf = new MediaObject[mediaObjectlist.size()];
	        buf = mediaObjectlist.toArray(buf);
			break;
		case MEDIA_TYPE_VIDEO:
			VideoObject.query(resolver, "latitude not null and longitude"
            		+ " not null and latitude !=0 and longitude !=0", null
                    , MediaComparator.getOrderBy(), -1, mediaObjectlist);
			buf = new MediaObject[mediaObjectlist.size()];
	        buf = mediaObjectlist.toArray(buf);
			break;
		default:
			ImageObject.query(resolver, null, null, MediaComparator
	                .getOrderBy(), -1, mediaObjectlist);
	        VideoObject.query(resolver, null, null, MediaComparator
	                .getOrderBy(), -1, mediaObjectlist);
	        buf = new MediaObject[mediaObjectlist.size()];
	        buf = mediaObjectlist.toArray(buf);
			break;
		}
        
        ArrayList<MediaObject> withLatLong = new ArrayList<MediaObject>();
        ArrayList<Point> points = new ArrayList<Point>();

        for (int i = 0; i < mediaObjectlist.size(); i++) {
        	MediaObject m = buf[i];
            
            // Keeps withLatLong and points index-aligned, so the group index returned for point i
            // applies to withLatLong.get(i).
            if (m != null && GalleryUtils.isValidLocation(m.mLatitude, m.mLongitude)) {
            	withLatLong.add(m);
                points.add(new Point(m.mLatitude, m.mLongitude));
            }
	    }

        ArrayList<ArrayList<MediaObject>> withLatLngLocationGroup = new ArrayList<ArrayList<MediaObject>>();
        int validLatLongSize = withLatLong.size();
        
        if (validLatLongSize > 0) {
            Point[] pointsArray = new Point[validLatLongSize];
            pointsArray = points.toArray(pointsArray);
            // Single-element array used as an out-parameter; groupingProc writes the number of
            // groups into it.
            int[] bestK = new int[1];
            
            int index[] = groupingProc(pointsArray, bestK, grpAddrs, mContext);
            
            for (int i = 0; i < bestK[0]; i++)
                withLatLngLocationGroup.add(new ArrayList<MediaObject>());
            
            // A negative index marks a point whose reverse geocoding returned null; such items are
            // skipped.
            for (int i = 0; i < validLatLongSize; i++)
                if (index[i] >= 0)
                    withLatLngLocationGroup.get(index[i]).add(withLatLong.get(i));
            
            return withLatLngLocationGroup;
        }else{
        	return withLatLngLocationGroup;
        }         
    }
    
    
    /**
     * Assigns each point a group index by a linear search over the distinct addresses found so
     * far, so it costs one geocoder lookup per point plus up to k comparisons. Example: addresses
     * X, null, X, Y give index [0, -1, 0, 1] and bestK[0] = 2. The distinct addresses are appended
     * to grpAddrs, which the caller must pass in empty.
     */
    private static int[] groupingProc(Point[] points, int[] bestK, ArrayList<Address> grpAddrs, Context context){

    	ReverseGeocoder rg = new ReverseGeocoder(context);
    	Address tmpAddr;
    	boolean isExist=false;
    	int n = points.length;
        int[] index = new int[n];
    	// Tracks the index of the last group added, which stays equal to grpAddrs.size() - 1 once
    	// the first address is stored, so the j <= grpCnt loop visits exactly the stored
    	// addresses.
    	int grpCnt=0;
    	for(int i=0 ; i<n ; i++){
    		
    		tmpAddr = rg.lookupAddress(points[i].latRad, points[i].lngRad, true);
    		
    		if(tmpAddr == null)
    			index[i] = -1;
    		
    		if(tmpAddr != null){
    			if(!grpAddrs.isEmpty()){
    				isExist = false;
    				
    				for(int j=0 ; j<=grpCnt ; j++){
    					if(isEqualWithLanguage(grpAddrs.get(j), tmpAddr)){
    						index[i] = j;
    						isExist = true;
    						break;
    					}
    				}
    				
    				if(isExist != true){
    					grpAddrs.add(tmpAddr);
						index[i] = ++grpCnt;
    				}
    			}else{
    				grpAddrs.add(tmpAddr);
    				index[i] = grpCnt;
					
    			}
    		}
    	}

    	bestK[0] = grpAddrs.size();
        return index;
    }
    
    /**
     * Treats both a real null and the literal text "null" as an empty field, so a missing part
     * compares equal to another missing part.
     */
    private static String checkNull(String locality){
    	if(locality == null)
    		return "";
    	else if(locality.equals("null"))
    		return "";
		return locality;
	}
    
    /**
     * Appends a separator to any non-blank part, e.g. "Main St" becomes "Main St, ". A blank part
     * contributes nothing, though the original untrimmed text is returned otherwise.
     */
    private static String setComma(String locality){
    	if("".equals(locality.trim())){
    		return "";
    	}else{
    		return locality+", ";
    	}
    }
    
    /**
     * Joins two parts with ", " only when both are non-blank; otherwise it returns whichever one
     * is non-blank, or "" when neither is. Example: ("", "A") gives "A" and ("T", "A") gives "T,
     * A".
     */
    private static String setComma(String locality, String sublocality){
    	
    	String temp="";
    	
    	if("".equals(locality.trim()) || "".equals(sublocality.trim()) ){
    		if("".equals(locality.trim()) == false){
    			temp = locality;
    		}else if(!"".equals(sublocality.trim()) ){
    			temp = sublocality;
    		}
    	}else{
    		temp = locality+", "+sublocality;
    	}
    	
    	return temp;
    }
    
    /**
     * Case-insensitive, and false if either side is null; callers pass values through checkNull
     * first, so two absent fields match as "".
     */
    private static boolean isEqual(String param1, String param2) {
    	if(param1 == null || param2 == null)
    		return false;
    	else
    		return param1.equalsIgnoreCase(param2);
    }

    /**
     * Two null addresses count as equal. Otherwise, every field from country code down to
     * thoroughfare must match ignoring case.
     */
    public static boolean isEqual(Address currentLoca, Address befLoca) {
    	if(currentLoca == null && befLoca == null) {
    		return true;
    	}else if((currentLoca == null && befLoca != null) || (currentLoca != null && befLoca == null)){
    		return false;
    	}else if(isEqual(checkNull(currentLoca.getCountryCode()), checkNull(befLoca.getCountryCode()))
        		&& isEqual(checkNull(currentLoca.getAdminArea()), checkNull(befLoca.getAdminArea()))
        		&& isEqual(checkNull(currentLoca.getSubAdminArea()), checkNull(befLoca.getSubAdminArea()))
        		&& isEqual(checkNull(currentLoca.getLocality()), checkNull(befLoca.getLocality()))
        		&& isEqual(checkNull(currentLoca.getSubLocality()), checkNull(befLoca.getSubLocality()))
        		&& isEqual(checkNull(currentLoca.getThoroughfare()), checkNull(befLoca.getThoroughfare()))) {
        	return true;
        }else{
        	return false;
        }      
    }
    
    /**
     *  
     *  0 : CountryName
     *  1 : AdminArea
     *  2 : SubAdminArea
     *  3 : Locality
     *  4 : SubLocality
     *  5 : Thoroughfare
     */
    private static String getStrAddress(Address currentLoca, String countryAdr[]){
    	String result="";
    	
    	if(countryAdr != null && countryAdr.length == 6){
    		String countryName = checkNull(countryAdr[0]);
    		String adminArea = checkNull(countryAdr[1]);
    		String subAdminArea = checkNull(countryAdr[2]);
    		String locality = checkNull(countryAdr[3]);
    		String subLocality = checkNull(countryAdr[4]);
    		String thoroughfare = checkNull(countryAdr[5]);
    		
    		if(currentLoca != null){
	    		if(isEqual(checkNull(currentLoca.getCountryName()), countryName)){
	    			if(isEqual(checkNull(currentLoca.getAdminArea()), adminArea)){
	    				if(isEqual(checkNull(currentLoca.getSubAdminArea()), subAdminArea)){
	    					if(isEqual(checkNull(currentLoca.getLocality()), locality)){
	    						if(isEqual(checkNull(currentLoca.getSubLocality()), subLocality)){
	    							result = thoroughfare;
	    						}else{
	    							result = setComma(thoroughfare, subLocality);
	    						}
	    					}else{
	    						result = setComma(thoroughfare, setComma(subLocality, locality));
	    					}
	    				}else{
	    					result = setComma(thoroughfare, setComma(subLocality, setComma(locality, subAdminArea)));
	    				}
	    			}else{
	    				result = setComma(thoroughfare, setComma(subLocality, setComma(locality, setComma(subAdminArea, adminArea))));
	    			}
	    		}else{
	    			// Compares country name here, whereas isEqual(Address, Address) compares
	    			// country code.
	    			result = setComma(thoroughfare, setComma(subLocality, setComma(locality, setComma(subAdminArea, setComma(adminArea, countryName)))));
	    		}
    		}else{  //Current location unknown
    			// With no current address, the sub-admin area is left out. Example: thoroughfare
    			// "", sublocality "S", locality "L", admin "A", country "C" give "" + "S, " + "L,
    			// " + "A, C" = "S, L, A, C".
    			result = setComma(thoroughfare)+setComma(subLocality)+setComma(locality)+setComma(adminArea, countryName);
    		}
    	}
    	return result;
    }
    
    /**
     * Column 0 is the location id, column 1 is the number of linked items and columns 2 to 7 are
     * the six address parts, in the order getStrAddress expects. Any type other than image or
     * video yields "".
     */
    private static String makeQuery(int type){
    	String query = "";
    	switch (type) {
		case MEDIA_TYPE_IMAGE:
			query = "select a._id, count(b.image_id), a.countryname, a.adminarea, a.subadminarea, a.locality, a.sublocality, a.thoroughfare "
					+ "from location a inner join image_location b "
					+ " on a._id = b.location_id group by a._id";
			break;
		case MEDIA_TYPE_VIDEO:
			query = "select a._id, count(b.video_id), a.countryname, a.adminarea, a.subadminarea, a.locality, a.sublocality, a.thoroughfare "
					+ "from location a inner join video_location b "
					+ " on a._id = b.location_id group by a._id";
			break;
		default:
			break;
		}
    	return query;
    }

	/**
	 * Returns one LocationSet per location id, newest cover date first.
	 */
	public static LocationSet[] loadSetList(GalleryApp gallApp) {
        HashMap<Long, LocationSet> map = new HashMap<Long, LocationSet>();
        ReverseGeocoder rg = new ReverseGeocoder(gallApp.getAndroidContext());
        Address currentLoca = null;
        
        LocationManager locationManager = (LocationManager) gallApp.getAndroidContext().getSystemService(Context.LOCATION_SERVICE);
		String provider = null;
		Location myLocation = null;
		List<String> providers = locationManager.getAllProviders(); 
		
		// Takes the first provider, in getAllProviders order, that has a cached fix; no new
		// location request is made.
		for (int i = 0; i < providers.size(); i++) { 
			provider = providers.get(i);
			if (provider != null)
				myLocation = locationManager.getLastKnownLocation(provider); 
			else
				myLocation = null;
    		
    		if(myLocation != null)
    			break;
		}
		
		if(myLocation != null)
			currentLoca = rg.lookupAddress(myLocation.getLatitude(), myLocation.getLongitude(), true);
		
    	//Query
    	switch (GalleryUtils.getMediaType()) {
		case MEDIA_TYPE_IMAGE:
			queryLocationList(gallApp, map, MEDIA_TYPE_IMAGE, currentLoca);
			break;
		case MEDIA_TYPE_VIDEO:
			queryLocationList(gallApp, map, MEDIA_TYPE_VIDEO, currentLoca);
			break;
		// Both passes share one map, so a location holding both images and videos becomes a single
		// set whose count is the sum of the two.
		default:
			queryLocationList(gallApp, map, MEDIA_TYPE_IMAGE, currentLoca);
			queryLocationList(gallApp, map, MEDIA_TYPE_VIDEO, currentLoca);
			break;
		}
		
		LocationSet[] result = new LocationSet[map.size()];
        map.values().toArray(result);
        Arrays.sort(result, new CompDateDesc());
        return result;
    }
	
	/**
	 * Any exception is logged and swallowed, leaving in _map whatever rows were already merged.
	 * The finally block always releases the cursor and the database connection.
	 */
	private static void queryLocationList(GalleryApp gallApp, HashMap<Long, LocationSet> _map, int type, Address currentLoca){
		DBAdapter dao = new DBAdapter(gallApp.getAndroidContext());
		Cursor cursor = null;
		String query = makeQuery(type);
		try {
			dao.open();
			cursor = dao.query(query);
			while (cursor.moveToNext()) {
				LocationSet temp = _map.get(cursor.getLong(0));
				String countryAdr[] = {cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7)};
				if (temp != null) {
					temp.mItemCount += cursor.getInt(1);
				} else {
					// Only the first row seen for a location id creates the set and its label.
					// Later rows for the same id, coming from the other media type, only add to
					// the count.
					temp = new LocationSet(cursor.getLong(0) ,getStrAddress(currentLoca, countryAdr) , cursor.getInt(1));
					
					// Asks loadLocationItemList for at most one item per queried type so its date,
					// path, type, orientation, name and size can serve as the cover. In the
					// default mode this may return an image and a video, and the first entry after
					// MediaComparator.sort is used.
					Bundle bundle = new Bundle();
					bundle.putLong("key", cursor.getLong(0));
					bundle.putInt("limit", 1);
					MediaObject[] tempMedias = loadLocationItemList(gallApp, bundle);
					if(tempMedias != null && tempMedias.length > 0){
						temp.mDate_Taken = tempMedias[0].mDate_Taken;
						temp.mData = tempMedias[0].mData;
						temp.mType = tempMedias[0].mType;
						temp.mOrientation = tempMedias[0].mOrientation;
						temp.mDisplay_Name = tempMedias[0].mDisplay_Name;
						temp.mSize = tempMedias[0].mSize;
					}
				}
				_map.put(cursor.getLong(0), temp);
			}
		} catch (Exception e) {
			android.util.Log.w(TAG, e);
		} finally {
			dao.closeCursor(cursor);
			if (dao != null) {
				dao.close();
			}
		}
	}
	
	/**
	 * Expects "key" to hold the location id and "limit" to hold the per-query limit. Returns null,
	 * not an empty array, when nothing is found or when the database step fails.
	 */
	public static MediaObject[] loadLocationItemList(GalleryApp gallApp, Bundle bundle) {
		MediaObject[] result = null;
		
        long item_id = bundle.getLong("key");
        int limit = bundle.getInt("limit");
        
        ArrayList<MediaObject> mediaObjectlist = new ArrayList<MediaObject>();
        ContentResolver resolver = gallApp.getContentResolver();
        
        DBAdapter dao = new DBAdapter(gallApp.getAndroidContext());
        String orderBy = MediaComparator.getOrderBy();
        
        try {
			dao.open();
			String where = null;
			
			switch (GalleryUtils.getMediaType()) {
			case MEDIA_TYPE_IMAGE:
				where = getWhereFromIdList(MEDIA_TYPE_IMAGE, (int) item_id, dao);
				if(where != null)
					ImageObject.query(resolver, where, null, orderBy, limit, mediaObjectlist);
				break;
			case MEDIA_TYPE_VIDEO:
				where = getWhereFromIdList(MEDIA_TYPE_VIDEO, (int) item_id, dao);
				if(where != null)
					VideoObject.query(resolver, where, null, orderBy, limit, mediaObjectlist);
				break;
			default:
				where = getWhereFromIdList(MEDIA_TYPE_IMAGE, (int) item_id, dao);
				if(where != null)
					ImageObject.query(resolver, where, null, orderBy, limit, mediaObjectlist);

				where = getWhereFromIdList(MEDIA_TYPE_VIDEO, (int) item_id, dao);
				if(where != null)
					VideoObject.query(resolver, where, null, orderBy, limit, mediaObjectlist);
				break;
			}
        } catch (Exception e) {
			android.util.Log.w(TAG, e);
		} finally  {
			if (dao != null) {
				dao.close();
			}
		}
		
		//Sort
        if(mediaObjectlist.size() > 0){
        	result = new MediaObject[mediaObjectlist.size()];
        	mediaObjectlist.toArray(result);
        	MediaComparator.sort(result);
        }
        return result;
	}
	
	/**
	 * Turns the linked media ids into a selection for the content query. Example: rows 3 and 7
	 * give "_id in (3, 7)". It returns null when no rows match, which makes the caller skip the
	 * media query.
	 */
	private static String getWhereFromIdList(int type, int item_id, DBAdapter dao){
		Cursor cursor = null;
		String query = "";
		StringBuffer sbWhere = new StringBuffer();
		
		if(MEDIA_TYPE_IMAGE == type)
			query = "SELECT image_id FROM image_location WHERE location_id=" + item_id;
		else if(MEDIA_TYPE_VIDEO == type)
			query = "SELECT video_id FROM video_location WHERE location_id=" + item_id;
		
		try {
			cursor = dao.query(query);
			while (cursor.moveToNext()) {
				if(cursor.isFirst()){
					sbWhere.append("_id").append(" in ");
					sbWhere.append("(").append(cursor.getInt(0));
				}else{
					sbWhere.append(", ").append(cursor.getInt(0));
				}
			}
		} catch (Exception e) {
			android.util.Log.w(TAG, e);
		} finally {
			// Closes only the cursor; the caller owns dao and closes it.
			dao.closeCursor(cursor);
		}
		return sbWhere.length() > 0 ? sbWhere.append(")").toString() : null;
	}
	
	/**
	 * Same as isEqual(Address, Address) but also requires the same locale language. Addresses
	 * geocoded under different languages therefore form separate groups.
	 */
	private static boolean isEqualWithLanguage(Address a, Address b){
		if(a == null && b == null) {
    		return true;
    	}else if((a == null && b != null) || (a != null && b == null)){
    		return false;
    	}else if(isEqual(checkNull(a.getLocale().getLanguage()), checkNull(b.getLocale().getLanguage()))
    			&& isEqual(checkNull(a.getCountryCode()), checkNull(b.getCountryCode()))
        		&& isEqual(checkNull(a.getAdminArea()), checkNull(b.getAdminArea()))
        		&& isEqual(checkNull(a.getSubAdminArea()), checkNull(b.getSubAdminArea()))
        		&& isEqual(checkNull(a.getLocality()), checkNull(b.getLocality()))
        		&& isEqual(checkNull(a.getSubLocality()), checkNull(b.getSubLocality()))
        		&& isEqual(checkNull(a.getThoroughfare()), checkNull(b.getThoroughfare()))) {
        	return true;
        }else{
        	return false;
        }
	}
	
	private static class CompDateDesc implements Comparator<LocationSet>{
		@Override
		public int compare(LocationSet arg0, LocationSet arg1) {
			if(arg0.mDate_Taken > arg1.mDate_Taken){
				return -1;		
			}else if(arg0.mDate_Taken < arg1.mDate_Taken){
				return 1;
			}else{
				return 0;
			}
			
		}
	}
	
    private static class Point {
        public double latRad;
        public double lngRad;

        public Point() {
        }

        /**
         * Stores the coordinates unchanged in district mode and converted to radians otherwise,
         * despite the field names.
         */
        public Point(double lat, double lng) {
        	if ( divideMode == TYPE_DISTRICT) {
        		this.latRad = lat;
                this.lngRad = lng;        		
        	} else {
        		this.latRad = Math.toRadians(lat);
                this.lngRad = Math.toRadians(lng);
        	}
        }
    }

}
