package com.fenletro.igoweb.go.swing;

import com.fenletro.client.KCGame;
import com.fenletro.igoweb.go.sgf.Node;
import com.fenletro.igoweb.go.sgf.Tree;
import com.fenletro.igoweb.util.EventListener;
import com.fenletro.igoweb.util.SelectableEmitter;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Stand-in for the Go client's game panel (the client is not part of this project): its game's
 * board (the goban widget) above what is added to it, such as an AIGraph. It emits its own events
 * through a SelectableEmitter; its game emits the game's events.
 */
public class GamePanel extends JPanel
{
	/** Emitted when the game of this panel is over. */
	public static final int EVENT_GAME_OVER = 3;

	private final Emitter emitter = new Emitter();
	private final KCGame game;
	private final GobanWidget gobanWidget;

	public GamePanel(KCGame game)
	{
		this.game = game;
		gobanWidget = new GobanWidget(game);
		// BoxLayout asks its children for their minimum size too, which starts a pending AIGraph.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(gobanWidget);
	}

	public void addListener(EventListener listener)
	{
		emitter.addListener(listener);
	}

	public KCGame getGame()
	{
		return game;
	}

	public GobanWidget getGobanWidget()
	{
		return gobanWidget;
	}

	public Tree getSgfTree()
	{
		return game.getSgfTree();
	}

	/** Shows the position at node. */
	public void changeActiveNode(Node node)
	{
		game.setActiveNode(node);
	}

	/** Tells the listeners that the game is over. */
	public void gameOver()
	{
		emitter.send(EVENT_GAME_OVER);
	}

	/** emit is protected: this opens it to the panel. */
	private static class Emitter extends SelectableEmitter
	{
		void send(int type)
		{
			emit(type);
		}
	}
}
