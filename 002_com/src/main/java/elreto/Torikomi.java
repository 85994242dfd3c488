package elreto;

import java.awt.Point;
import java.util.Vector;

/**
 * 取り込み 死に石の取り込み
 * 
 * Settles a family that markDeath found dead and losing every race: the family of the other
 * colour that holds it takes it in.
 */
class Torikomi {
	gorule parent;

	Torikomi(gorule parent) {
		this.parent = parent;
	}

	/**
	 * Takes dead family f into the nearest family of the other colour. The stones of f are marked
	 * dead; its empty points, and the empty regions bordered only by f and stones of the taker's
	 * colour, become the taker's territory; stones of the taker's colour that f had taken in stand
	 * again; and f is merged into the taker, which counts the captured space as an eye and is
	 * judged again.
	 */
	void XTorikomi(F f) {
		int t = f.t ^ 3;
		F taker = parent.SearchOwner2(f.represent(), t);
		if (taker == null) {
			// No stone of the other colour is on the board, so nothing can capture f.
			f.a = gorule.F_LIVE;
			parent.updateF(f);
			return;
		}

		int space = 0;
		R captured = null;
		Vector runs = new Vector(f.vectorRun);
		for (int i = 0; i < runs.size(); i++) {
			R r = (R) runs.elementAt(i);
			if (r.t == f.t) {
				parent.SetAttribute(r, gorule.G_TERITORY | gorule.G_FIX | gorule.G_DEATH | t);
				r.a = R.DEATH;
				space += r.n;
				if (captured == null) {
					captured = r;
				}
			} else if (r.t == 0) {
				claim(r, t);
				space += r.n;
			} else {
				parent.SetAttribute(r, t);
				r.a = 0;
			}
			r.e = 0;
			parent.updateR(r);
		}
		for (int i = 0; i < runs.size(); i++) {
			takeSea((R) runs.elementAt(i), f, taker);
		}

		parent.MergeFamily(taker, f);
		if (captured != null) {
			captured.e = space >= EYE.BIG ? EYE.TWO : EYE.ONE;
			parent.updateR(captured);
		}
		parent.calculateEye(taker);
	}

	/** Makes the empty run r territory of colour t. */
	private void claim(R r, int t) {
		parent.SetAttribute(r, gorule.G_TERITORY | gorule.G_FIX | gorule.G_PRIVATE | t);
		for (int i = 0; i < r.vectorz.size(); i++) {
			Point p = (Point) r.vectorz.elementAt(i);
			Z z = parent.xytoz(p.x, p.y);
			z.setGC(t);
			z.nadcode = 4095;
		}
	}

	/**
	 * Hands the shared empty runs next to run r to the taker when every stone around them is the
	 * taker's colour or belongs to f.
	 */
	private void takeSea(R r, F f, F taker) {
		Vector next = around(r);
		for (int i = 0; i < next.size(); i++) {
			Z z1 = (Z) next.elementAt(i);
			if (z1.c != 0 || parent.ZtoF(z1) != parent.PublicSea) {
				continue;
			}
			R sea = parent.ZtoR(z1);
			if (!heldBy(sea, f, taker.t)) {
				continue;
			}
			claim(sea, taker.t);
			sea.e = 0;
			parent.updateR(sea);
			parent.PublicSea.vectorRun.removeElement(sea);
			parent.indexF[sea.id] = taker.id;
			taker.AddRun(sea);
		}
	}

	/** True when every stone next to the empty run sea is of colour t or belongs to f. */
	private boolean heldBy(R sea, F f, int t) {
		Vector next = around(sea);
		for (int i = 0; i < next.size(); i++) {
			Z z1 = (Z) next.elementAt(i);
			if (z1.c != 0 && z1.c != t && parent.ZtoF(z1) != f) {
				return false;
			}
		}
		return true;
	}

	/** The neighbours of the points of run r, a point once for each point it touches. */
	private Vector around(R r) {
		Vector v = new Vector(4 * r.vectorz.size());
		for (int i = 0; i < r.vectorz.size(); i++) {
			Point p = (Point) r.vectorz.elementAt(i);
			Z z = parent.xytoz(p.x, p.y);
			for (int j = 0; j < z.a; j++) {
				v.addElement(z.getNeighbourZ(j));
			}
		}
		return v;
	}
}
