package elreto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScoreCalculationTest {
	@TempDir
	Path dir;

	/**
	 * Black holds the left and White the right. Two White stones die in Black's top left corner
	 * and two Black stones in White's top right corner; at the bottom right a Black ring and two
	 * White stones inside it share their last two liberties (seki); (10,1) and (11,1) are dame.
	 */
	static final String[] FINISHED = {
			"....1...1..2..2....",
			"....1....12...2.1..",
			".22.1....12...2.1..",
			"....1....12...2....",
			"11111....12...22222",
			".........12........",
			".........12........",
			".........12........",
			".........12........",
			".........12........",
			".........12........",
			".........12........",
			".........12........",
			".........12........",
			".........12........",
			".........12.222222.",
			".........12.211112.",
			".........12.212212.",
			".........12.21..12.",
	};

	@Test
	void finishedGameScoresDeadStonesTerritorySekiAndDame() throws IOException {
		gorule g = BoardFiles.load(dir, FINISHED);
		long start = System.nanoTime();
		assertEquals(1, g.scoreCalculation());
		long millis = (System.nanoTime() - start) / 1_000_000;

		String[] expected = {
				"JJJJAJJJAYYBKKBKKKK",
				"JJJJAJJJJABKKKBKCKK",
				"JDDJAJJJJABKKKBKCKK",
				"JJJJAJJJJABKKKBKKKK",
				"AAAAAJJJJABKKKBBBBB",
		};
		for (int y = 1; y <= expected.length; y++) {
			assertEquals(expected[y - 1], BoardFiles.scoreRow(g, y), "row " + y);
		}
		for (int y = 6; y <= 15; y++) {
			assertEquals("JJJJJJJJJABKKKKKKKK", BoardFiles.scoreRow(g, y), "row " + y);
		}
		assertEquals("JJJJJJJJJABKBBBBBBK", BoardFiles.scoreRow(g, 16));
		assertEquals("JJJJJJJJJABKBEEEEBK", BoardFiles.scoreRow(g, 17));
		assertEquals("JJJJJJJJJABKBEFFEBK", BoardFiles.scoreRow(g, 18));
		assertEquals("JJJJJJJJJABKBEIIEBK", BoardFiles.scoreRow(g, 19));
		assertTrue(millis < 2500, millis + " ms");
	}

	@Test
	void eyeShapesDecideLifeInsideTheOpponentsArea() throws IOException {
		gorule g = BoardFiles.load(dir,
				"2.2.21...12", // two eyes on the edge: alive
				"222221...12",
				"111111...12",
				".........12",
				"11111111112",
				"12222222112",
				"12.....2112", // a string of five: alive
				"12222222112",
				"11111111112",
				".........12",
				"1111111..12",
				"1222221..12",
				"12...21..12", // a straight three: dead
				"1222221..12",
				"1111111..12",
				".........12",
				".........12",
				".........12",
				".........12");
		g.scoreCalculation();

		assertEquals("BKBKBA", BoardFiles.scoreRow(g, 1).substring(0, 6));
		assertEquals("ABKKKKKBA", BoardFiles.scoreRow(g, 7).substring(0, 9));
		assertEquals("ADDDDDA", BoardFiles.scoreRow(g, 12).substring(0, 7));
		assertEquals("ADJJJDA", BoardFiles.scoreRow(g, 13).substring(0, 7));
	}

	@Test
	void emptyBoardIsAllDame() throws IOException {
		gorule g = BoardFiles.load(dir);
		assertEquals(1, g.scoreCalculation());
		for (int y = 1; y <= 19; y++) {
			assertEquals("YYYYYYYYYYYYYYYYYYY", BoardFiles.scoreRow(g, y), "row " + y);
		}
	}

	@Test
	void ladderReadingOfAnOpenPositionFinishes() throws IOException {
		String[] rows = new String[19];
		for (int y = 0; y < 19; y++) {
			rows[y] = y < 5 ? "....1" : y >= 13 ? ".........12" : "";
		}
		rows[10] = "...........1";
		gorule g = BoardFiles.load(dir, rows);
		assertEquals(1, g.scoreCalculation());
		assertEquals('A', g.getScoreMap(12, 11));
	}

	@Test
	void hangingKoLeavesAnEndgameMark() throws IOException {
		String[] rows = FINISHED.clone();
		rows[0] = "....1...1.12..2....";
		gorule g = BoardFiles.load(dir, rows);
		g.scoreCalculation();

		// Black has to connect at (10,1): the first endgame element, letter a.
		assertEquals("JJJJAJJJAaABKKBKKKK", BoardFiles.scoreRow(g, 1));
		assertEquals(1, Yose.calcYose(g.teban));
	}

	@Test
	void doorThatGetsNoEndgameMarkKeepsItsLetter() throws IOException {
		String[] rows = FINISHED.clone();
		rows[12] = "..2......12........"; // a White stone thrown into Black's lower left
		gorule g = BoardFiles.load(dir, rows);
		g.scoreCalculation();

		// (6,13) and (3,19) are marked as doors, but addYoseDoor gives them no endgame element.
		assertEquals("KKBKMUuJJABKKKKKKKK", BoardFiles.scoreRow(g, 13));
		assertEquals("YYUjJLLJJABKBEIIEBK", BoardFiles.scoreRow(g, 19));
	}
}
