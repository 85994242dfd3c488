package elreto;

/**
 * 碁盤の一点
 * 
 * One point of the 21x21 board held in gorule.goban, the 19x19 board with a one-point border.
 * gorule reads and writes the fields directly; the methods are the helpers it calls.
 */
public class Z {
	/** Colour held by the border points: no stone colour, and above 3 so fills and scans skip it. */
	static final int EDGE = 7;

	/**
	 * Potential given by setGC: the size at which addRingPotential and PaintFamily treat a point as
	 * held.
	 */
	static final int HELD = 256;

	public int x;
	public int y;
	/** x*21+y, the position in gorule.goban. */
	public int index;
	/**
	 * 石種 0 empty, 1 Black, 2 White, EDGE on the border. Painters add the visited bits 4 and 0x10
	 * and clear them again with c&=3.
	 */
	public int c;
	/** G_* flag bits; the low two bits are the colour that owns the point. */
	public int g;
	/** 勢力 influence: positive for Black, negative for White. */
	public int pot;
	/** Id of the run the point belonged to when last set; ZtoR follows activechain from it. */
	public int indexR;
	/** Number of neighbours on the board: 2 in a corner, 3 on an edge, 4 inside. */
	public int a;
	/** Coordinates of the a neighbours, in the order right, up, left, down. */
	public int[] px = new int[4];
	public int[] py = new int[4];
	/** Zobrist keys, one per stone colour, xored into gorule.hash. */
	public long[] hashcode = new long[2];
	/** Eye-shape status above 1000, or 20000 + marker of the endgame element at this point. */
	public int yose;
	/** NAD code of an eye point (see gorule.NADcode) or a 15001..15006 endgame code. */
	public short nadcode;
	/** TEIRE when the point needs an answering move, 16000 when it is a shared liberty of a race. */
	public int falseEyeForce;
	/** Bit 1 or 2: Black or White can connect two living stones through this point (miai). */
	public int miaiRenraku;
	/**
	 * Corner shape key: 3 on the corner point, 2 on the two edge points beside it, 8 on the 2-2
	 * point, 0 elsewhere. getEyeValue sums these into CornerWeight.
	 */
	public int key;

	gorule parent;

	static final int[] DX = { 1, 0, -1, 0 };
	static final int[] DY = { 0, -1, 0, 1 };

	public Z(gorule parent, int x, int y) {
		this.parent = parent;
		this.x = x;
		this.y = y;
		index = x * gorule.GobanSize2 + y;
		boolean onBoard = x >= 1 && y >= 1 && x <= gorule.GobanSize && y <= gorule.GobanSize;
		c = onBoard ? 0 : EDGE;
		a = 0;
		if (onBoard) {
			for (int j = 0; j < 4; j++) {
				int x1 = x + DX[j];
				int y1 = y + DY[j];
				if (x1 >= 1 && y1 >= 1 && x1 <= gorule.GobanSize && y1 <= gorule.GobanSize) {
					px[a] = x1;
					py[a] = y1;
					a++;
				}
			}
			int dx = Math.min(x, gorule.GobanSize + 1 - x);
			int dy = Math.min(y, gorule.GobanSize + 1 - y);
			if (dx == 1 && dy == 1) {
				key = 3;
			} else if (dx + dy == 3 && (dx == 1 || dy == 1)) {
				key = 2;
			} else if (dx == 2 && dy == 2) {
				key = 8;
			}
		}
	}

	/** Sets the colour code, visited bits included. */
	public void setC(int code) {
		c = code;
	}

	/** Puts a stone of colour t on the point, or clears it with 0. */
	public void setStone(int t) {
		c = t;
	}

	public Z getNeighbourZ(int j) {
		return parent.xytoz(px[j], py[j]);
	}

	/** Colour of the potential: 1 if it leans to Black, 2 to White, 0 if neutral. */
	public int GC() {
		return pot > 0 ? 1 : pot < 0 ? 2 : 0;
	}

	/** Colour of the point: its stone colour, or for an empty point the colour of its potential. */
	public int GCC() {
		int t = c & 3;
		return t > 0 ? t : GC();
	}

	/** Gives the point to colour t with a held potential; 0 makes it neutral. */
	public void setGC(int t) {
		pot = t == 1 ? HELD : t == 2 ? -HELD : 0;
	}

	/** True for an empty point under colour t's influence. */
	public boolean isprotectedby(int t) {
		return (c & 3) == 0 && GC() == t;
	}

	/**
	 * The point mirrored across the diagonal of its quarter of the board, e.g. (1,2) and (2,1)
	 * beside the same corner.
	 */
	public Z conjugate() {
		int m = gorule.GobanSize + 1;
		if ((2 * x - m) * (2 * y - m) >= 0) {
			return parent.xytoz(y, x);
		}
		return parent.xytoz(m - y, m - x);
	}

	/** Sets G_HOT while the point carries an endgame mark (yose of 20000 or more), else clears it. */
	public void setGPH() {
		if (yose >= 20000) {
			g |= gorule.G_HOT;
		} else {
			g &= ~gorule.G_HOT;
		}
	}

	/**
	 * Endgame type of a door: 15006 plus the neighbours it opens into, real territory or dead
	 * stones, at most 3.
	 */
	public int getDoorYose() {
		int n = 0;
		for (int j = 0; j < a; j++) {
			Z z1 = getNeighbourZ(j);
			if (z1.c == 0 && (z1.g & (gorule.G_TERITORY + gorule.G_FALSE)) == gorule.G_TERITORY) {
				n++;
			}
			if (z1.c > 0 && (z1.g & gorule.G_DEATH) > 0) {
				n++;
			}
		}
		return 15006 + Math.min(n, 3);
	}
}
