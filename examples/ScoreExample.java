import java.io.File;

import elreto.gorule;

/**
 * Console example of the Go engine: reads a board file as gorule.LoadBan reads it, scores the
 * position with Black to move and prints the score map, one row per line.
 *
 * Usage: ScoreExample board.txt
 */
public class ScoreExample {
	public static void main(String[] args) {
		gorule g = new gorule();
		g.LoadBan(new File(args.length > 0 ? args[0] : "examples/score-board.txt"));
		g.SetTeban(1);
		g.scoreCalculation();
		for (int y = 1; y <= gorule.GobanSize; y++) {
			StringBuilder row = new StringBuilder();
			for (int x = 1; x <= gorule.GobanSize; x++) {
				row.append(g.getScoreMap(x, y));
			}
			System.out.println(row);
		}
	}
}
