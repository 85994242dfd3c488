package elreto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AnalysisTest {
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
}
