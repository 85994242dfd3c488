package com.fenletro.igoweb.go.sgf;

/**
 * Stand-in for the Go client's SGF game tree (the client is not part of this project): the board
 * size, the root node with the moves under it, and the active node, the position shown.
 */
public class Tree
{
	/** The board before the first move. */
	public final Node root = new Node();

	private final int size;
	private Node activeNode = root;

	public Tree(int size)
	{
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}

	public Node getActiveNode()
	{
		return activeNode;
	}

	public void setActiveNode(Node node)
	{
		activeNode = node;
	}
}
