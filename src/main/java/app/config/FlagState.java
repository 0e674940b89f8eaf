/*
 * Turns key codes into input bits kept in three masks: bits set and bits cleared since the last
 * commit, and bits currently held. setFlag and clearFlag update them. commitSnapshot copies all
 * three into the snapshot fields that the isSnapshot queries read, then zeroes the set and clear
 * masks but keeps the held one.
 */
package app.config;

public class FlagState implements Flags {
	private static int pendingSet = 0;

	private static int currentSet = 0;
	private static int currentClear = 0;

	private static int snapshotPending = 0;
	public static int snapshotSet = 0;
	public static int snapshotClear = 0;

	public static boolean enabled = true;

	// Maps a key code to its flag bit.
	private static final int flagForCode(int code) {
		// Codes 48 to 57 are the characters '0' to '9'. Several codes share one bit, and an
		// unknown code yields 0, which leaves every mask unchanged.
		switch (code) {
		case 48: return BIT_0;
		case 49: return BIT_1;
		case 50: return BIT_2;
		case 51: return BIT_3;
		case 52: return BIT_4;
		case 53: return BIT_5;
		case 54: return BIT_6;
		case 55: return BIT_7;
		case 56: return BIT_8;
		case 57: return BIT_9;
		case 35: return ALIAS_BIT_10;
		case 42: return BIT_11;
		case -1: case 1: return BIT_12;
		case -2: case 6: return BIT_13;
		case -3: case 2: return BIT_14;
		case -4: case 5: return BIT_15;
		case -20: case -5: case 20: return BIT_18;
		case -21: case -6: case 21: return ALIAS_BIT_16_B;
		case -22: case -7: case 22: return BIT_17;
		default: return 0;
		}
	}

	public static final void resetPending() {
		pendingSet = 0;
		currentSet = 0;
		currentClear = 0;
	}

	public static final void commitSnapshot() {
		snapshotSet = currentSet;
		snapshotPending = pendingSet;
		snapshotClear = currentClear;
		currentSet = 0;
		currentClear = 0;
	}

	private static final void clearSnapshot() {
		snapshotSet = 0;
		snapshotPending = 0;
		snapshotClear = 0;
	}

	public static final boolean isSnapshotSet(int bit) {
		return (snapshotSet & bit) != 0;
	}

	public static final boolean isSnapshotClear(int bit) {
		return (snapshotClear & bit) != 0;
	}

	public static final boolean isSnapshotPending(int bit) {
		return (snapshotPending & bit) != 0;
	}

	public static final void setFlag(int bit) {
		// When disabled, a call wipes the held, set and clear masks instead of recording the code,
		// while the snapshot fields stay as they were.
		if (!enabled) {
			resetPending();
			return;
		}
		int flag = flagForCode(bit);
		currentSet |= flag;
		pendingSet |= flag;
	}

	public static final void clearFlag(int bit) {
		if (!enabled) {
			resetPending();
			return;
		}
		int flag = flagForCode(bit);
		// For example, setFlag(50) then clearFlag(50) before a commit leaves BIT_2 (4) in both the
		// set and clear masks but not in the held one.
		currentClear |= flag;
		pendingSet &= ~flag;
	}
}
