/*
 * Holds two family ids and an integer result rc, plus three dame kind constants.
 */
package elreto;

/**
 * 2つの家系の組を表すオブジェクト
 */
public class SEM {
	/* ダメの種類 */
	static final int UCHIDAME = 1;
	static final int NAKADAME = 2;
	static final int SOTODAME = 3;

	public int fid1;
	public int fid2;
	public int rc = 0;

	public SEM(int fid1, int fid2) {
		this.fid1 = fid1;
		this.fid2 = fid2;
	}
}
