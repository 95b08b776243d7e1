/*
 * Passes each new value through and sets one flag, never reset, when any call's new value differs
 * from the old one; isUpdated is read after a round of assignments.
 */
package kr.co.cyroza.gallery.droid.util;

/**
 * Returns each new value and remembers whether any differed from the old one.
 */
public class UpdateHelper {

    private boolean mUpdated;

    public int update(int original, int update) {
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public long update(long original, long update) {
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public double update(double original, double update) {
        // Plain != on doubles: NaN to NaN counts as a change, 0.0 to -0.0 does not.
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public <T> T update(T original, T update) {
        // Null-safe equality: null to null is no change, null to a value is one, and otherwise the
        // original's equals decides.
        if (original == null ? update != null : !original.equals(update)) {
            mUpdated = true;
        }
        return update;
    }

    public boolean isUpdated() {
        return mUpdated;
    }
}
