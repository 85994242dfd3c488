/*
 * Matches the colors around an origin point against fixed bit tables. Callers Reset the origin,
 * feed cells in order with SetPoint, then call val, henVal or val3. Each of these packs v into
 * black, white and empty bitmasks and returns the value of the first table row whose masks fit,
 * either as given or with black and white swapped. It also leaves that row's connection indices in
 * connect1 to connect3. GetConnect1 to GetConnect3 then turn those indices into board points in
 * the layout set by ptype. The constructor separately fills vectorPat55 with rotated and reflected
 * 5x5 patterns.
 */
package elreto;

import java.awt.Point;
import java.util.Vector;

/**
 * 小ゴルールの基本クラス
 * 
 */
class Pattern {
	int x; // 対象とする原点の座標
	int y;
	int count; // 座標の読み込み回数
	int ptype; // 小ゴルールのタイプ (0,1,3)
	int pmode; // 回転、反転の状態
	int connect1;
	int connect2;
	int connect3;

	// 局面の表現
	int[] v = new int[32];

	/**
	 * Row where the next val scan starts, so repeated calls can return successive matches.
	 */
	int lastpat;
	/**
	 * Static, and overwritten with table.length by every constructor.
	 */
	static int Psize;

	Vector vectorPat55;

	// 小目の表現
	static final long[][] table2 = {
			{ 050340, 0400, 0306000, 07, 015 },
	};

	// 反転入れ替え表
	static final int[][] henTable = {
			{ 0xb, 0xc800600, 0x222000, 0x4cc800, 0x8, 0x15 },
			{ 0xb, 0x1030, 0x444400, 0x23310, 0x19, 0xc },
	};

	// 飛カタ
	static final int[][] table3 = {
			{ 0x1f, 0xc40180, 0, 0x33000, 0x6, 0xa, 0x0 },
			{ 0x20, 0x2d20, 0, 0x10c2, 0xb, 0xd, 0x0 },
	};

	// 現局面
	static final short[][] table = {
			{ 1, 0x303, 0, 0x30, 1, 6, 4 },
			{ 1, 0x55, 0, 0x22, 3, 4, 6 },
			{ 9, 0x243, 0, 0x30, 3, 6, 0 },
			{ 9, 0x612, 0, 0x60, 1, 4, 0 },
			{ 5, 0x515, 0, 0x62, 5, 7, 0 },
			{ 5, 0x515, 0, 0x260, 0, 2, 0 },
			{ 5, 0x705, 0, 0x32, 1, 5, 0 },
			{ 5, 0x507, 0, 0x24, 2, 7, 0 },

			{ 2, 0x213, 0x100, 0x460, 1, 4, 0 },
			{ 2, 0x56, 1, 0x320, 3, 4, 0 },
			{ 2, 0x642, 4, 0x31, 1, 6, 0 },
			{ 2, 0x350, 0x400, 0x260, 3, 4, 0 },
			{ 2, 0x246, 0x400, 0x130, 1, 6, 0 },
			{ 2, 0x53, 4, 0x320, 3, 4, 0 },
			{ 2, 0x312, 1, 0x64, 1, 6, 0 },
			{ 2, 0x650, 0x100, 0x23, 3, 4, 0 },

			{ 0xe, 0x305, 0x440, 0x32, 1, 7, 0 },
			{ 0xf, 0x415, 0x300, 0x62, 5, 7, 0 },
			{ 0x10, 0x506, 0x11, 0x260, 0, 5, 0 },
			{ 0x11, 0x541, 6, 0x230, 0, 2, 0 },
			{ 0x12, 0x605, 0x110, 0x62, 0, 5, 0 },
			{ 0x13, 0x514, 3, 0x260, 0, 2, 0 },
			{ 0x14, 0x503, 0x44, 0x230, 2, 7, 0 },
			{ 0x15, 0x145, 0x600, 0x32, 5, 7, 0 },
			{ 0x16, 0x302, 0x400, 0x71, 1, 6, 0 },
			{ 0x17, 0x51, 0x100, 0x226, 3, 4, 0 },
			{ 0x18, 0x206, 1, 0x470, 1, 6, 0 },
			{ 0x19, 0x450, 4, 0x322, 0, 4, 0 },
			{ 0x1a, 0x602, 0x100, 0x74, 0, 6, 0 },
			{ 0x1b, 0x150, 1, 0x622, 3, 4, 0 },
			{ 0x1c, 0x203, 4, 0x170, 1, 6, 0 },
			{ 0x1d, 0x54, 0x400, 0x223, 3, 4, 0 },

			{ 3, 0x12, 0, 0x21, 4, 6, 7 },
			{ 3, 0x210, 0, 0x120, 1, 4, 2 },
			{ 6, 0x240, 0x400, 0x33, 1, 3, 0 },
			{ 6, 0x210, 0x100, 0x66, 1, 4, 0 },
			{ 6, 0x12, 1, 0x660, 4, 6, 0 },
			{ 6, 0x42, 4, 0x330, 3, 6, 0 },
			{ 7, 0x202, 0, 0x555, 1, 6, 0 },
			{ 7, 0x50, 0, 0x707, 3, 4, 0 },
	};

