/*
 * Reads a fixed set of EXIF attributes from an image file into a map keyed by each tag's position
 * in EXIF_TAGS, then formats them as text. extractExifInfo walks the tag array, and setExifData
 * stores focal length as a double string, flash as a FlashState bit reader, and every other tag as
 * a trimmed string. getValue renders one stored entry, with getDetailsName supplying its label;
 * getExifInfo(Context), getShortExifInfo and toString build their text from these. extractExifInfo
 * must run first, otherwise the text methods return empty strings and the tag lookup returns null.
 */
package kr.co.cyroza.gallery.droid.data;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import kr.co.cyroza.gallery.droid.R;

public class MediaExif {
	private static final String TAG = "MediaExif";

	/**
	 * Holds only tags that were present when read, so a missing key means the tag was absent.
	 * Values are Strings, except the flash entry, which is a FlashState.
	 */
	private HashMap<Integer, Object> mExifs = new HashMap<Integer, Object>();

	// EXIF TAG.
	private static final int INDEX_TAG_MAKE = 0;
	private static final int INDEX_TAG_MODEL = 1;
	private static final int INDEX_TAG_FLASH = 2;
	private static final int INDEX_TAG_IMAGE_LENGTH = 3;
	private static final int INDEX_TAG_IMAGE_WIDTH = 4;
	private static final int INDEX_TAG_WHITE_BALANCE = 5;
	private static final int INDEX_TAG_FOCAL_LENGTH = 6;
	private static final int INDEX_TAG_FNumber = 7;
	private static final int INDEX_TAG_ExposureTime = 8;
	private static final int INDEX_TAG_ISOSpeedRatings = 9;
	private static final int INDEX_TAG_ImageDescription = 10;
	private static final int INDEX_TAG_Artist = 11;
	private static final int INDEX_TAG_GPS_LATITUDE = 12;
	private static final int INDEX_TAG_GPS_LONGITUDE = 13;
	private static final int INDEX_TAG_GPS_LATITUDE_REF = 14;
	private static final int INDEX_TAG_GPS_LONGITUDE_REF = 15;
	private static final int INDEX_TAG_GPS_ALTITUDE = 16;
	private static final int INDEX_TAG_GPS_ALTITUDE_REF = 17;
	private static final int INDEX_TAG_GPS_TIMESTAMP = 18;
	private static final int INDEX_TAG_GPS_DATESTAMP = 19;
	private static final int INDEX_TAG_GPS_PROCESSING_METHOD = 20;
	private static final int INDEX_TAG_ORIENTATION = 21;

	/**
	 * Each INDEX_TAG_ constant must equal the zero-based position of its tag here (the trailing
	 * numbers count from one), because setExifData, getValue and getDetailsName switch on those
	 * positions; reordering this array silently mislabels values.
	 */
	private static final String[] EXIF_TAGS = new String[] { 
		ExifInterface.TAG_MAKE, // 1
		ExifInterface.TAG_MODEL, // 2
		ExifInterface.TAG_FLASH, // 3
		ExifInterface.TAG_IMAGE_LENGTH, // 4
		ExifInterface.TAG_IMAGE_WIDTH, // 5
		ExifInterface.TAG_WHITE_BALANCE, // 6
		ExifInterface.TAG_FOCAL_LENGTH, // 7
		ExifInterface.TAG_F_NUMBER, // 8
		ExifInterface.TAG_EXPOSURE_TIME, // 9
		ExifInterface.TAG_ISO, // 10
		ExifInterface.TAG_IMAGE_DESCRIPTION, // 11
		ExifInterface.TAG_ARTIST, // 12
			
		ExifInterface.TAG_GPS_LATITUDE, // 13
		ExifInterface.TAG_GPS_LONGITUDE, // 14
		ExifInterface.TAG_GPS_LATITUDE_REF, // 15
		ExifInterface.TAG_GPS_LONGITUDE_REF, // 16
		ExifInterface.TAG_GPS_ALTITUDE, // 17
		ExifInterface.TAG_GPS_ALTITUDE_REF, // 18
		ExifInterface.TAG_GPS_TIMESTAMP, // 19
		ExifInterface.TAG_GPS_DATESTAMP, // 20
		ExifInterface.TAG_GPS_PROCESSING_METHOD, // 21
		ExifInterface.TAG_ORIENTATION, // 22
	};

