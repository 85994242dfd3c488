package com.fenletro.igoweb.util;

/**
 * A simple event: who emitted it, its integer type and an optional argument.
 *
 * @see SelectableEmitter
 */
public class Event
{
	/** The object that emitted this event. */
	public final Object source;
	/** The type of event; listeners may subscribe to one type only. */
	public final int type;
	/** The argument of the event, or null. */
	public final Object arg;

	//=== Event ================================================================
	public Event(Object source, int type, Object arg)
	{
		this.source = source;
		this.type = type;
		this.arg = arg;
	}
}