	// 配列の中で良く使われる箇所のインデックス
	static final int[] index = { 6, 7, 8, 11, 13, 16, 17, 18 };

	// 2次元の原点からの相対位置を表す配列
	static final int[] px = { -1, 0, 1, -1, 1, -1, 0, 1 };
	/**
	 * px and py give the eight neighbour offsets row by row, top-left first; in a 5x5 grid read
	 * row by row, index lists the cells around center 12 in this same order, so a connect value 0
	 * to 7 maps straight to these offsets.
	 */
	static final int[] py = { -1, -1, -1, 0, 0, 1, 1, 1 };

	/**
	 * Setting count to 0 makes the next SetPoint write v[0] again instead of continuing past the
	 * previous cells.
	 */
	void Reset(int x, int y) {
		this.x = x;
		this.y = y;
		count = 0;
	}

	/**
	 * Prints z in hex with one digit for z / 256 and two for the low byte: 0x1ff prints 1ff, while
	 * HD prints 01ff.
	 */
	static void HD3(int z) {
		int z1 = z / 256, z2 = z % 256;
		HD2(z1, 1);
		HD2(z2, 2);
	}

	static void HD(int z) {
		HD2(z / 256, 2);
		HD2(z % 256, 2);
	}

	public static final char[] ta = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	/**
	 * Only the low byte is used; keta 2 prints both nibbles and any other value only the low one,
	 * so 0x3a prints 3a or a.
	 */
	static void HD2(int z, int keta) {
		z = z & 0xff;

		int x = z / 16;
		int y = z % 16;
		if (keta == 2) {
			System.out.print(ta[x]);
		}
		System.out.print(ta[y]);
	}

	/**
	 * ゴルール内のZを返す
	 */
	Point GetConnect1() {
		// ptype 0: connect1 indexes the eight neighbour offsets.
		if (ptype == 0) {
			return new Point(px[connect1] + x, py[connect1] + y);
		}
		if (ptype == 3) {
			// ptype 3: index into a 5x5 block counted from its far corner; connect1 6 gives (x +
			// 1, y + 1) since 6 % 5 and 6 / 5 are both 1.
			return new Point(x + 2 - connect1 % 5, y + 2 - connect1 / 5);
		}
		// ptype 1: split into d = connect1 % 4 and h = connect1 / 4, then turned by pmode.
		int d = connect1 % 4;
		int h = connect1 / 4;
		return (Rotation(x, y, d, h, pmode));
	}

	/**
	 * Each hen value turns the offset (h, d) a further quarter turn: d 1 and h 2 give (2, 1), (-1,
	 * 2), (-2, -1) and (1, -2) for hen 0 to 3; any other hen returns the origin.
	 */
	Point Rotation(int x, int y, int d, int h, int hen) {
		int dx = 0;
		int dy = 0;
		switch (hen) {
		case 0:
			dx = h;
			dy = d;
			break;
		case 1:
			dx = -d;
			dy = h;
			break;
		case 2:
			dx = -h;
			dy = -d;
			break;
		case 3:
			dx = d;
			dy = -h;
			break;
		}

		return (new Point(x + dx, y + dy));
	}