	public void extractExifInfo(String fileName) {
		try {
			ExifInterface exifInterface = new ExifInterface(fileName);

			// Skipping null attributes keeps absent tags out of the map and guarantees setExifData
			// always has a string to trim.
			for (int index = 0; index < MediaExif.EXIF_TAGS.length; index++) {
				if (exifInterface.getAttribute(MediaExif.EXIF_TAGS[index]) != null) {
					setExifData(index, exifInterface);
				}
			}

		} catch (IOException e) {
			// A read failure is only logged, so the map keeps whatever it held before and the
			// caller sees no exception.
			Log.w(TAG, e);
		}
	}

	private void setExifData(int index, ExifInterface exif) {
		if (index == INDEX_TAG_FOCAL_LENGTH) {
			double doubleData = exif.getAttributeDouble(EXIF_TAGS[index], 0);
			// A focal length of zero, including the default when parsing fails, is treated as
			// absent and not stored.
			if (doubleData != 0) {
				mExifs.put(index, String.valueOf(doubleData));
			}
		} else if (index == INDEX_TAG_FLASH) {
			// Stores the raw flag bits, defaulting to 0 if the value is not an integer.
			FlashState data = new FlashState(exif.getAttributeInt(EXIF_TAGS[index], 0));
			mExifs.put(index, data);
		} else {
			String data = exif.getAttribute(EXIF_TAGS[index]).trim();
			mExifs.put(index, data);
		}
	}

	/**
	 * Takes an ExifInterface tag name and maps it to its array position by linear search; returns
	 * null for an unknown tag or one not read.
	 */
	public Object getExifInfo(String tag) {
		// values are stored by tag index, so look the tag name up first
		for (int index = 0; index < MediaExif.EXIF_TAGS.length; index++) {
			if (MediaExif.EXIF_TAGS[index].equals(tag)) {
				return mExifs.get(index);
			}
		}
		return null;
	}

	/**
	 * Decodes the EXIF flash bit field: bit 0 fired, bits 1-2 return, bits 3-4 mode, bit 5
	 * function, bit 6 red-eye. For example, a state of 25 (binary 11001) gives fired true, return
	 * 0 and mode 3.
	 */
	public static class FlashState {

		private static int FLASH_FIRED_MASK = 0x1;
		private static int FLASH_RETURN_MASK = 0x6;
		private static int FLASH_MODE_MASK = 0x18;
		private static int FLASH_FUNCTION_MASK = 0x20;
		private static int FLASH_RED_EYE_MASK = 0x40;

		private int mState;

		public FlashState(int state) {
			mState = state;
		}

		public boolean isFlashFired() {
			return (mState & FLASH_FIRED_MASK) != 0;
		}

		public int getFlashReturn() {
			return (mState & FLASH_RETURN_MASK) >> 1;
		}

		public int getFlashMode() {
			return (mState & FLASH_MODE_MASK) >> 3;
		}

		public boolean isFlashPresent() {
			// EXIF sets the flash-function bit when there is no flash
			return (mState & FLASH_FUNCTION_MASK) == 0;
		}

		public boolean isRedEyeModePresent() {
			return (mState & FLASH_RED_EYE_MASK) != 0;
		}
	}

	@Override
	public String toString() {
		// Lists raw tag names with stored values in array order; the final trim drops the last
		// newline.
		StringBuffer sb = new StringBuffer();
		for (int index = 0; index < MediaExif.EXIF_TAGS.length; index++) {
			Object object = mExifs.get(index);
			if (object != null) {
				sb.append(MediaExif.EXIF_TAGS[index]).append(" : ")
						.append(mExifs.get(index)).append("\n");
			}

		}
		return sb.toString().trim();
	}
	
	/**
	 * Same order as toString, but with localized labels and formatted values from getValue.
	 */
	public String getExifInfo(Context context) {
		StringBuffer sb = new StringBuffer();
		for (int index = 0; index < MediaExif.EXIF_TAGS.length; index++) {
			Object object = mExifs.get(index);
			if (object != null) {
				sb.append(getValue(context, index, false));
			}

		}
		return sb.toString().trim();
	}

