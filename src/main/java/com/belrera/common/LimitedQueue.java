package com.belrera.common;

import java.util.LinkedList;

/**
 * A queue of at most a given number of items; adding past it drops the oldest.
 */
public class LimitedQueue<E> extends LinkedList<E>
{
	private static final long serialVersionUID = 1L;

	private final int limit;

	public LimitedQueue(int max)
	{
		limit = max;
	}

	@Override
	public boolean add(E item)
	{
		super.add(item);
		while (size() > limit) {
			super.remove();
		}
		return true;
	}
}
