package com.fenletro.client;

import com.fenletro.igoweb.go.sgf.Node;
import com.fenletro.igoweb.go.sgf.Tree;
import com.fenletro.igoweb.util.SelectableEmitter;
import com.fenletro.shared.KGameType;

/**
 * Stand-in for the Go client's game (the client is not part of this project): its id, its type
 * and its SGF tree. It emits EVENT_ACTIVE_NODE through SelectableEmitter when the active node
 * changes.
 */
public class KCGame extends SelectableEmitter
{
	/** Emitted with the new active node as argument. */
	public static final int EVENT_ACTIVE_NODE = 1;

	public final int id;
	/** The type of the game; null for the moves of a file, which are no server game. */
	public final KGameType gameType;
	private final Tree sgfTree;

	public KCGame(int id, KGameType gameType, Tree sgfTree)
	{
		this.id = id;
		this.gameType = gameType;
		this.sgfTree = sgfTree;
	}

	public Tree getSgfTree()
	{
		return sgfTree;
	}

	public void setActiveNode(Node node)
	{
		sgfTree.setActiveNode(node);
		emit(EVENT_ACTIVE_NODE, node);
	}
}
