package elreto;

import java.awt.Point;
import java.util.Vector;

/**
 * Runクラス
 * 
 * 碁の上で縦横に連なっている同じ色の石を表現する。
 */
public class R {
	public int t; //石の色
	public int n; //所属する石の数
	int id; //ID
	int a;  //状態
	int d;  //守備価値 0-5
	int de; //ダメ数
	int e;  //眼の数
	int f;  //CurveFの番号 (gorule内のcurveFList を参照)
	int eye;
	int oldid;

	boolean active;
	boolean choke;

	Point pz; //代表になるZ

	Point protect; //直観学習での連想、シチョウの画面の赤丸

	public Vector vectorz;         //所属するZ
	Vector vectorLiberty;  // ダメpoint

	public final static int SIMPLE = 1; //開放コネクト
	public final static int SPRIVATESEA = 2;  //準占領になるコネクト
	public final static int PRIVATESEA = 3;   //占領コネクト

	public final static int PUBLICSEA = 4;

	public final static int DEATH = 6;

	/**
	 * ダメの座標を求める
	 * 
	 * @return ダメの座標の配列
	 */
	public Point[] getLibertyList() {
		if (t == 0) { return null; }
		int n = GetLiberty();
		Point[] liberties = new Point[n];
		for (int i = 0; i < n; i++) {
			liberties[i] = GetZLiberty(i);
		}
		return liberties;
	}

	public boolean ismember(Point p) {
		return (vectorz.indexOf(p) >= 0) ? true : false;
	}

	public void show() {
		System.out.println(" Run t=" + t + " n=" + n + " e="
				+ Integer.toHexString(e) + " a=" + a + " [" + pz.x + " " + pz.y
				+ "]");
	}

	public int GetLiberty() {
		return vectorLiberty.size();
	}

	public Point GetZLiberty(int n) {
		return (Point) vectorLiberty.elementAt(n);
	}

	public void AddZ(Point z) {
		vectorz.addElement(z);
		n++;
	}
	
	public void AddLiberty(Z z) {
		AddLiberty(new Point(z.x, z.y));
	}
	
	public void AddLiberty(Point p) {
		if (vectorLiberty.indexOf(p) < 0) {
			vectorLiberty.addElement(p);
		}
	}

	public int RemoveLiberty(Point p) {
		int i = vectorLiberty.indexOf(p);
		if (i >= 0) {
			vectorLiberty.removeElementAt(i);
		}
		return vectorLiberty.size();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param tt
	 *            int:石の種類
	 * @param pp
	 *            Point:代表のZ
	 */
	public R(int tt, Point pp) {
		t = tt;
		pz = pp;
		n = 1;
		d = 0;
		e = -1;
		eye = 0;
		active = true;

		vectorz = new Vector(20, 20);
		vectorLiberty = new Vector(20, 10);

		vectorz.addElement(pp);

		choke = false;
	}

	public void MergeR(R r2) {
		n += r2.n;

		for (int i = 0; i < r2.vectorz.size(); i++) {
			vectorz.addElement(r2.vectorz.elementAt(i));
		}

		for (int i = 0; i < r2.vectorLiberty.size(); i++) {
			if (vectorLiberty.indexOf(r2.vectorLiberty.elementAt(i)) < 0) {
				vectorLiberty.addElement(r2.vectorLiberty.elementAt(i));
			}
		}
	}

}
