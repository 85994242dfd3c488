package com.fenletro.igoweb.go.swing;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Stand-in for the Go client's page about its AI reviews (the client is not part of this
 * project): a small window saying what the AI graph shows.
 */
public class AIAbout
{
	public static void openKGSAIAbout()
	{
		JOptionPane pane = new JOptionPane(
				"<html>The AI review estimates Black's win rate and score after every move.<br>"
						+ "The graph shows them along the game; click it to go to a move, and the<br>"
						+ "switch at its bottom left to change between win rate and score.</html>",
				JOptionPane.INFORMATION_MESSAGE);
		JDialog dialog = pane.createDialog("About AI reviews");
		dialog.setModal(false);
		dialog.setVisible(true);
	}
}
