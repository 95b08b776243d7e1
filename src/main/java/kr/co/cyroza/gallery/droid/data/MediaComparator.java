/*
 * Turns the sort setting read through GalleryUtils.getSortType into either an in-memory comparator
 * or an SQL order clause. The same six constants drive sort, getGroupOrderBy and getOrderBy. An
 * unknown sort type leaves an array unsorted, while both order clauses fall back to date taken
 * descending.
 */
package kr.co.cyroza.gallery.droid.data;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class MediaComparator {

	// Sort by the date taken to old to newly.
	public static final int SORT_BY_DATE_ASC = 0;
	// Sort by the date taken to newly to old.
	public static final int SORT_BY_DATE_DESC = 1;
	// Sort by the file name A to Z.
	public static final int SORT_BY_NAME_ASC = 2;
	// Sort by the file name Z to A.
	public static final int SORT_BY_NAME_DESC = 3;
	// Sort by the date added.
	public static final int SORT_BY_DATE_UPLOADED_ASC = 4;
	public static final int SORT_BY_DATE_UPLOADED_DESC = 5;
	
	public static void sort(MediaObject[] objs) {
		sort(objs, GalleryUtils.getSortType());
	}

	/**
	 * Arrays.sort on objects is stable, so items that compare equal keep their input order. A
	 * sortType matching no case leaves objs unchanged.
	 */
	public static void sort(MediaObject[] objs, final int sortType) {
		switch (sortType) {
		case SORT_BY_DATE_ASC:
			Arrays.sort(objs, new ComparatorDateAsc());
			break;
		case SORT_BY_DATE_DESC:
			Arrays.sort(objs, new ComparatorDateDesc());
			break;
		case SORT_BY_NAME_ASC:
			Arrays.sort(objs, new ComparatorNameAsc());
			break;
		case SORT_BY_NAME_DESC:
			Arrays.sort(objs, new ComparatorNameDesc());
			break;
		case SORT_BY_DATE_UPLOADED_ASC:
			Arrays.sort(objs, new ComparatorUpDateAsc());
			break;
		case SORT_BY_DATE_UPLOADED_DESC:
			Arrays.sort(objs, new ComparatorUpDateDesc());
			break;
		}
	}

	/**
	 * Aggregate form for grouped queries: each group ranks by its largest value. For example,
	 * SORT_BY_NAME_ASC orders groups by the greatest display name they contain.
	 */
	public static String getGroupOrderBy() {
		String orderBy = "MAX(datetaken) DESC";
		switch (GalleryUtils.getSortType()) {
		case SORT_BY_DATE_ASC:
			orderBy = "MAX(datetaken)";
			break;
		case SORT_BY_DATE_DESC:
			orderBy = "MAX(datetaken) DESC";
			break;
		case SORT_BY_NAME_ASC:
			orderBy = "MAX(_display_name)";
			break;
		case SORT_BY_NAME_DESC:
			orderBy = "MAX(_display_name) DESC";
			break;
		case SORT_BY_DATE_UPLOADED_ASC:
			orderBy = "MAX(date_added)";
			break;
		case SORT_BY_DATE_UPLOADED_DESC:
			orderBy = "MAX(date_added) DESC";
			break;
		}
		return orderBy;
	}

	public static String getOrderBy() {
		String orderBy = "datetaken DESC";
		switch (GalleryUtils.getSortType()) {
		case SORT_BY_DATE_ASC:
			orderBy = "datetaken";
			break;
		case SORT_BY_DATE_DESC:
			orderBy = "datetaken DESC";
			break;
		case SORT_BY_NAME_ASC:
			orderBy = "_display_name";
			break;
		case SORT_BY_NAME_DESC:
			orderBy = "_display_name DESC";
			break;
		case SORT_BY_DATE_UPLOADED_ASC:
			orderBy = "date_added";
			break;
		case SORT_BY_DATE_UPLOADED_DESC:
			orderBy = "date_added DESC";
			break;
		}

		// Adds a descending _id tiebreak, so SORT_BY_NAME_ASC yields "_display_name,_id DESC".
		return orderBy + ",_id DESC";
	}

	/**
	 * Uses comparisons rather than subtraction, so long timestamps are never narrowed to an int
	 * result.
	 */
	private static class ComparatorDateAsc implements Comparator<MediaObject> {
		public int compare(MediaObject lhs, MediaObject rhs) {
			return lhs.mDate_Taken > rhs.mDate_Taken ? 1 : (lhs.mDate_Taken < rhs.mDate_Taken ? -1 : 0);
		}
	}

	private static class ComparatorDateDesc implements Comparator<MediaObject> {
		public int compare(MediaObject lhs, MediaObject rhs) {
			return lhs.mDate_Taken > rhs.mDate_Taken ? -1 : (lhs.mDate_Taken < rhs.mDate_Taken ? 1 : 0);
		}
	}
	
	private static class ComparatorNameAsc implements Comparator<MediaObject> {
		public int compare(MediaObject lhs, MediaObject rhs) {
			// Case-insensitive, so "Cat.jpg" and "cat.jpg" compare equal and keep their input
			// order.
			return lhs.mDisplay_Name.compareToIgnoreCase(rhs.mDisplay_Name) > 0 ? 1 : (lhs.mDisplay_Name.compareToIgnoreCase(rhs.mDisplay_Name) < 0 ? -1 : 0);
		}
	}
	
	private static class ComparatorNameDesc implements Comparator<MediaObject> {
		public int compare(MediaObject lhs, MediaObject rhs) {
			return lhs.mDisplay_Name.compareToIgnoreCase(rhs.mDisplay_Name) > 0 ? -1 : (lhs.mDisplay_Name.compareToIgnoreCase(rhs.mDisplay_Name) < 0 ? 1 : 0);
		}
	}
	
	private static class ComparatorUpDateAsc implements Comparator<MediaObject> {
		public int compare(MediaObject lhs, MediaObject rhs) {
			return lhs.mDate_Added > rhs.mDate_Added ? 1 : (lhs.mDate_Added < rhs.mDate_Added ? -1 : 0);
		}
	}
	
	private static class ComparatorUpDateDesc implements Comparator<MediaObject> {
		public int compare(MediaObject lhs, MediaObject rhs) {
			return lhs.mDate_Added > rhs.mDate_Added ? -1 : (lhs.mDate_Added < rhs.mDate_Added ? 1 : 0);
		}
	}
	
	/**
	 * Orders files by name, ignoring case, mapping the result to -1, 0 or 1.
	 */
	public static class ComparatorDirAsc implements Comparator<File> {

		@Override
		public int compare(File lhs, File rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName()) > 0 ? 1 : (lhs.getName().compareToIgnoreCase(rhs.getName()) < 0 ? -1 : 0);
		}		
	}
	
	/**
	 * Orders media sets by mSetName, ignoring case.
	 */
	public static class ComparatorSetNameAsc implements Comparator<MediaSetObject> {

		@Override
		public int compare(MediaSetObject lhs, MediaSetObject rhs) {
			return lhs.mSetName.compareToIgnoreCase(rhs.mSetName) > 0 ? 1 : (lhs.mSetName.compareToIgnoreCase(rhs.mSetName) < 0 ? -1 : 0);
		}
	}
}
