/*
 * Groups runs (R) of stones into a family and answers questions over all their points through
 * parent.xytoz: marking board cells, counting stones, collecting liberties and judging life and
 * death. The status lives in a. judgeLifeAndDeath computes it from the packed eye word e and from
 * FamilySize, and dead() reads it back. markC and restoreC work as a pair, since restoreC writes
 * each run's own t back over whatever markC set.
 */
package elreto;

import java.awt.Point;
import java.util.Vector;

class F {
	int id;
	int a;
	int t;
	int n;
	/**
	 * Packed eye word: judgeLifeAndDeath reads the eye count from the low byte and flags from the
	 * next byte.
	 */
	int e;
	int stat;
	int dame;
	int dame2;
	int nakade;
	int mrc; // 斬完しているか
	Vector vectorRun;
	gorule parent;

	static final int F_SEKI = 10;

	/**
	 * コンストラクタ
	 * 
	 * @param parent
	 *            gorule
	 * @param tt
	 *            石種
	 * @param id
	 *            家系ID
	 */
	public F(gorule parent, int tt, int id) {
		this.parent = parent;
		vectorRun = new Vector(30, 10);
		t = tt;
		a = 0;
		this.id = id;
		this.e = 0;
		dame = 0;
		mrc = 0;
	}

	/**
	 * Returns the first run's representative point; a family with no runs makes elementAt throw.
	 */
	public Point represent() {
		R r = (R) vectorRun.elementAt(0);
		return r.pz;
	}

	/**
	 * 家系に所属するすべてのZに指定したcodeをマークする。
	 * 
	 * @param code
	 */
	public void markC(int code) {
		for (int i = 0; i < vectorRun.size(); i++) {
			R r = (R) vectorRun.elementAt(i);
			for (int j = 0; j < r.vectorz.size(); j++) {
				Point p = (Point) r.vectorz.elementAt(j);
				Z z = parent.xytoz(p.x, p.y);
				z.setC(code);
			}
		}
	}

	/**
	 * Zに記録してある石種をマークする。
	 * 
	 */
	public void restoreC() {
		for (int i = 0; i < vectorRun.size(); i++) {
			R r = (R) vectorRun.elementAt(i);
			for (int j = 0; j < r.vectorz.size(); j++) {
				Point p = (Point) r.vectorz.elementAt(j);
				Z z = parent.xytoz(p.x, p.y);
				z.setC(r.t);
			}
		}
	}

	/**
	 * 状態を返す。
	 * 
	 * @return 家系の状態
	 */
	public int stat() {
		// Returns a, the same value as getStatus, not the stat field written by setStat.
		return a;
	}

	/**
	 * デバッグ用の表示
	 */
	public void ShowFamily() {
		Vector v = dameList();

		System.out.println("id=" + id + " family consists of." + "\\201@status= " + a + " dame=" + v.size());
		for (int i = 0; i < vectorRun.size(); i++) {
			R r = (R) vectorRun.elementAt(i);
			r.show();
		}
	}

	/**
	 * 家系に所属するRunを取り替える。
	 * 
	 * @param r
	 *            取り替えるrun
	 * @param n
	 *            取り替える位置
	 */
	public void UpdateRun(R r, int n) {
		// Removing and then inserting at the same index replaces the run in place; n must be below
		// the run count or removeElementAt throws.
		vectorRun.removeElementAt(n);
		vectorRun.insertElementAt(r, n);
	}

	/**
	 * 家系にRunを追加する。但し、同じIDのrunがある場合は何もしない。
	 * 
	 * @param r
	 *            run
	 * @return 常に０を戻す。
	 */
	public int AddRun(R r) {
		// Runs are compared by id, not by reference, so merging two families that share a run
		// keeps one copy of it.
		for (int i = 0; i < vectorRun.size(); i++) {
			R r2 = (R) vectorRun.elementAt(i);
			if (r2.id == r.id) {
				return 0;
			}
		}
		vectorRun.addElement(r);
		return 0;
	}

	/**
	 * 家系が死んでいるかを調べる。
	 * 
	 * @return 死んでいれば true を戻す。
	 */
	public boolean dead() {
		if (a == gorule.F_DEATH)
			return true;
		if (a == 20)
			return true;
		return false;
	}

	/**
	 * 家系を生死判定するルーチン
	 * 
	 * @return 家系の状態
	 */
	public int judgeLifeAndDeath() {
		// Example: e = 0x0405 gives 5 eyes and stat 1024; with 7 or more stones that family gets
		// 20, which dead() also counts as dead.
		int eye = e & 0xff;
		int stat = e & 0xff00;

		if (eye >= 12) { // 目が十分多ければ
			stat &= (~0x80); // 切れ目は気にしない
		}

		if (eye >= 8) {
			return gorule.F_LIFE;
		}

		// Fewer than 8 eyes and fewer than 7 stones means death; FamilySize adds 16 once mrc is
		// positive, so such a family never fails this size test.
		if (FamilySize() < 7) {
			return gorule.F_DEATH;
		}

		if (stat == 1024) { // 切断もし、目もかなり少ない
			return 20;
		}

		return gorule.F_DEATH;
	}

	/**
	 * 家系を併合する.
	 * 
	 * @param f2
	 *            F:併合する家系
	 * @return int
	 */
	public int MergeF(F f2) {
		for (int i = 0; i < f2.vectorRun.size(); i++) {
			this.AddRun((R) f2.vectorRun.elementAt(i));
		}
		return 1;
	}

	public int getStatus() {
		return a;
	}

	public void setStatus(int a) {
		this.a = a;
	}

	/**
	 * 家系の石の数の合計を戻す。
	 * 
	 * @return　家系の石の数
	 */
	public int FamilySize() {
		int n = 0;
		// Example: runs of 3 and 2 stones give 5, or 21 when mrc is positive.
		for (int i = 0; i < vectorRun.size(); i++) {
			R r = (R) vectorRun.elementAt(i);
			n += r.n;
		}
		if (mrc > 0)
			n += 16; // todo 斬られた場合にそのサイズが如何に大きいかを何とかした方が良い。
		return n;
	}

	void setStat(int stat) {
		this.stat = stat;
	}

	/**
	 * 家系のダメリストを調べる
	 * 
	 * @return Vector
	 */
	Vector dameList() {
		Vector v = new Vector(30, 10);

		for (int i = 0; i < vectorRun.size(); i++) {
			R r = (R) vectorRun.elementAt(i);
			// Only runs of the family's own stone type count; Point equality is by coordinates, so
			// a liberty shared by two runs is listed once.
			if (r.t == t) { // 家系の石種の run であれば
				for (int j = 0; j < r.vectorLiberty.size(); j++) {
					Point p = r.GetZLiberty(j);
					if (v.indexOf(p) < 0)
						v.addElement(p);
				}
			}
		}
		return v;
	}

	/**
	 * 死に家系が仲だめと思われるものを探す。
	 * 
	 * @return int　z を戻す。無ければ 0 を戻す。
	 */
	int nakade() {
		if (a != gorule.F_DEATH) {
			return 0;
		}

		for (int i = 0; i < vectorRun.size(); i++) {
			R r = (R) vectorRun.elementAt(i);
			// With stone types 1 and 2, t ^ 3 selects runs of the other type.
			if (r.t == (t ^ 3)) {
				r.show();
				// Returns the eye value of the first such run with e at least 1 and a nonzero eye;
				// r.show() prints every run checked on the way.
				if (r.e >= 1 && r.eye > 0) {
					return r.eye;
				}
			}
		}
		return 0;
	}
}
