/*
 * Turns one board point's stone code c, flag word g and nadcode into a single debug letter. The
 * tests run in a fixed order and the first one that fits wins, so reordering them changes the
 * letters.
 */
package elreto;

class ScoreMap {

	/**
	 * GD[i].gを表示文字に変換する デバッグ用
	 */
	static char GScode(int c, int g, short nadcode) {

		// The two lowest bits of g mark black and white; the other flags are gorule constants.
		boolean black = (g & 1) > 0;
		boolean Gdeath = (g & gorule.G_DEATH) > 0;
		boolean Gfalse = (g & gorule.G_FALSE) > 0;

		boolean Gseki = (g & gorule.G_SEKI) > 0;
		boolean GteritoryB = ((g & gorule.G_TERITORY) > 0)
				&& (g & 1) > 0;
		boolean GteritoryW = ((g & gorule.G_TERITORY) > 0)
				&& (g & 2) > 0;
		boolean GteritoryBW = ((g & gorule.G_TERITORY) > 0);

		boolean Ghot = (g & gorule.G_HOT) > 0;
		boolean GhotB = (Ghot && (g & 1) > 0);
		boolean GhotW = (Ghot && (g & 2) > 0);

		boolean Gdoor = (g & gorule.G_DOOR) > 0;
		boolean Gdame = (g & gorule.G_DAME) > 0;

		// 参照箇所以外の黒ダメ白ダメ、仲だめ、シチョウの判定は保留
		if (Gseki) {
			if (c == 1) {
				return 'E';
			}// 黒地（石＋生き地）
			if (c == 2) {
				return 'F';
			}// 白地（石＋生き地）

			if (c == 0 && GteritoryB) {
				return 'G';
			}// 黒地
			if (c == 0 && GteritoryW) {
				return 'H';
			}// 白地
			return 'I';// 不明
		} else {
			if (Gdame) {
				if (c == 0 && GhotB) {
					return 'R';
				}
				if (c == 0 && GhotW) {
					return 'S';
				}
			}

			// 生きている石
			if (c == 1 && !Gdeath) {
				return 'A';// 黒石
			}
			if (c == 2 && !Gdeath) {
				return 'B';// 白石
			}

			// 死んでいる石で二眼切断なし
			if (c == 1 && Gdeath && !Gfalse) {
				return 'C';// 黒石
			}
			if (c == 2 && Gdeath && !Gfalse) {
				return 'D';// 白石
			}

			// 生き地
			if (c == 0 && GteritoryB && !Gfalse && !Ghot) {
				return 'J';// 黒地
			}
			if (c == 0 && GteritoryW && !Gfalse && !Ghot) {
				return 'K';// 白地
			}

			// 異常地（二眼切れ）
			if (c == 0 && nadcode == 15001) {
				return black ? 'P' : 'Q';
			}
			if (c == 0 && nadcode == 15002) {
				return black ? 'P' : 'Q';
			}
			
			if (c == 0 && nadcode==15006) {
				return black ? 'T' : 'U';
			}

			if (c == 0 && GteritoryB && Gfalse) {
				return 'L';// 黒地
			}
			if (c == 0 && GteritoryW && Gfalse) {
				return 'M';// 白地
			}

			// 異常石（二眼切れ）
			if (c == 1 && Gdeath && Gfalse) {
				return 'N';// 黒石
			}
			if (c == 2 && Gdeath && Gfalse) {
				return 'O';// 白石
			}

			// 相手の地が黒、または白で共に存在　※切断？
			if (c == 0 && GteritoryBW && Gdoor) {
				return 'V';
			}

			if (c == 0 && nadcode == 15001) {
				return black ? 'P' : 'Q';
			}
			if (c == 0 && nadcode == 15002) {
				return black ? 'P' : 'Q';
			}
			if (c == 0 && nadcode == 15006) {
				return black ? 'T' : 'U';
			}
			// Outside seki, any point that no test matched, including a c other than 0, 1 or 2,
			// maps to Y.
			return 'Y';
		}
	}

}