	/**
	 * ゴルール内のZを返す
	 */
	Point GetConnect2() {
		if (ptype == 0) {
			return new Point(px[connect2] + x, py[connect2] + y);
		}
		if (ptype == 3) {
			return new Point(x + 2 - connect2 % 5, y + 2 - connect2 / 5);
		}
		int d = connect2 % 4;
		int h = connect2 / 4;
		return (Rotation(x, y, d, h, pmode));
	}

	Point GetConnect3() {
		if (ptype == 0) {
			return new Point(px[connect3] + x, py[connect3] + y);
		}
		if (ptype == 3) {
			// For 5x5 patterns the third connection is always the origin itself.
			return new Point(x, y);
		}
		int d = connect3 % 4;
		int h = connect3 / 4;
		return (Rotation(x, y, d, h, pmode));
	}

	public int henVal(int p) {
		// pmode is only stored for the GetConnect methods; the masks built here are not rotated by
		// it.
		ptype = 1;

		pmode = p;
		int black = 0;
		int white = 0;
		int sea = 0;

		// v[0] ends up in bit 31 and v[31] in bit 0; every cell sets exactly one of the three
		// masks.
		for (int j = 0; j < 32; j++) {
			black <<= 1;
			white <<= 1;
			sea <<= 1;
			int c = v[j];
			if (c == 1) {
				black |= 1;
			} else if (c == 2) {
				white |= 1;
			} else {
				sea |= 1;
			}
		}

		for (int i = 0; i < henTable.length; i++) {
			int pb = henTable[i][1];
			int pw = henTable[i][2];
			int ps = henTable[i][3];
			int pa = pb | pw | ps;

			// Connections are written before the test, so after a failed scan they hold the last
			// row's values.
			connect1 = henTable[i][4];
			connect2 = henTable[i][5];

			int rc = henTable[i][0];

			// 同じ配置?
			if (((black & pb | white & pw | sea & ps) == pa)) {
				return (rc);
			}

			// 白黒反転して同じ配置?
			if (((black & pw | white & pb | sea & ps) == pa)) {
				return (rc);
			}
		}
		return -1;
	}

	/**
	 * 飛カタの場合の小ゴルールの価値を返す
	 * 
	 * @return 小ゴルールの価値
	 */
	public int val3() {
		ptype = 3;
		int black = 0;
		int white = 0;
		int sea = 0;

		// Packs the 25 cells of a 5x5 block, with v[0] in bit 24.
		for (int j = 0; j < 25; j++) {
			int c = v[j];
			black <<= 1;
			white <<= 1;
			sea <<= 1;
			if (c == 1) {
				black |= 1;
			} else if (c == 2) {
				white |= 1;
			} else {
				sea |= 1;
			}
		}

		for (int i = 0; i < table3.length; i++) {
			int pb = table3[i][1];
			int pw = table3[i][2];
			int ps = table3[i][3];
			int pa = pb | pw | ps;

			connect1 = table3[i][4];
			connect2 = table3[i][5];
			connect3 = table3[i][6];

			int rc = table3[i][0];

			// 同じ配置?
			if (((black & pb | white & pw | sea & ps) == pa)) {
				return (rc);
			}

			// 白黒反転して同じ配置?
			if (((black & pw | white & pb | sea & ps) == pa)) {
				return (rc);
			}
		}
		return -1;
	}

