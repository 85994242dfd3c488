package com.fenletro.igoweb.util;

//=== SelectableEmitter ======================================================

/**
 * A generic class that emits simple events that can be filtered based
 * on an integer.  Since it's filtered on an integer, it's difficult for
 * someone to get confused on the type of event they're receiving, and its
 * easy to hide events a listener is not ready to process.  It is very
 * efficient to use this class lock free once it is set up.
 *
 * To play it safer, either make sure the lock ordering is preserved and
 * use a ThreadSafe instance (see below), or put manual synchronized blocks
 * around every call to add/remove listeners, including in the constructor
 * to ensure the listeners are seen in the proper order by all threads.
 *
 * @see Event
 */
public class SelectableEmitter
{
	/**
	 * Volatile so emitting threads see the latest listener without locking. Each add or remove
	 * reads and then replaces the whole reference, so concurrent changes must be serialized (as
	 * ThreadSafe does) or one change can be lost.
	 */
	protected transient volatile EventListener listener = null;

	/**
	 * Adds a listener that receives all events, listening to exactly one
	 * event type would give better performance.
	 */
	public void addListener(EventListener newListener)
	{
		listener = SelectableMulticaster.add(listener, newListener);
	}

	/**
	 * Adds a listener, listening to only these events improves
	 * performance.
	 *
	 * @see com.fenletro.igoweb.util.SelectableMulticaster#add(int,EventListener,EventListener)
	 */
	public void addListener(int eventType, EventListener newListener)
	{
		listener = SelectableMulticaster.add(eventType, listener, newListener);
	}

	/**
	 * Removes the all events subscription specified by the listener passed to addListener().
	 */
	public void removeListener(EventListener victim)
	{
		listener = SelectableMulticaster.remove(listener, victim);
	}

	/**
	 * Removes the single event subscription specified by the listener passed to addListener().
	 */
	public void removeListener(int eventType, EventListener victim)
	{
		listener = SelectableMulticaster.remove(eventType, listener, victim);
	}

	/**
	 * Emits an event of a given type with no argument.
	 *
	 * This method for internal use of this object only, and is marked final.
	 *
	 * Derived classes probably want to override emit(int, Object) instead.
	 */
	protected final void emit(int type)
	{
		emit(type, null);
	}

	/**
	 * Emits an event of a given type and arg.
	 *
	 * This method for internal use of this object only, derived classes should
	 * make their own methods that call this methods with a particular type and
	 * argument type.
	 */
	protected void emit(int type, Object arg)
	{
		// Read once so the null check and the call use the same listener even if another thread
		// changes it.
		EventListener localListener = listener;
		if (localListener != null)
			localListener.handleEvent(buildEvent(type, arg));
	}

	/**
	 * Overridable hook. It is called only when a listener exists, so no Event is built when nobody
	 * listens.
	 */
	protected Event buildEvent(int type, Object arg)
	{
		return new Event(this, type, arg);
	}

	/**
	 * Emits a preconstructed event.
	 *
	 * Derived classes probably want to override emit(int, Object) instead.
	 */
	protected void emit(Event event)
	{
		// read the volatile listener once so a concurrent change can't affect this call
		EventListener localListener = listener;

		if (localListener != null)
			localListener.handleEvent(event);
	}

	public boolean hasListener()
	{
		// Only a snapshot; another thread may add or remove listeners right after.
		return listener != null;
	}
	
	//
	// Thread Safe Version
	//
	
	/**
	 * A thread safe version of this class.  The testAcquire() call used will
	 * fire assertions if lock ordering is violated.  Assertions must be
	 * turned on for this.
	 */
	public static class ThreadSafe extends SelectableEmitter
	{
		@Override
		public void addListener(com.fenletro.igoweb.util.EventListener newListener)
		{
			// Evaluated only with assertions enabled, and checked before entering the monitor so
			// lock order is tested before this lock is held.
			assert LockOrder.testAcquire(this); 
			synchronized (this)
			{
				super.addListener(newListener);
			}
		}
	
		@Override
		public void addListener(int eventType, com.fenletro.igoweb.util.EventListener newListener)
		{
			assert LockOrder.testAcquire(this); 
			synchronized (this)
			{
				super.addListener(eventType, newListener);
			}
		}
	
		@Override
		public void removeListener(com.fenletro.igoweb.util.EventListener victim)
		{
			assert LockOrder.testAcquire(this); 
			synchronized (this)
			{
				super.removeListener(victim);
			}
		}
	
		@Override
		public void removeListener(int eventType, com.fenletro.igoweb.util.EventListener victim)
		{
			assert LockOrder.testAcquire(this); 
			synchronized (this)
			{
				super.removeListener(eventType, victim);
			}
		}
	}
}
