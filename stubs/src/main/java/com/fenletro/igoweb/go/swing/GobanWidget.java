package com.fenletro.igoweb.go.swing;

import com.fenletro.ai.AI;
import com.fenletro.client.KCGame;
import com.fenletro.igoweb.go.sgf.Node;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Stand-in for the Go client's goban widget (the client is not part of this project): draws the
 * stones played up to the active node, without captures, the last one marked, and, with the AI
 * markings enabled, the AI's estimate for that position at the top left.
 */
public class GobanWidget extends JComponent implements AI.UpdateListener
{
	private final KCGame game;
	private boolean aiMarkingsEnabled = false;
	private AI.AIReviewState aiReviewState;

	public GobanWidget(KCGame game)
	{
		this.game = game;
		game.addListener(event -> repaint());
		setPreferredSize(new Dimension(400, 400));
	}

	public void setAIMarkingsEnabled(boolean enabled)
	{
		aiMarkingsEnabled = enabled;
		repaint();
	}

	/** Shows the review state again, after a change such as win rate to score. */
	public void updateAIDisplay()
	{
		repaint();
	}

	@Override
	public void AIReviewUpdated(AI.AIReviewState state)
	{
		aiReviewState = state;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		int size = game.getSgfTree().getSize();
		int cell = Math.min(getWidth(), getHeight()) / (size + 1);
		g.setColor(new Color(220, 180, 100));
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.BLACK);
		for (int i = 1; i <= size; i++) {
			g.drawLine(cell, i * cell, size * cell, i * cell);
			g.drawLine(i * cell, cell, i * cell, size * cell);
		}

		Node active = game.getSgfTree().getActiveNode();
		for (Node node = active; node.getParent() != null; node = node.getParent()) {
			int left = (node.getX() + 1) * cell - cell / 2;
			int top = (node.getY() + 1) * cell - cell / 2;
			g.setColor(node.getColor() == Node.BLACK ? Color.BLACK : Color.WHITE);
			g.fillOval(left, top, cell, cell);
			if (node == active) {
				g.setColor(Color.RED);
				g.fillOval(left + cell / 3, top + cell / 3, cell / 3, cell / 3);
			}
		}

		if (aiMarkingsEnabled && aiReviewState != null) {
			AI.AIReviewState.MoveAnalysis analysis = AI.AIReviewState.getMoveAnalysis(aiReviewState, active);
			if (analysis != null) {
				g.setColor(Color.BLUE);
				g.drawString(aiReviewState.show_win_rate
						? String.format("Black wins %.0f%% (move %d)", analysis.win_rate * 100, active.getMoveNum())
						: String.format("Black %+.1f points (move %d)", analysis.score, active.getMoveNum()), 4, 12);
			}
		}
	}
}
