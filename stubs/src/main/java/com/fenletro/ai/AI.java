package com.fenletro.ai;

import com.fenletro.igoweb.go.sgf.Node;
import com.fenletro.igoweb.go.sgf.Tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Stand-in for the Go client's AI review service (the client and the review server are not part
 * of this project). The real service reviews a game on a server; this one reviews the moves of a
 * registered tree itself with a plain estimate: each stone is worth points by its line from the
 * edge, half as much when it touches a stone of its own colour, the side to play gains half a
 * good move, and White gets the komi (no captures, no life and death). After a short wait it
 * reviews a few positions every step, the main line first, and hands the review state to the
 * listeners registered for that tree on the Swing event thread; it keeps watching the tree for
 * new moves until the last of them is unregistered. Reviews are of the "fast" type.
 */
public class AI
{
	/** Receives the review states of the tree it was registered for. */
	public interface UpdateListener
	{
		void AIReviewUpdated(AIReviewState state);
	}

	/** The review of one tree: an analysis per reviewed position, and the main line's series. */
	public static class AIReviewState
	{
		/** Black's estimated lead in points and chance to win after one move. */
		public static class MoveAnalysis
		{
			public final float score;
			public final float win_rate;

			MoveAnalysis(float score, float win_rate)
			{
				this.score = score;
				this.win_rate = win_rate;
			}
		}

		/** The review's type and its main line series, one entry per move number from 0. */
		public static class Metadata
		{
			public final String type = "fast";
			/** Scores, 0 where not reviewed yet. */
			public float[] scores = new float[0];
			/** Win rates, 0.5 where not reviewed yet. */
			public float[] win_rates = new float[0];

			/** A copy, which the caller may change. */
			public float[] getScoresArray()
			{
				return scores.clone();
			}

			/** A copy, which the caller may change. */
			public float[] getWinRatesArray()
			{
				return win_rates.clone();
			}
		}

		/** True once a position is reviewed. */
		public boolean valid = false;
		/** Whether displays show the win rate rather than the score. */
		public boolean show_win_rate;
		public final Metadata metadata = new Metadata();

		private boolean[] reviewed = new boolean[0];
		private final Map<Node, MoveAnalysis> analyses = new IdentityHashMap<>();
		private final ReentrantLock lock = new ReentrantLock();

		AIReviewState(boolean show_win_rate)
		{
			this.show_win_rate = show_win_rate;
		}

		/** Which of the main line's move numbers are reviewed. */
		public boolean[] getMoveAnalysisExistance()
		{
			return reviewed.clone();
		}

		/** The analysis of the position at node, or null if it is not reviewed yet. */
		public static MoveAnalysis getMoveAnalysis(AIReviewState state, Node node)
		{
			return state.analyses.get(node);
		}

		/**
		 * The analyses (null where not reviewed) of the variation that leads to node, from the
		 * first move off the main line to node; none when node is on the main line.
		 */
		public static MoveAnalysis[] getAllMoveAnalysisToBranchPoint(AIReviewState state, Node node)
		{
			List<Node> path = new ArrayList<>();
			for (Node step = node; step != null; step = step.getParent())
				path.add(step);
			int branchPoint = path.size() - 1;
			while (branchPoint > 0 && path.get(branchPoint).getChild(0) == path.get(branchPoint - 1))
				branchPoint--;
			MoveAnalysis[] variation = new MoveAnalysis[branchPoint];
			for (int i = 0; i < branchPoint; i++)
				variation[i] = state.analyses.get(path.get(branchPoint - 1 - i));
			return variation;
		}

		public void lock()
		{
			lock.lock();
		}

		public void unlock()
		{
			lock.unlock();
		}
	}

	private static final Logger logger = Logger.getLogger(AI.class.getName());

	/** How long the service takes before its first answer, and between two steps. */
	private static final int FIRST_DELAY_MS = 1000;
	private static final int STEP_MS = 100;
	private static final int POSITIONS_PER_STEP = 4;

	private static final float KOMI = 6.5f;
	/** Points a stone is worth on the first, second, third, fourth and higher lines. */
	private static final float[] LINE_VALUES = {1.0f, 4.0f, 7.0f, 7.0f, 6.0f};
	/** Half a good move: what the side to play has in hand. */
	private static final float TEMPO = 3.5f;
	/** Points of lead that turn a 50% win rate into about 73%. */
	private static final float WIN_RATE_SCALE = 6.0f;

	/** The reviews of the registered trees; guarded by AI.class. */
	private static final Map<Tree, Review> reviews = new IdentityHashMap<>();
	private static boolean showWinRate = true;

	/** Sets the account that reviews are asked for. */
	public static void setClient(String username, String hashedPassword)
	{
		logger.fine("AI client: " + username);
	}

	/** Reviews tree, of the game gameId (0 for a file), and hands listener its review states. */
	public static synchronized void register(UpdateListener listener, int gameId, Tree tree)
	{
		Review review = reviews.get(tree);
		if (review == null) {
			logger.fine("Reviewing game " + gameId);
			review = new Review(tree, new AIReviewState(showWinRate));
			reviews.put(tree, review);
		}
		review.listeners.add(listener);
		if (review.state.valid) {
			// Already under way: hand over what there is, unless unregistered meanwhile.
			Review current = review;
			SwingUtilities.invokeLater(() -> current.deliver(listener));
		}
	}

