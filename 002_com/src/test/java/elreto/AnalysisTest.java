package elreto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalysisTest {
	@TempDir
	Path dir;

	static short[] codes(int... c) {
		short[] s = new short[12];
		for (int i = 0; i < c.length; i++) {
			s[i] = (short) c[i];
		}
		return s;
	}

	@Test
	void eyeTableValuesClassicShapes() {
		EYE eye = new EYE();
		assertEquals(EYE.ONE, eye.Search(false, 1, codes(0x40)));
		assertEquals(0, eye.Search(false, 1, codes(0x00))); // false eye
		assertEquals(EYE.VITAL, eye.Search(false, 3, codes(0x42, 0x41, 0x41)));
		assertEquals(EYE.ONE, eye.Search(false, 4, codes(0x42, 0x42, 0x42, 0x42)));
		assertEquals(EYE.TWO, eye.Search(false, 4, codes(0x41, 0x42, 0x42, 0x41)));
		assertEquals(EYE.CORNER_FOUR, eye.getStat());
		assertEquals(EYE.VITAL, eye.Search(false, 5, codes(0x43, 0x42, 0x41, 0x42, 0x42)));
		assertEquals(0, eye.getStat());
		// A closed 3x3 space is not in the table but makes two eyes; an open one is unknown.
		assertEquals(EYE.TWO, eye.Search(false, 9, codes(0x42, 0x43, 0x42, 0x43, 0x44, 0x43, 0x42, 0x43, 0x42)));
		assertEquals(-1, eye.Search(false, 9, codes(0x46, 0x43, 0x42, 0x43, 0x44, 0x43, 0x42, 0x43, 0x42)));
		assertEquals(-1, eye.Search(false, 2, codes(0x42, 0x42)));
	}

	@Test
	void capturingRaceCountsLibertiesEyesAndNakade() {
		// sotodame, nakadame, nakade, tax of each family, then the shared liberties
		assertEquals(Semeai.SEKI, Semeai.semeaiRace(0, 0, 0, 0, 0, 0, 0, 0, 2));
		assertEquals(Semeai.SEKI, Semeai.semeaiRace(1, 0, 0, 0, 0, 0, 0, 0, 3));
		assertEquals(Semeai.WIN1, Semeai.semeaiRace(0, 1, 0, 0, 0, 0, 0, 0, 2)); // an eye beats none
		assertEquals(Semeai.SEKI, Semeai.semeaiRace(0, 1, 0, 0, 0, 1, 0, 0, 1));
		assertEquals(Semeai.WIN2, Semeai.semeaiRace(1, 0, 0, 0, 3, 0, 0, 0, 0));
		assertEquals(Semeai.FIRST, Semeai.semeaiRace(2, 0, 0, 0, 2, 0, 0, 0, 0));
		assertEquals(Semeai.WIN1, Semeai.semeaiRace(1, 3, 0, 0, 3, 0, 0, 0, 0));
		// A nakade stone in the three-point eye takes a liberty away.
		assertEquals(Semeai.WIN2, Semeai.semeaiRace(0, 3, 1, 0, 3, 0, 0, 0, 0));
		assertEquals(Semeai.WIN1, Semeai.semeaiRace(0, 3, 1, 2, 3, 0, 0, 0, 0)); // tax
	}

	/** The connection code of a 5x5 block (cells row by row, centre 12) with Black on the cells. */
	static int connection(int... black) {
		Pattern pattern = new Pattern();
		pattern.Reset(10, 10);
		for (int cell = 0; cell < 25; cell++) {
			final int c = cell;
			pattern.SetPoint(Arrays.stream(black).anyMatch(b -> b == c) ? 1 : 0);
		}
		return pattern.val(0);
	}

	@Test
	void connectionPatternsNeedTheirEmptyPointsEmpty() {
		// Stones above and right of the centre connect through the empty centre and corner.
		assertEquals(3, connection(7, 13));
		// A stone in that corner leaves no such shape.
		assertEquals(-1, connection(7, 8, 13));
	}

	@Test
	void stringEyeIsWalkedFromOneEnd() {
		gorule g = new gorule();
		Vector<Point> points = new Vector<>();
		int[] xs = {3, 1, 4, 5, 2};
		short[] codes = {0x22, 0x41, 0x12, 0x21, 0x42};
		for (int i = 0; i < xs.length; i++) {
			points.add(new Point(xs[i], 10));
			g.enad[i] = codes[i];
		}
		assertTrue(g.isStringEye(points));
		assertArrayEquals(new short[] {0x41, 0x42, 0x22, 0x12, 0x21}, Arrays.copyOf(g.enad, 5));
	}

	@Test
	void familiesOfBothColoursAroundOneEmptyRegionArePaired() throws IOException {
		// The corner point Black closes is the first empty region, so the open board is another.
		gorule g = BoardFiles.load(dir, ".1", "1", "", "", "", "", "", "", "", ".........1.2");
		g.CreateFamilyAll();
		g.familyMap();
		int black = g.ZtoF(g.xytoz(10, 10)).id;
		int white = g.ZtoF(g.xytoz(12, 10)).id;
		boolean paired = false;
		for (Object o : g.vsemeai) {
			SEM s = (SEM) o;
			paired |= Math.min(s.fid1, s.fid2) == black && Math.max(s.fid1, s.fid2) == white;
		}
		assertTrue(paired);
	}
}
