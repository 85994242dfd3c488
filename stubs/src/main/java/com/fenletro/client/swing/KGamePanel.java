package com.fenletro.client.swing;

import com.fenletro.client.KCGame;
import com.fenletro.igoweb.go.swing.GamePanel;
import com.fenletro.igoweb.igoweb.client.Client;

/**
 * Stand-in for the Go client's panel of a game on its server (neither is part of this project):
 * the game, the client it came through and the user's preference for turning on the AI graph.
 */
public class KGamePanel extends GamePanel
{
	private final Client client;
	private final boolean shouldEnableAIByDefault;

	public KGamePanel(Client client, KCGame game, boolean shouldEnableAIByDefault)
	{
		super(game);
		this.client = client;
		this.shouldEnableAIByDefault = shouldEnableAIByDefault;
	}

	public Client getClient()
	{
		return client;
	}

	public KCGame getKCGame()
	{
		return getGame();
	}

	public KCGame getCGame()
	{
		return getGame();
	}

	public boolean getShouldEnableAIByDefault()
	{
		return shouldEnableAIByDefault;
	}
}
