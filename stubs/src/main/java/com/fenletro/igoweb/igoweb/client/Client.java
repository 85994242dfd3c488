package com.fenletro.igoweb.igoweb.client;

/**
 * Stand-in for the Go client's connection to its game server (neither is part of this project):
 * only the account that AIGraph hands to the AI review service.
 */
public class Client
{
	private final String username;
	private final String hashedPassword;

	public Client(String username, String hashedPassword)
	{
		this.username = username;
		this.hashedPassword = hashedPassword;
	}

	public String getUsername()
	{
		return username;
	}

	public String getHashedPassword()
	{
		return hashedPassword;
	}
}