	public String getShortExifInfo(Context context) {
		StringBuffer sb = new StringBuffer();

		// Absent fields return an empty string from getValue, so only present ones add a "value, "
		// piece.
		sb.append(getValue(context, INDEX_TAG_MAKE, true));
		sb.append(getValue(context, INDEX_TAG_MODEL, true));
		sb.append(getValue(context, INDEX_TAG_FLASH, true));
		sb.append(getValue(context, INDEX_TAG_WHITE_BALANCE, true));
		sb.append(getValue(context, INDEX_TAG_FOCAL_LENGTH, true));
		sb.append(getValue(context, INDEX_TAG_FNumber, true));
		sb.append(getValue(context, INDEX_TAG_ExposureTime, true));
		sb.append(getValue(context, INDEX_TAG_ISOSpeedRatings, true));

		String result = "";
		if (sb.length() > 0) {
			String str = sb.toString().trim();
			// trim removes the trailing space and this drops the last comma: "Canon, 100, "
			// becomes "Canon, 100". With nothing present the builder is empty and the result is
			// "".
			result = str.substring(0, str.length() - 1);
		}
		return result;
	}

	public String getValue(Context context, int index, boolean isShortInfo) {
		Object data = mExifs.get(index);
		if (data == null) {
			return "";
		}

		String value = "";

		switch (index) {
		case INDEX_TAG_FOCAL_LENGTH:
			// Produces, for example, "4.2" followed by the millimetre unit string.
			value = String.format("%s %s", data.toString(), context.getString(R.string.unit_mm));
			break;
		case INDEX_TAG_FLASH:
			FlashState flashState = (FlashState) data;
			if (flashState.isFlashFired()) {
				value = context.getString(R.string.flash_on);
			} else {
				value = context.getString(R.string.flash_off);
			}

			break;
		case INDEX_TAG_WHITE_BALANCE: // 0 : Auto, Manual : 1
			// Only the exact string "1" counts as manual; any other value shows as auto.
			if ("1".equals(data.toString())) {
				value = context.getString(R.string.manual);
			} else {
				value = context.getString(R.string.auto);
			}

			break;
		case INDEX_TAG_ExposureTime: // e.g. 1/60 or 1'' 1/60
			// Whole seconds go before two quote marks and the fraction becomes a rounded
			// reciprocal: 0.016666 gives 1/60, 1.5 gives "1'' 1/2", and 2.0 gives "2''" because
			// the remainder is below 0.0001.
			double tempV = Double.valueOf(data.toString());		
			if (tempV < 1.0) {
				value = String.format("1/%d", (int) (0.5 + 1.0 / tempV));
			} else {
				int intTempV = (int) tempV;
				tempV -= intTempV;
				value = String.valueOf(intTempV) + "''";
				if (tempV > 0.0001) {
					value += String.format(" 1/%d", (int) (0.5 + 1.0 / tempV));
				}

			}

			break;
		default:
			value = data.toString();
			break;
		}
		
		// The short form feeds getShortExifInfo's comma list; the long form is one "label : value"
		// line.
		if (isShortInfo) {
			return String.format("%s, ", value);
		} 
		
		return String.format("%s : %s\n", getDetailsName(context, index), value);
	}

	/**
	 * Expects an index from 0 to 21; a value outside that range fails on the array lookup.
	 */
	public String getDetailsName(Context context, int tag) {
		String name = "";
		switch (tag) {
		case INDEX_TAG_MAKE:
			name = context.getString(R.string.maker); 
			break;
		case INDEX_TAG_MODEL:
			name = context.getString(R.string.model);
			break;
		case INDEX_TAG_ImageDescription:
			name = "Description"; 
			break;
		case INDEX_TAG_FLASH:
			name = context.getString(R.string.flash); 
			break;
		case INDEX_TAG_WHITE_BALANCE:
			name = context.getString(R.string.white_balance); 
			break;
		case INDEX_TAG_FOCAL_LENGTH:
			name = context.getString(R.string.focal_length); 
			break;
		case INDEX_TAG_FNumber:
			name = context.getString(R.string.aperture); 
			break;
		case INDEX_TAG_ExposureTime:
			name = context.getString(R.string.exposure_time); 
			break;
		case INDEX_TAG_ISOSpeedRatings:
			name = context.getString(R.string.iso); 
			break;
		case INDEX_TAG_IMAGE_WIDTH:
			name = context.getString(R.string.width); 
			break;
		case INDEX_TAG_IMAGE_LENGTH:
			name = context.getString(R.string.height); 
			break;
		default:
			// Unlisted indices, such as the GPS and orientation tags, fall back to the raw EXIF
			// tag name as their label.
			name = EXIF_TAGS[tag]; 
		}

		return name;
	}

}
