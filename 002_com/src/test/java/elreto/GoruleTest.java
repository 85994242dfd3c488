/*
 * Plays moves on boards loaded through BoardFiles. It checks captures, prisoners, turn and undo
 * with Back. For ko, suicide, an occupied point and an off-board point, Play must return an error
 * code and leave board and turn unchanged.
 */
package elreto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GoruleTest {
	@TempDir
	Path dir;

	@Test
	void captureCountsInHamaAndBackRestoresThePosition() throws IOException {
		gorule g = BoardFiles.load(dir, ".1x", "121");
		assertEquals(0, g.xytoz(1, 1).c); // the title line is skipped
		assertEquals(0, g.xytoz(3, 1).c); // other characters leave the point empty
		assertEquals(2, g.xytoz(2, 2).c);

		// White (2,2) has Black on (2,1), (1,2) and (3,2), so Black at (2,3) takes its last
		// liberty. The stone is captured and counted in hama[0].
		assertEquals(1, g.Play(2, 3));
		assertEquals(0, g.xytoz(2, 2).c);
		assertEquals(1, g.hama[0]);
		assertEquals(2, g.teban);

		assertEquals(new Point(2, 3), g.Back());
		assertEquals(2, g.xytoz(2, 2).c);
		assertEquals(0, g.xytoz(2, 3).c);
		assertEquals(0, g.hama[0]);
		assertEquals(1, g.teban);
		assertEquals(1, g.GetLiberty(new Point(2, 2)));

		assertEquals(0, g.Pass());
		assertEquals(2, g.teban);
		assertEquals(new Point(0, 0), g.Back());
		assertEquals(1, g.teban);
		assertNull(g.Back());
	}

	@Test
	void illegalMovesAreRefusedAndLeaveTheBoard() throws IOException {
		gorule g = BoardFiles.load(dir,
				".12..............2.",
				"12.2..............2",
				".12.");
		assertEquals(1, g.Play(3, 2));
		// Black at (3,2) has just taken one stone, and White retaking at (2,2) would at once
		// capture that lone stone, which is ko.
		assertEquals(gorule.G_ERR_KO, g.Play(2, 2));
		assertEquals(0, g.xytoz(2, 2).c);
		assertEquals(1, g.xytoz(3, 2).c);
		assertEquals(2, g.teban);

		assertEquals(0, g.Play(10, 10));
		// (19,1) has White on (18,1) and (19,2), so a Black stone there has no liberty and
		// captures nothing.
		assertEquals(gorule.G_ERR_SUISIDE, g.Play(19, 1));
		assertEquals(0, g.xytoz(19, 1).c);
		assertEquals(1, g.teban);
		assertEquals(gorule.G_ERR_NONEMPTY, g.Play(2, 1));
		assertEquals(gorule.G_ERR_OUTSIDE, g.Play(20, 3));

		// Once a move has been played elsewhere the ko may be taken back.
		assertEquals(0, g.Play(10, 11));
		assertEquals(1, g.Play(2, 2));
	}
}
