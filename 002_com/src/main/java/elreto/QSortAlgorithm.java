/*
 * Sorts a flat short array holding nelem records of recs values each, ordering records field by
 * field like words in a dictionary. sort must be called first, since it sets recsize and allocates
 * amid, which QuickSort, comp and swap all share.
 */
package elreto;

public class QSortAlgorithm {
	int recsize;
	short[] amid;

	
	public QSortAlgorithm(){
		
	}

	
	private boolean pauseTrue(int lo, int hi) throws Exception {
		return true;
	}

	/**
	 * Compares record elem1 with the pivot copy amid: {2, 9} sorts before {3, 1} because the first
	 * field decides.
	 */
	private int comp(short[] a,int elem1) {
		int p1=elem1*recsize;
		for (int i = 0; i < recsize; i++) {
		if (a[p1] > amid[i]) {
			return 1;
		} else if (a[p1] <  amid[i]) {
			return -1;
		}
		p1++;
		}
		return 0;
	}

	private void swap(short[] a,int elem1,int elem2) {
		if (elem1==elem2) {
			return;
		}
		int p1=elem1*recsize;
		int p2=elem2*recsize;
		for (int i = 0; i < recsize; i++) {
			short t = a[p1];
			a[p1] = a[p2];
			a[p2] = t;
			p1++;
			p2++;
		}

	}

	void QuickSort(short[] a, int lo0, int hi0) {
		int lo = lo0;
		int hi = hi0;
		if (hi0 > lo0) {
			// The pivot record is copied out because swaps may move it during partitioning.
			int mid = (lo0+hi0)/2 *recsize;  /* 中央レコードの先頭 */

			for (int i = 0; i < recsize; i++) {
				amid[i] = a[mid++];
			}

			while (lo <= hi) {
				while (lo < hi0 && comp(a,lo) < 0) {
					lo++;
				}
				while (hi > lo0 && comp(a,hi) > 0) {
					hi--;
				}

				if (lo <= hi) {
					swap(a,lo++, hi--);
				}
			}
			if (lo0 < hi)
				QuickSort(a, lo0, hi);
			if (lo < hi0)
				QuickSort(a, lo, hi0);
		}

	}

	public void sort(short [] a, int recs, int nelem) {
		recsize = recs;
		amid = new short[recsize];

		QuickSort(a, 0, nelem-1);

	}

}
