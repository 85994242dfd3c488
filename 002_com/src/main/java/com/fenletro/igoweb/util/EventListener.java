package com.fenletro.igoweb.util;

/**
 * Receives the events of a SelectableEmitter.
 */
public interface EventListener
{
	void handleEvent(Event event);
}
