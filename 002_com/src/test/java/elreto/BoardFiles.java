package elreto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes a board file in the format LoadBan reads and loads it, Black to move. */
final class BoardFiles {
	private BoardFiles() {
	}

	/** The first line is a title, which LoadBan skips; then one row per line, from y = 1. */
	static gorule load(Path dir, String... rows) throws IOException {
		Path file = dir.resolve("board.txt");
		Files.writeString(file, "12 a title with digits\n" + String.join("\n", rows) + "\n");
		gorule g = new gorule();
		g.LoadBan(file.toFile());
		g.SetTeban(1);
		return g;
	}

	/** Row y of the score map. */
	static String scoreRow(gorule g, int y) {
		StringBuilder row = new StringBuilder();
		for (int x = 1; x <= gorule.GobanSize; x++) {
			row.append(g.getScoreMap(x, y));
		}
		return row.toString();
	}
}
