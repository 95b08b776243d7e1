/*
 * Looks up addresses for geotagged photos and saves them as location groups. On start, it queries
 * MediaStore for images that have coordinates and sends one GeoCodeCacheRequest per image to a
 * thread pool. The main-thread handler counts the completions and stops the service once the count
 * reaches the total. On destroy, it cancels any requests still running. If the device is online,
 * an AsyncTask then reverse-geocodes the first item of each location group and links every image
 * or video in that group to the new location row. The public static Loading_GeoCodeService flag
 * stays true while this work is pending.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;

import kr.co.cyroza.gallery.droid.common.Utils;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.data.LocationSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.imageutil.GeoCodeCacheRequest;
import kr.co.cyroza.gallery.droid.util.FutureWork;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ReverseGeocoder;
import kr.co.cyroza.gallery.droid.util.ThreadPool;

public class GeoCodeService extends Service {

	private static final String TAG = "GeoCodeService";

	public static final String GEO_CACHE_FILE = "rev_geocoding";
	
	/**
	 * Set to true in loadGeoCode when at least one geotagged image exists. It is cleared by
	 * InsertTask.onPostExecute, by insertLocationInfo when location rows already exist, or by
	 * onDestroy when there is no connection.
	 */
	public static boolean Loading_GeoCodeService = false;
	
	/**
	 * Rows with a null or zero value in either coordinate are excluded, so an image at exactly
	 * latitude 0 or longitude 0 is never geocoded.
	 */
	private static final String GEOCODE_WHERE = Images.Media.LATITUDE + " not null and " + Images.Media.LONGITUDE + " not null" 
												+ " and " + Images.Media.LATITUDE + " !=0 and " + Images.Media.LONGITUDE + " !=0";
	private static final String[] GEOCODE_PROJECTION = new String[] {
		Images.Media._ID,
		Images.Media.LATITUDE,
		Images.Media.LONGITUDE,
	};
	private static final int MSG_GEOCODE_LOADED = 4;
	/**
	 * These indexes follow the column order of GEOCODE_PROJECTION.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_LATITUDE = 1;
	private static final int INDEX_LONGITUDE = 2;
	
	private ThreadPool mThreadPool;
	/**
	 * Keyed by imageId.hashCode(). Two ids with the same hash share one key, and the later task
	 * replaces the earlier one in the map.
	 */
	private HashMap<Integer, FutureWork<Void>>  mTaskSet;
	/**
	 * Holds only the most recently submitted request.
	 */
	private FutureWork<Void> task;
	/**
	 * Static, and reassigned on every onStartCommand.
	 */
	private static GalleryApp mApplication;

	private boolean isCancelled = false;
	private int loadedCount = 0;
	public boolean first_generate = false;
	
	/**
	 * Created on first use, which is the first submit in loadGeoCode.
	 */
	private ThreadPool getThreadPool() {
		if (mThreadPool == null) {
			mThreadPool = new ThreadPool();
		}
		return mThreadPool;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is started only, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Start Service");
		super.onStartCommand(intent, flags, startId);
		
		mApplication = (GalleryApp) getApplication();
		// The map must exist before loadGeoCode stores tasks in it. Each start command replaces
		// it, so references to tasks from earlier starts are dropped.
		mTaskSet = new HashMap<Integer, FutureWork<Void>>();
		loadGeoCode();
		
		
		// START_STICKY asks the system to recreate the service if it is killed after starting.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "destory Service");
		super.onDestroy();
		
		// loadGeoCode checks this flag for each cursor row before it submits more work.
		isCancelled = true;
		for (FutureWork<Void> sTask : mTaskSet.values()) {
			sTask.cancel(true);
		}
		mTaskSet.clear();
		// Once the map is null, the handler ignores any completion message that arrives late.
		mTaskSet = null;
		
		// The grouping is computed here on the calling thread; only the geocoding and database
		// writes run in InsertTask's background thread.
		if (GalleryUtils.checkInternetConnection(mApplication.getAndroidContext())) {
			ArrayList<ArrayList<MediaObject>> locationGroupList =  LocationSet.locationGrouping(mApplication);
			Log.d(TAG, "locationGroupList Size->"+locationGroupList.size());
			new InsertTask().execute(locationGroupList);
		} else {
			Loading_GeoCodeService = false;
		}
	}

	/**
	 * Receives the group list as params[0]. doInBackground always returns null, so onPostExecute
	 * only clears the loading flag and notifies MainActivity's listener on the UI thread.
	 */
	private class InsertTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			insertLocationInfo((ArrayList<ArrayList<MediaObject>>) params[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Loading_GeoCodeService = false;
			if (MainActivity.LocationListener != null) {
				MainActivity.LocationListener.onChanged();
			}
			Log.d(TAG, "Location Table Insert End");
		}
		
	}
	
	/**
	 * Writes location rows only when the location table is empty, so an existing table is never
	 * refilled. An empty list does nothing at all.
	 */
	private void insertLocationInfo(ArrayList<ArrayList<MediaObject>> locationGroupList) {
		if (locationGroupList.size() > 0) {
			
			ReverseGeocoder geocode = null;
		    Cursor c = null;
			DBAdapter dbAdapter = new DBAdapter(mApplication.getAndroidContext());
			// Stays -1 if the count query returns no row, and that also skips the fill below.
			int locationGroupCnt = -1;
			
			geocode = new ReverseGeocoder(mApplication.getAndroidContext());

			try {
				
				dbAdapter.open();
					
				String sql = "select count(_id) from location";
				c = dbAdapter.query(sql);
				while (c.moveToNext()) {
					locationGroupCnt = c.getInt(0);
				}
				dbAdapter.closeCursor(c);
				
				// only fill the location tables while they are still empty
				if (locationGroupCnt == 0) {
					int i, j;
					
					try {
						// Foreign keys are switched on only for these inserts and switched off
						// again in the finally block.
						dbAdapter.excute(" PRAGMA foreign_keys = ON ");
						// All inserts share one transaction. Any exception skips
						// setTransactionSuccessful, so endTransaction rolls back every group, not
						// just the failing one.
						dbAdapter.beginTransaction();
						
						for (i = 0; i < locationGroupList.size(); i++) {
							
							// Only the first object's coordinates are geocoded; every other member
							// of the group inherits that address.
							double lat = locationGroupList.get(i).get(0).mLatitude;
							double lng = locationGroupList.get(i).get(0).mLongitude;

							if (GalleryUtils.isValidLocation(lat, lng)) {
								Address addr = geocode.lookupAddress(lat, lng, true);
																	
								// A null address skips the group, so its media get no link rows.
								if (addr != null) {
									
									ContentValues values = new ContentValues();
									// Each address part is passed through checkNull and trimmed. A
									// missing part or the literal text "null" is stored as "".
									values.put("countryname", checkNull(addr.getCountryName()).trim());
									values.put("adminarea", checkNull(addr.getAdminArea()).trim());
									values.put("subadminarea", checkNull(addr.getSubAdminArea()).trim());
									values.put("locality", checkNull(addr.getLocality()).trim());
									values.put("sublocality", checkNull(addr.getSubLocality()).trim());
									values.put("thoroughfare", checkNull(addr.getThoroughfare()).trim());
								
									long rowid = dbAdapter.insert("location", values);
									// -1 means the location insert failed, so no link rows are
									// written for this group.
									if (rowid != -1) { 
											for (j = 0; j < locationGroupList.get(i).size(); j++) {
												MediaObject mediaObject = locationGroupList.get(i).get(j);
												
												String location_Table_name = null;
												// Media that are neither image nor video leave the
												// table name null and get no link row.
												if (MediaObject.MEDIA_TYPE_IMAGE == mediaObject.mType) {
													location_Table_name = "image_location";
												} else if (MediaObject.MEDIA_TYPE_VIDEO == mediaObject.mType) {
													location_Table_name = "video_location";
												}
												
												if (location_Table_name != null && !"".equals(location_Table_name.trim())) {
													values = new ContentValues();
													if (MediaObject.MEDIA_TYPE_IMAGE == mediaObject.mType) {
														values.put("image_id", mediaObject.mId);
													} else if (MediaObject.MEDIA_TYPE_VIDEO == mediaObject.mType) {
														values.put("video_id", mediaObject.mId);
													}
													// Links the media id to the row id just returned for
													// this group's location.
													values.put("location_id", rowid);
													dbAdapter.insert(location_Table_name, values);
												}
											}
										
									}
									
								}
								
							}
							
						}
						dbAdapter.setTransactionSuccessful();

					} catch (Exception e) {
						Log.w(TAG, e);
					} finally {
						dbAdapter.endTransaction();
						dbAdapter.excute(" PRAGMA foreign_keys = OFF ");
					}
					
				}else{
					// The table is already filled, so geocoding is skipped. onPostExecute clears
					// the flag again afterwards.
					Loading_GeoCodeService = false;
				}
				

			} catch (Exception e) {
				Log.w(TAG, e);
			} finally {
				dbAdapter.close();
			}
		}
		
	}
	
	/**
	 * Runs on the thread that called onStartCommand. It only queues requests, and completion is
	 * counted later by mHandler.
	 */
	private void loadGeoCode() {
		loadedCount = 0;
		Cursor cursor = null;
		try {
			cursor = ImageObject.query(getContentResolver(), GEOCODE_PROJECTION,
					GEOCODE_WHERE, null, null, INDEX_ID);
			
			final int totalCount = cursor.getCount();
			Log.d(TAG, "GeoCode Image totalCount->"+totalCount);
			// With zero rows, stopSelf is requested and the loop body never runs, so onDestroy
			// goes straight to the insert step.
			if (cursor.getCount() > 0) {
				Loading_GeoCodeService = true;
			} else {
				stopSelf();
			}

			while (cursor.moveToNext()) {

				final String imageId = cursor.getString(INDEX_ID);
				
				// Each row gets its own array because every request keeps its coordinates until it
				// runs.
				final double[] latlng = new double[2];
				
				if (isCancelled) return;
				
				latlng[0] = cursor.getDouble(INDEX_LATITUDE);
				latlng[1] = cursor.getDouble(INDEX_LONGITUDE);
				
				task = new FutureWork<Void>(new GeoCodeCacheRequest(mApplication, latlng),
						new ThreadPool.FutureListener<Void>() {
					@Override
					public void onFutureDone(Future<Void> future) {
						Message sMsg = new Message();
						sMsg.what = MSG_GEOCODE_LOADED;
						sMsg.arg1 = imageId.hashCode();
						// The total travels with every message. For example, with 3 images the
						// third completion raises loadedCount to 3, which equals arg2, and the
						// service stops.
						sMsg.arg2 = totalCount;
						mHandler.sendMessage(sMsg);
					}
				});
				
				mTaskSet.put(imageId.hashCode(), task);
				
				getThreadPool().submit(task);
			}

		} catch (Exception e) {
			// An exception mid-loop stops the service, while requests already submitted keep
			// running.
			Log.w(TAG, e);
			stopSelf();
		} finally {
			Utils.closeSilently(cursor);
		}

	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mTaskSet != null) {
				switch (msg.what) {
				case MSG_GEOCODE_LOADED:

					mTaskSet.remove(msg.arg1);
					loadedCount++;
					
					// stop once every geocode request has finished
					if (loadedCount == msg.arg2){
						Log.d(TAG, "Stop GeoCodeService");
						stopSelf();
					}
				}
			}
		}
	};
	
	/**
	 * Returns the string unchanged unless it is null or equals "null", in which case it returns
	 * "". For example, null gives "" and " Seoul " stays " Seoul ", because trimming is done by
	 * the caller.
	 */
	private String checkNull(String str) {
		String retStr = str;
		if (retStr == null) {
			retStr = "";
		} else if (retStr.equals("null")) {
			retStr = "";
		}
		return retStr;
	}
}
