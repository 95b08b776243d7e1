/*
 * Checks the six sort types of MediaComparator on three items whose orders by date taken, by name
 * and by date added all differ. After each sort, the names map to letters (c.jpg x, a.jpg y, B.jpg
 * z), so each expected string reads as one order.
 */
package kr.co.cyroza.gallery.droid.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaComparatorTest {

    private static MediaObject item(String name, long taken, long added) {
        MediaObject m = new MediaObject();
        m.mDisplay_Name = name;
        m.mDate_Taken = taken;
        m.mDate_Added = added;
        return m;
    }

    @Test
    public void sixOrdersByDateTakenNameIgnoringCaseAndDateAdded() {
        // Taken: B=1, c=2, a=3. Added: c=1000, a=2000, B=3000. Types 0 and 1 are taken ascending
        // (z,x,y) and descending. Types 2 and 3 are name ascending (a,B,c gives y,z,x) and
        // descending. Types 4 and 5 are added ascending (x,y,z) and descending.
        String[] expected = { "[z, x, y]", "[y, x, z]", "[y, z, x]", "[x, z, y]", "[x, y, z]", "[z, y, x]" };
        for (int type = 0; type < 6; type++) {
            // The items are rebuilt on each pass, so every sort starts from the same order.
            // "B.jpg" sits between a and c only when case is ignored; a case-sensitive sort would
            // put it first.
            MediaObject[] items = { item("c.jpg", 2, 1000), item("a.jpg", 3, 2000), item("B.jpg", 1, 3000) };
            MediaComparator.sort(items, type);
            StringBuilder order = new StringBuilder();
            for (MediaObject m : items) {
                order.append(order.length() == 0 ? "[" : ", ").append(m.mDisplay_Name.equals("c.jpg") ? "x"
                        : m.mDisplay_Name.equals("a.jpg") ? "y" : "z");
            }
            assertEquals("sort type " + type, expected[type], order.append("]").toString());
        }
    }
}