	/** Hands listener no more review states; a review with no listener left stops. */
	public static synchronized void unregister(UpdateListener listener)
	{
		for (Iterator<Review> it = reviews.values().iterator(); it.hasNext();) {
			Review review = it.next();
			if (review.listeners.remove(listener) && review.listeners.isEmpty()) {
				review.timer.stop();
				it.remove();
			}
		}
	}

	/** Shows the win rate or the score in the review state, and in the reviews to come. */
	public static synchronized void setShowWinRate(AIReviewState state, boolean show)
	{
		showWinRate = show;
		state.show_win_rate = show;
	}

	public static void debug(String message)
	{
		logger.fine(message);
	}

	public static void info(String message)
	{
		logger.info(message);
	}

	public static void err(String message)
	{
		logger.severe(message);
	}

	/** The review of one tree and the listeners it goes to. */
	private static final class Review
	{
		final Tree tree;
		final AIReviewState state;
		/** A listener registered twice is there once. */
		final Set<UpdateListener> listeners = new LinkedHashSet<>();
		final Timer timer = new Timer(STEP_MS, event -> step());

		Review(Tree tree, AIReviewState state)
		{
			this.tree = tree;
			this.state = state;
			timer.setInitialDelay(FIRST_DELAY_MS);
			timer.start();
		}

		void deliver(UpdateListener listener)
		{
			synchronized (AI.class) {
				if (!listeners.contains(listener))
					return;
			}
			listener.AIReviewUpdated(state);
		}

		/** Reviews the next positions, if any, and hands the state to the listeners. */
		void step()
		{
			List<UpdateListener> targets;
			synchronized (AI.class) {
				if (listeners.isEmpty() || !reviewNextPositions())
					return;
				targets = new ArrayList<>(listeners);
			}
			for (UpdateListener listener : targets)
				listener.AIReviewUpdated(state);
		}

		/** Returns false when every position of the tree is already reviewed. */
		private boolean reviewNextPositions()
		{
			List<Node> next = new ArrayList<>();
			// Depth first, first child first: the whole main line comes before any variation.
			Deque<Node> stack = new ArrayDeque<>();
			stack.push(tree.root);
			while (!stack.isEmpty() && next.size() < POSITIONS_PER_STEP) {
				Node node = stack.pop();
				if (!state.analyses.containsKey(node))
					next.add(node);
				for (int i = node.countChildren() - 1; i >= 0; i--)
					stack.push(node.getChild(i));
			}
			if (next.isEmpty())
				return false;

			state.lock();
			try {
				for (Node node : next)
					state.analyses.put(node, analyse(node));
				List<Node> mainLine = new ArrayList<>();
				for (Node node = tree.root; ; node = node.getChild(0)) {
					mainLine.add(node);
					if (node.countChildren() == 0)
						break;
				}
				boolean[] reviewed = new boolean[mainLine.size()];
				float[] scores = new float[mainLine.size()];
				float[] winRates = new float[mainLine.size()];
				for (int i = 0; i < mainLine.size(); i++) {
					AIReviewState.MoveAnalysis analysis = state.analyses.get(mainLine.get(i));
					reviewed[i] = analysis != null;
					scores[i] = analysis == null ? 0.0f : analysis.score;
					winRates[i] = analysis == null ? 0.5f : analysis.win_rate;
				}
				state.reviewed = reviewed;
				state.metadata.scores = scores;
				state.metadata.win_rates = winRates;
				state.valid = true;
			} finally {
				state.unlock();
			}
			return true;
		}

		/** Estimates the position after node's move: Black's lead, and from it his win rate. */
		private AIReviewState.MoveAnalysis analyse(Node node)
		{
			int size = tree.getSize();
			int[][] board = new int[size][size];
			// Walking back from node, a point keeps its latest stone.
			for (Node move = node; move.getParent() != null; move = move.getParent()) {
				if (board[move.getX()][move.getY()] == 0)
					board[move.getX()][move.getY()] = move.getColor() == Node.BLACK ? 1 : -1;
			}
			boolean blackToPlay = node.getParent() == null || node.getColor() == Node.WHITE;
			float score = (blackToPlay ? TEMPO : -TEMPO) - KOMI;
			for (int x = 0; x < size; x++) {
				for (int y = 0; y < size; y++) {
					if (board[x][y] == 0)
						continue;
					int line = Math.min(Math.min(x, y), Math.min(size - 1 - x, size - 1 - y));
					float value = LINE_VALUES[Math.min(line, LINE_VALUES.length - 1)];
					if (touches(board, x - 1, y, board[x][y]) || touches(board, x + 1, y, board[x][y])
							|| touches(board, x, y - 1, board[x][y]) || touches(board, x, y + 1, board[x][y]))
						value /= 2;
					score += board[x][y] * value;
				}
			}
			float winRate = (float)(1.0 / (1.0 + Math.exp(-score / WIN_RATE_SCALE)));
			return new AIReviewState.MoveAnalysis(score, winRate);
		}

		private static boolean touches(int[][] board, int x, int y, int stone)
		{
			return x >= 0 && y >= 0 && x < board.length && y < board.length && board[x][y] == stone;
		}
	}
}
