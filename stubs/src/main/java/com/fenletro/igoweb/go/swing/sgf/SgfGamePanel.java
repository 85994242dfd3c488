package com.fenletro.igoweb.go.swing.sgf;

import com.fenletro.client.KCGame;
import com.fenletro.igoweb.go.sgf.Tree;
import com.fenletro.igoweb.go.swing.GamePanel;

/**
 * Stand-in for the Go client's panel of an SGF file (the client is not part of this project). A
 * file is no server game: its moves sit in a game with id 0 and no type.
 */
public class SgfGamePanel extends GamePanel
{
	/** The account on the server that the file was opened from, or null. */
	public final String kgsUsername;
	public final String kgsHashedPassword;

	public SgfGamePanel(Tree tree, String kgsUsername, String kgsHashedPassword)
	{
		super(new KCGame(0, null, tree));
		this.kgsUsername = kgsUsername;
		this.kgsHashedPassword = kgsHashedPassword;
	}
}
