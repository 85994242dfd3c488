package elreto;

import java.awt.Point;
import java.util.Vector;

/**
 * 寄せ 終盤の要素
 * 
 * One endgame element: a point where colour t has a move left to make, with its type (15001 the
 * connection of a hanging ko, 15002 plus the stones in atari danger for a dame beside an eye,
 * 15006 plus the points behind it for a door). The elements of one scoreCalculation are kept in
 * order; the place of an element is its marker, which the score map shows as the letter 'a' +
 * marker.
 */
class Yose {
	/** Markers run from a to z; later elements share the last letter. */
	static final int MAXMARKER = 25;

	static Vector list = new Vector(30, 10);

	int t;
	int marker;
	Vector vectorPoint = new Vector(4);
	Vector vectorType = new Vector(4);

	/** Starts a new element of the board of parent for colour t and gives it the next marker. */
	Yose(gorule parent, int t) {
		this.t = t;
		marker = Math.min(list.size(), MAXMARKER);
		list.addElement(this);
	}

	/** Forgets the elements of the last scoreCalculation. */
	static void init() {
		list = new Vector(30, 10);
	}

	void add(Point p, int type) {
		vectorPoint.addElement(p);
		vectorType.addElement(Integer.valueOf(type));
	}

	int getMarker() {
		return marker;
	}

	/** Points the element is worth to whoever plays it first. */
	int value() {
		int v = 0;
		for (int i = 0; i < vectorType.size(); i++) {
			int type = ((Integer) vectorType.elementAt(i)).intValue();
			if (type == 15001) {
				v += 1; // connecting the ko
			} else if (type >= 15006) {
				v += 1 + type - 15006; // the door and the points behind it
			} else if (type >= 15002) {
				v += 1 + type - 15002; // the dame and the stones it saves
			}
		}
		return v;
	}

	/**
	 * Plays the endgame out: the sides take the elements in turn, largest first, starting with
	 * teban, and each adds the value of what it takes. Prints the order.
	 * 
	 * @return what Black gains over White
	 */
	static int calcYose(int teban) {
		Vector v = new Vector(list);
		int total = 0;
		int side = teban;
		while (!v.isEmpty()) {
			Yose best = (Yose) v.elementAt(0);
			for (int i = 1; i < v.size(); i++) {
				Yose y = (Yose) v.elementAt(i);
				if (y.value() > best.value()) {
					best = y;
				}
			}
			v.removeElement(best);
			Point p = (Point) best.vectorPoint.elementAt(0);
			System.out.println(gorule.tebanColor[side] + " " + (char) ('a' + best.marker) + " [" + p.x + " "
					+ p.y + "] " + best.value() + " point of " + gorule.tebanColor[best.t]);
			total += side == 1 ? best.value() : -best.value();
			side ^= 3;
		}
		System.out.println("yose " + total);
		return total;
	}
}
