import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.fenletro.client.KCGame;
import com.fenletro.client.swing.KGamePanel;
import com.fenletro.igoweb.go.sgf.Node;
import com.fenletro.igoweb.go.sgf.Tree;
import com.fenletro.igoweb.go.swing.AIGraph;
import com.fenletro.igoweb.igoweb.client.Client;
import com.fenletro.shared.KGameType;

/**
 * Window example of the AI graph: a review of a short game in a game panel of the stand-in Go
 * client, with the graph under the board. The graph turns itself on, shows noise until the
 * stand-in AI review service answers, then Black's win rate per move (the switch at its bottom
 * left changes to the score); a click or a drag on it goes to that move, and "Free review" at its
 * top opens the page about the AI.
 */
public class AIGraphExample {
	/** The game's moves, Black first: column and row letters from the top left. */
	private static final String MOVES =
			"pd dd pq dp fq cn jp fc qk cf nc hq qo cj ic ek dr sa ja jj lq oj mm fm qg og kd lf cc mo ni ko gj hh ee";

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			Tree tree = new Tree(19);
			Node node = tree.root;
			String[] moves = MOVES.split(" ");
			for (int i = 0; i < moves.length; i++) {
				node = node.addChild(i % 2 == 0 ? Node.BLACK : Node.WHITE,
						moves[i].charAt(0) - 'a', moves[i].charAt(1) - 'a');
			}
			tree.setActiveNode(node);

			KGamePanel panel = new KGamePanel(new Client("guest", ""),
					new KCGame(1, KGameType.REVIEW, tree), true);
			panel.add(new AIGraph(panel));

			JFrame frame = new JFrame("AI graph");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(panel);
			frame.setSize(420, 540);
			frame.setVisible(true);
		});
	}
}
