package elreto;

import java.util.HashMap;
import java.util.Map;

/**
 * 攻め合い 捕獲競争の判定
 * 
 * Plays out a capturing race between two families on liberty counts alone: outside liberties
 * (sotodame), the liberties of an eye (nakadame, less what nakade stones already fill) and the
 * shared liberties (uchidame). Both move orders are read to the end.
 */
class Semeai {
	/** Results kept in SEM.rc. */
	static final int WIN1 = 1; // 家系1の勝ち
	static final int WIN2 = 2; // 家系2の勝ち
	static final int FIRST = 3; // 先手の勝ち
	static final int SEKI = 4; // セキ

	/** Counts above this are treated as this many; the race is long decided by then. */
	static final int CAP = 12;

	/** Liberties an eye of n points gives against nakade: 1, 2, 3, 5, 8, 12, 17. */
	static final int[] EYE_LIBERTIES = { 0, 1, 2, 3, 5, 8, 12, 17 };

	// The outcome of a read, from the side to move: it loses, it gets seki, it wins.
	private static final byte LOSE = 1;
	private static final byte DRAW = 2;
	private static final byte WIN = 3;

	/**
	 * Reads the race. Each side has outside liberties sotodame (plus tax, moves the attacker must
	 * spend first) and possibly an eye of nakadame points holding nakade enemy stones; uchidame are
	 * the liberties both share.
	 * 
	 * @return WIN1, WIN2, SEKI, or FIRST when the side that moves first wins
	 */
	static int semeaiRace(int sotodame1, int nakadame1, int nakade1, int tax1, int sotodame2,
			int nakadame2, int nakade2, int tax2, int uchidame) {
		int[] lib = { cap(sotodame1 + tax1), cap(sotodame2 + tax2) };
		int[] eye = { eyeLiberties(nakadame1, nakade1), eyeLiberties(nakadame2, nakade2) };
		int shared = cap(uchidame);
		// A family on the board has a liberty even where none of its liberties were counted.
		for (int i = 0; i < 2; i++) {
			if (lib[i] + eye[i] + shared == 0) {
				lib[i] = 1;
			}
		}

		Map<Integer, Byte> memo = new HashMap<Integer, Byte>();
		byte first1 = read(lib, eye, shared, 0, false, memo);
		byte first2 = read(lib, eye, shared, 1, false, memo);
		// first1 is seen from side 1, first2 from side 2.
		boolean oneLoses = first1 == LOSE || first2 == WIN;
		boolean twoLoses = first1 == WIN || first2 == LOSE;
		if (oneLoses && twoLoses) {
			return FIRST;
		}
		if (twoLoses) {
			return WIN1;
		}
		if (oneLoses) {
			return WIN2;
		}
		return SEKI;
	}

	static int cap(int n) {
		return Math.max(0, Math.min(n, CAP));
	}

	/** Liberties left in an eye of n points when k of them already hold enemy stones. */
	static int eyeLiberties(int n, int k) {
		if (n <= 0) {
			return 0;
		}
		n = Math.min(n, EYE_LIBERTIES.length - 1);
		k = Math.max(0, Math.min(k, n - 1));
		return EYE_LIBERTIES[n] - EYE_LIBERTIES[k];
	}

	/**
	 * Best result for side me to move. A side may fill one of the other's outside or eye
	 * liberties, fill a shared liberty, or pass; two passes in a row leave both alive (seki). A
	 * move that leaves the mover without liberties is only legal when it captures, and the last
	 * point of an eye can only be filled to capture.
	 */
	private static byte read(int[] lib, int[] eye, int shared, int me, boolean passed, Map<Integer, Byte> memo) {
		int you = 1 - me;
		int key = (((((me * 2 + (passed ? 1 : 0)) * (CAP + 1) + lib[0]) * (CAP + 1) + lib[1]) * 18 + eye[0]) * 18
				+ eye[1]) * (CAP + 1) + shared;
		Byte known = memo.get(key);
		if (known != null) {
			return known;
		}
		byte best = passed ? DRAW : invert(read(lib, eye, shared, you, true, memo));

		if (best != WIN && lib[you] > 0) {
			lib[you]--;
			best = better(best, after(lib, eye, shared, me, memo));
			lib[you]++;
		}
		if (best != WIN && eye[you] > 0) {
			eye[you]--;
			// The last eye point is a legal move only when it takes the group.
			if (eye[you] > 0 || lib[you] + shared == 0) {
				best = better(best, after(lib, eye, shared, me, memo));
			}
			eye[you]++;
		}
		if (best != WIN && shared > 0) {
			best = better(best, after(lib, eye, shared - 1, me, memo));
		}
		memo.put(key, best);
		return best;
	}

	/** Result for me of the position after my move: a capture wins, running out of liberties is illegal. */
	private static byte after(int[] lib, int[] eye, int shared, int me, Map<Integer, Byte> memo) {
		int you = 1 - me;
		if (lib[you] + eye[you] + shared == 0) {
			return WIN;
		}
		if (lib[me] + eye[me] + shared == 0) {
			return 0;
		}
		return invert(read(lib, eye, shared, you, false, memo));
	}

	private static byte better(byte a, byte b) {
		return b > a ? b : a;
	}

	private static byte invert(byte r) {
		return (byte) (4 - r);
	}
}
