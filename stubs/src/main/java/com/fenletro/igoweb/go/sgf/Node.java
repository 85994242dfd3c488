package com.fenletro.igoweb.go.sgf;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Go client's SGF tree node (the client is not part of this project), with what
 * AIGraph and the other stand-ins use: one move, or none for the root, its move number, its parent
 * and its children. The first child continues the main line; the others are variations.
 */
public class Node
{
	public static final int BLACK = 0;
	public static final int WHITE = 1;

	private final Node parent;
	private final List<Node> children = new ArrayList<>();
	private final int moveNum;
	private final int color;
	private final int x;
	private final int y;

	/** A root: the board before the first move, move number 0. */
	public Node()
	{
		this(null, -1, -1, -1);
	}

	private Node(Node parent, int color, int x, int y)
	{
		this.parent = parent;
		this.moveNum = parent == null ? 0 : parent.moveNum + 1;
		this.color = color;
		this.x = x;
		this.y = y;
	}

	/**
	 * Adds a child holding a move.
	 *
	 * @param color BLACK or WHITE
	 * @param x column, 0 at the left
	 * @param y row, 0 at the top
	 * @return the new child
	 */
	public Node addChild(int color, int x, int y)
	{
		Node child = new Node(this, color, x, y);
		children.add(child);
		return child;
	}

	/** The parent, or null for the root. */
	public Node getParent()
	{
		return parent;
	}

	public int countChildren()
	{
		return children.size();
	}

	public Node getChild(int index)
	{
		return children.get(index);
	}

	public int getMoveNum()
	{
		return moveNum;
	}

	public int getColor()
	{
		return color;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}
}
