package com.belrera.common;

/**
 * LimitedQueue<ChatMessage>
 * A queue with a maximum size of x contains chat messages to and from
 * players
 */
public class LimitedQueueChatMessage extends LimitedQueue<ChatMessage>
{
	/**
	 * A second queue, separate from the one this class inherits through super(items).
	 */
	private LimitedQueue<ChatMessage> limitedQueueChatMessage;
	
	/**
	 * Instantiate a subclass of LimitedQueue with a maximum number of items
	 * limit
	 */
	public LimitedQueueChatMessage(int items)
	{
		super(items);
		// Both queues get the same limit, but adding to one does not affect the other.
		limitedQueueChatMessage = new LimitedQueue<ChatMessage>(items);
	}

	public LimitedQueue<ChatMessage> getLimitedQueueChatMessage()
	{
		return limitedQueueChatMessage;
	}

	/**
	 * Replaces only the inner queue; the inherited queue keeps its contents.
	 */
	public void setLimitedQueueChatMessage(LimitedQueue<ChatMessage> limitedQueueChatMessage)
	{
		this.limitedQueueChatMessage = limitedQueueChatMessage;
	}
	
	
}
