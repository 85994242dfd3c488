package com.fenletro.igoweb.util;

import java.util.Arrays;

//=== SelectableMulticaster ===================================================

/**
 * Combines listeners into one EventListener that hands each event to the
 * listeners that asked for all events or for its type, in the order they
 * were added. Instances never change: add and remove return a new
 * combination, so a thread may emit through one without locking while
 * another builds the next.
 *
 * @see SelectableEmitter
 */
public final class SelectableMulticaster implements EventListener
{
	private static final SelectableMulticaster EMPTY = new SelectableMulticaster(new Subscription[0]);

	private final Subscription[] subscriptions;

	/** One listener and the events it asked for: all of them, or those of type. */
	private static final class Subscription
	{
		final EventListener listener;
		final boolean allTypes;
		final int type;

		Subscription(EventListener listener, boolean allTypes, int type)
		{
			this.listener = listener;
			this.allTypes = allTypes;
			this.type = type;
		}
	}

	//=== SelectableMulticaster ================================================
	private SelectableMulticaster(Subscription[] subscriptions)
	{
		this.subscriptions = subscriptions;
	}

	//=== handleEvent ==========================================================
	@Override
	public void handleEvent(Event event)
	{
		for (Subscription sub : subscriptions)
			if (sub.allTypes || sub.type == event.type)
				sub.listener.handleEvent(event);
	}

	//=== add ==================================================================
	/**
	 * @return current (null for none) with newListener added for all events
	 */
	public static EventListener add(EventListener current, EventListener newListener)
	{
		return add(current, new Subscription(newListener, true, 0));
	}

	/**
	 * @return current (null for none) with newListener added for events of
	 *   eventType only
	 */
	public static EventListener add(int eventType, EventListener current, EventListener newListener)
	{
		return add(current, new Subscription(newListener, false, eventType));
	}

	private static EventListener add(EventListener current, Subscription sub)
	{
		Subscription[] old = of(current).subscriptions;
		Subscription[] subs = Arrays.copyOf(old, old.length + 1);
		subs[old.length] = sub;
		return new SelectableMulticaster(subs);
	}

	//=== remove ===============================================================
	/**
	 * @return current without the all events subscription of victim, or null
	 *   when no listener is left
	 */
	public static EventListener remove(EventListener current, EventListener victim)
	{
		return remove(current, victim, true, 0);
	}

	/**
	 * @return current without the eventType subscription of victim, or null
	 *   when no listener is left
	 */
	public static EventListener remove(int eventType, EventListener current, EventListener victim)
	{
		return remove(current, victim, false, eventType);
	}

	private static EventListener remove(EventListener current, EventListener victim,
			boolean allTypes, int eventType)
	{
		Subscription[] old = of(current).subscriptions;
		// The latest matching subscription goes, so a listener added twice needs two removes.
		for (int i = old.length - 1; i >= 0; --i)
		{
			Subscription sub = old[i];
			if (sub.listener == victim && sub.allTypes == allTypes && (allTypes || sub.type == eventType))
			{
				if (old.length == 1)
					return null;
				Subscription[] subs = new Subscription[old.length - 1];
				System.arraycopy(old, 0, subs, 0, i);
				System.arraycopy(old, i + 1, subs, i, subs.length - i);
				return new SelectableMulticaster(subs);
			}
		}
		return current;
	}

	//=== of ===================================================================
	private static SelectableMulticaster of(EventListener current)
	{
		return current == null ? EMPTY : (SelectableMulticaster)current;
	}
}