	/**
	 * 小ゴルールの価値を返す
	 * 
	 * @return 小ゴルールの価値
	 */
	public int val(int pc) {
		ptype = 0;
		short black = 0;
		short white = 0;
		short sea = 0;

		// pc of 0 or above 1000 restarts the scan from row 0; any other value continues after the
		// row matched last time.
		if (pc == 0 || pc > 1000) {
			lastpat = 0;
		}

		// Packs the eight cells chosen by index with twelve shifts in total, so the masks fill the
		// low 12 bits of a short with four spacer positions among them.
		for (int j = 0; j < 8; j++) {
			int c = 0;
			black <<= 1;
			white <<= 1;
			sea <<= 1;
			// Because c is always 0 here, every spacer bit is marked empty; after cells 1, 2, 6 and
			// 7 no extra bit is shifted in, so that mark is cleared before the real cell is packed.
			if (c == 1) {
				black |= 1;
			} else if (c == 2) {
				white |= 1;
			} else {
				sea |= 1;
			}
			if (j == 0 || j == 4 || j == 3 || j == 5) {
				black <<= 1;
				white <<= 1;
				sea <<= 1;
			}
			sea &= ~1;
			c = v[index[j]];
			if (c == 1) {
				black |= 1;
			} else if (c == 2) {
				white |= 1;
			} else {
				sea |= 1;
			}
		}
		// Forces this bit on in the empty mask whatever the board holds.
		sea |= 0x20;

		for (int i = lastpat; i < table.length; i++) {
			short pb = table[i][1];
			short pw = table[i][2];
			short ps = table[i][3];
			short pa = (short) (pb | pw | ps);

			connect1 = table[i][4];
			connect2 = table[i][5];
			connect3 = table[i][6];

			int rc = table[i][0];
			// Set before the test so that a continued call starts after the matched row; once the
			// end is reached, continued calls return -1 until pc restarts the scan.
			lastpat = i + 1;

			// 同じ配置?
			if (((black & pb | white & pw | sea & ps) == pa)) {
				return (rc);
			}

			// 白黒反転して同じ配置?
			if (((black & pw | white & pb | sea & ps) == pa)) {
				return (rc);
			}
		}
		return (-1);
	}

	public Pattern() {
		count = 0;
		Psize = table.length;

		vectorPat55 = new Vector(100); // ベクターの作成

		// Each table2 row holds the three color masks and two connection indices of one 5x5
		// pattern.
		for (short i = 0; i < table2.length; i++) {
			Pat55 pat55 = new Pat55(i, table2[i][0], table2[i][1], table2[i][2], (short) table2[i][3],
					(short) table2[i][4]);
			add(pat55, 1);
		}
	}

	/**
	 * Appends eight entries: the pattern and its three quarter turns, then the mirror image and
	 * its three quarter turns.
	 */
	void add(Pat55 pat55, int mode) {
		// 回転、反転処理
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 4; i++) {
				vectorPat55.addElement(pat55);
				pat55 = rotation(pat55);
			}
			pat55 = reflection(pat55);
		}
	}

	Pat55 rotation(Pat55 p) {
		// The connection indices go through the same shift table as the mask bits, so they keep
		// pointing at the same cell.
		return new Pat55(p.id, p.rotation(p.black), p.rotation(p.white), p.rotation(p.sea), p.shiftRot[p.connect1],
				p.shiftRot[p.connect2]);
	}

	Pat55 reflection(Pat55 p) {
		return new Pat55(p.id, p.refrection(p.black), p.refrection(p.white), p.refrection(p.sea),
				p.shiftRef[p.connect1], p.shiftRef[p.connect2]);
	}

	/**
	 * Stores the next cell at v[count]; more than 32 calls since Reset throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void SetPoint(int c) {
		v[count++] = c;
	}

	/**
	 * 5x5 のパターン表現
	 */
	static class Pat55 {
		long black;
		long white;
		long sea;
		short id; // id
		short connect1;
		short connect2;

		public final static short[] shiftRot = { 4, 9, 13, 18, 23, 3, 8, 12,
				17, 22, 2, 7, 16, 21, 1, 6, 11, 15, 20, 0, 5, 10, 14, 19 };

		/**
		 * Reverses the bit order within consecutive groups of 5, 5, 4, 5 and 5 bits.
		 */
		public final static short[] shiftRef = { 4, 3, 2, 1, 0, 9, 8, 7, 6, 5,
				13, 12, 11, 10, 18, 17, 16, 15, 14, 23, 22, 21, 20, 19 };

		Pat55(short id, long b, long w, long s, short c1, short c2) {
			black = b;
			white = w;
			sea = s;
			this.id = id;
			connect1 = c1;
			connect2 = c2;
		}

		/**
		 * Moves bit i to bit shiftRot[i] for the low 24 bits; any higher bits are dropped.
		 */
		long rotation(long a) {
			long b = 0;
			for (int i = 0; i < 24; i++, a = a >> 1) {
				if ((a & 1) > 0) {
					b |= 1 << shiftRot[i];
				}
			}
			return (b);
		}

		long refrection(long a) {
			long b = 0;
			for (int i = 0; i < 24; i++, a = a >> 1) {
				if ((a & 1) > 0) {
					b |= 1 << shiftRef[i];
				}
			}
			return (b);
		}

	}
}
