package elreto;

/**
 * 眼形の辞書
 * 
 * Table of eye shapes, each written as the NAD codes of its points (see gorule.NADcode: arms in
 * bits 0-1, doors in bits 2-3, the diagonal level in bits 4-6, 4 for a real point, and 0x100 for a
 * stone). A record is the point count, the codes in ascending order, the result and a status; the
 * records are sorted once with QSortAlgorithm and searched by halving.
 * 
 * The result holds two decimal digits: the units are the eye value (4 one eye, 8 two eyes, 6 one
 * eye and a vital point, 2 half an eye) and the tens the mode (2 the vital point decides, 9
 * unknown).
 */
class EYE {
	static final int MAXPOINT = 12;
	static final int KEYSIZE = MAXPOINT + 1;
	static final int RECSIZE = KEYSIZE + 2;

	/** Four points that are the bent four when they fill the corner. */
	static final int CORNER_FOUR = 1261;
	/** A point with a door: closing the door may cost the eye. */
	static final int DOOR = 1301;

	/** A closed space of this many points or more that the table does not hold makes two eyes. */
	static final int BIG = 6;

	static final int ONE = 4;
	static final int TWO = 8;
	static final int VITAL = 26; // killed or made alive by one move at the vital point
	static final int HALF = 22; // an eye if the owner moves first

	/**
	 * result, status, then the NAD codes of the points: the small shapes closed by a wall of
	 * stones, with the codes the wall gives them in the middle, on the edge and in the corner
	 * (shapes such as a string of five, which getEyeValue's own rules for a shape the table misses
	 * judge right, are left out); then a few eyes with weak points.
	 */
	static final short[][] SHAPES = {
			{ ONE, 0, 0x40 }, // one point
			{ ONE, 0, 0x41, 0x41 }, // two points
			{ VITAL, 0, 0x41, 0x41, 0x42 }, // straight or bent three
			{ TWO, CORNER_FOUR, 0x41, 0x41, 0x42, 0x42 }, // straight, bent or zigzag four
			{ VITAL, 0, 0x41, 0x41, 0x41, 0x43 }, // pyramid four
			{ ONE, 0, 0x42, 0x42, 0x42, 0x42 }, // square four
			{ VITAL, 0, 0x41, 0x42, 0x42, 0x42, 0x43 }, // bulky five
			{ VITAL, 0, 0x22, 0x41, 0x42, 0x42, 0x43 }, // bulky five on the edge
			{ VITAL, 0, 0x41, 0x41, 0x41, 0x41, 0x44 }, // crossed five (0x44: four arms)
			{ TWO, 0, 0x41, 0x41, 0x41, 0x42, 0x43 }, // T, Y or F five
			{ TWO, 0, 0x21, 0x41, 0x41, 0x42, 0x43 }, // T, Y or F five on the edge
			{ VITAL, 0, 0x41, 0x41, 0x42, 0x42, 0x42, 0x44 }, // rabbity six
			{ VITAL, 0, 0x22, 0x41, 0x41, 0x42, 0x42, 0x44 }, // rabbity six on the edge
			{ HALF, 0, 0x20 }, // one diagonal open: the opponent can make it false
			{ 0, 0, 0x00 }, // false eye
			{ HALF, DOOR, 0x41, 0x45 }, // an eye once the door is closed
	};

	short[] records;
	int count;
	int stat;

	public EYE() {
		count = SHAPES.length;
		records = new short[count * RECSIZE];
		for (int i = 0; i < count; i++) {
			short[] s = SHAPES[i];
			int n = s.length - 2;
			short[] codes = new short[n];
			System.arraycopy(s, 2, codes, 0, n);
			new QSortAlgorithm().sort(codes, 1, n);
			int p = i * RECSIZE;
			records[p] = (short) n;
			System.arraycopy(codes, 0, records, p + 1, n);
			records[p + KEYSIZE] = s[0];
			records[p + KEYSIZE + 1] = s[1];
		}
		new QSortAlgorithm().sort(records, RECSIZE, count);
	}

	/**
	 * Looks up the shape of n points with the NAD codes enad. Unless sortinhibit is set, the codes
	 * are taken in ascending order; with it they are taken as they come, as gorule.isStringEye lays
	 * out a string eye.
	 * 
	 * @return the result of the shape, TWO for a closed space of BIG points or more that the table
	 *         does not hold, or -1 for any other shape it does not hold
	 */
	int Search(boolean sortinhibit, int n, short[] enad) {
		stat = 0;
		if (n < 1 || n > MAXPOINT) {
			return -1;
		}
		short[] key = new short[KEYSIZE];
		short[] codes = new short[n];
		System.arraycopy(enad, 0, codes, 0, n);
		if (!sortinhibit) {
			new QSortAlgorithm().sort(codes, 1, n);
		}
		key[0] = (short) n;
		System.arraycopy(codes, 0, key, 1, n);

		int lo = 0;
		int hi = count - 1;
		while (lo <= hi) {
			int mid = (lo + hi) / 2;
			int c = compare(mid, key);
			if (c == 0) {
				stat = records[mid * RECSIZE + KEYSIZE + 1];
				return records[mid * RECSIZE + KEYSIZE];
			}
			if (c < 0) {
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		return n >= BIG && closed(codes) ? TWO : -1;
	}

	/**
	 * True when no point of the shape has a door or holds a stone. Four arms carry into the door
	 * bits, so arms 0 with one door is read as four arms: a point of a joined shape has an arm.
	 */
	static boolean closed(short[] codes) {
		for (short c : codes) {
			int door = (c >> 2) & 3;
			if ((c & 0x100) != 0 || door > 1 || door == 1 && (c & 3) != 0) {
				return false;
			}
		}
		return true;
	}

	private int compare(int rec, short[] key) {
		int p = rec * RECSIZE;
		for (int i = 0; i < KEYSIZE; i++) {
			if (records[p + i] != key[i]) {
				return records[p + i] < key[i] ? -1 : 1;
			}
		}
		return 0;
	}

	/** Status of the shape found by the last Search: 0, or a code above 1000 that gorule checks. */
	int getStat() {
		return stat;
	}
}
