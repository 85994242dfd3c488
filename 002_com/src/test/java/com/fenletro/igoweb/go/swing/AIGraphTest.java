/*
 * Drives AIGraph through real game panels and trees, checking when it may and does turn on, how
 * clicks move through the game and flip the shown curve, and how removal from its parent ends it.
 * The helpers build a tree of alternating moves, wrap it in a panel, run checks on the Swing event
 * thread and poll a condition against a five-second limit. State the graph reads on that thread is
 * always checked through onEdt, so a test never races the graph's own updates.
 */
package com.fenletro.igoweb.go.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenletro.ai.AI;
import com.fenletro.client.KCGame;
import com.fenletro.client.swing.KGamePanel;
import com.fenletro.igoweb.go.sgf.Node;
import com.fenletro.igoweb.go.sgf.Tree;
import com.fenletro.igoweb.go.swing.sgf.SgfGamePanel;
import com.fenletro.igoweb.igoweb.client.Client;
import com.fenletro.shared.KGameType;

import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class AIGraphTest
{
	/**
	 * Moves alternate Black and White at (i % 9, i / 9 * 2); moves 0 to 8 fill row 0 and move 9
	 * goes to (0, 2), so ten moves never share a point on the 9x9 board.
	 */
	private static Tree tree(int moves)
	{
		Tree tree = new Tree(9);
		Node node = tree.root;
		for (int i = 0; i < moves; i++)
			node = node.addChild(i % 2 == 0 ? Node.BLACK : Node.WHITE, i % 9, i / 9 * 2);
		return tree;
	}

	private static KGamePanel panel(KGameType type, boolean enableAIByDefault, Tree tree)
	{
		return new KGamePanel(new Client("user", "hash"), new KCGame(1, type, tree), enableAIByDefault);
	}

	/**
	 * invokeAndWait blocks until the check has run on the event thread, and the one-element array
	 * carries its result out of the lambda, which may only capture effectively final locals.
	 */
	private static boolean onEdt(BooleanSupplier check) throws Exception
	{
		boolean[] result = new boolean[1];
		SwingUtilities.invokeAndWait(() -> result[0] = check.getAsBoolean());
		return result[0];
	}

	/**
	 * Polls every 20 ms and fails the test with "timed out" once 5000 ms pass without the
	 * condition holding.
	 */
	private static void await(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (!onEdt(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * A single plain click at (x, y), handed straight to the listener method on the event thread.
	 */
	private static void click(AIGraph graph, int x, int y) throws Exception
	{
		onEdt(() -> {
			graph.mouseClicked(new MouseEvent(graph, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
			return true;
		});
	}

	@Test
	void reviewGraphTurnsOnAndGoesToTheClickedMoveAndTogglesWinRateAndScore() throws Exception
	{
		Tree tree = tree(10);
		AIGraph graph = new AIGraph(panel(KGameType.REVIEW, true, tree));
		// This size fixes what the clicks below hit: x 100 is halfway across ten moves and lands
		// on move 5, x 1 lands on the start, and (5, 75) near the bottom-left corner flips the win
		// rate.
		graph.setSize(200, 80);
		// A layout asks for the minimum size, which starts the pending activation.
		graph.getMinimumSize();
		await(graph::getEnabled);

		// The review the graph was handed, as the AI hands it to anyone registered for the tree.
		AtomicReference<AI.AIReviewState> review = new AtomicReference<>();
		AI.UpdateListener watcher = review::set;
		AI.register(watcher, 1, tree);
		await(() -> review.get() != null);

		click(graph, 100, 40);
		assertEquals(5, tree.getActiveNode().getMoveNum());
		click(graph, 1, 40);
		assertEquals(0, tree.getActiveNode().getMoveNum());

		boolean showWinRate = review.get().show_win_rate;
		click(graph, 5, 75);
		assertEquals(!showWinRate, review.get().show_win_rate);
		// Flipping the curve must leave the active move where the last click put it.
		assertEquals(0, tree.getActiveNode().getMoveNum());

		AI.unregister(watcher);
		graph.destroy();
	}

	@Test
	void onlyReviewsEndedGamesAndFilesOfAnAccountTurnOnOnceTheTreeHasMoves() throws Exception
	{
		// A review without the preference may be turned on, but does not turn itself on.
		AIGraph quiet = new AIGraph(panel(KGameType.REVIEW, false, tree(3)));
		// A review waits for a first move.
		Tree empty = tree(0);
		AIGraph waiting = new AIGraph(panel(KGameType.DEMONSTRATION, true, empty));
		// A file opened through an account turns itself on; one without an account never does.
		AIGraph file = new AIGraph(new SgfGamePanel(tree(3), "user", "hash"));
		AIGraph localFile = new AIGraph(new SgfGamePanel(tree(3), null, null));
		for (AIGraph graph : new AIGraph[] {quiet, waiting, file, localFile})
			graph.getMinimumSize();
		await(file::getEnabled);
		// The pause gives the other graphs time to act on their pending activation before the
		// checks that they stayed off.
		Thread.sleep(100);
		assertTrue(quiet.getEnablable());
		assertFalse(onEdt(quiet::getEnabled));
		assertFalse(onEdt(waiting::getEnabled));
		assertFalse(localFile.getEnablable());
		onEdt(() -> {
			localFile.setEnabled(true);
			return true;
		});
		assertFalse(localFile.getEnabled());

		// Adding a first move to the empty tree is what lets the waiting graph turn itself on.
		onEdt(() -> empty.root.addChild(Node.BLACK, 2, 2) != null);
		await(waiting::getEnabled);

		// A played game may have the graph once it is over, and turns it on with the preference.
		KGamePanel played = panel(KGameType.FREE, true, tree(3));
		AIGraph playedGraph = new AIGraph(played);
		assertFalse(playedGraph.getEnablable());
		// Ending the game makes the graph enablable and, with the preference set, turns it on at
		// once, with no wait.
		played.gameOver();
		assertTrue(playedGraph.getEnablable());
		assertTrue(playedGraph.getEnabled());

		for (AIGraph graph : new AIGraph[] {waiting, file, playedGraph})
			graph.destroy();
	}

	@Test
	void removalDestroysTheGraphASecondLaterUnlessItIsAddedAgain() throws Exception
	{
		AIGraph removed = new AIGraph(panel(KGameType.REVIEW, false, tree(3)));
		AIGraph moved = new AIGraph(panel(KGameType.REVIEW, false, tree(3)));
		assertTrue(onEdt(() -> {
			for (AIGraph graph : new AIGraph[] {removed, moved}) {
				graph.setEnabled(true);
				graph.addNotify();
				graph.removeNotify();
			}
			moved.addNotify();
			return removed.getEnabled();
		}));
		// 1300 ms is past the one-second delay in the test's name, with slack for the timer.
		Thread.sleep(1300);
		assertFalse(onEdt(removed::getEnabled));
		assertTrue(onEdt(moved::getEnabled));
		moved.destroy();

		// Destroyed before any review came, the graph stops its loading animation.
		int[] repaints = new int[1];
		// The override counts repaints; the count is reset after destroy, so any repaint during
		// the 200 ms pause shows the animation still running.
		AIGraph unreviewed = new AIGraph(panel(KGameType.REVIEW, false, tree(3))) {
			@Override
			public void repaint(long tm, int x, int y, int width, int height)
			{
				repaints[0]++;
			}
		};
		onEdt(() -> {
			unreviewed.setEnabled(true);
			unreviewed.destroy();
			repaints[0] = 0;
			return true;
		});
		Thread.sleep(200);
		assertEquals(0, repaints[0]);
	}
}
