package com.fenletro.shared;

/**
 * Stand-in for the Go client's game types (the client is not part of this project): the review
 * types AIGraph checks, and FREE, a game played between two players.
 */
public enum KGameType
{
	DEMONSTRATION,
	REVIEW,
	RENGO_REVIEW,
	FREE
}
