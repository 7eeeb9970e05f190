/*
 * Holds a topic path and its payload string, as built by TopicEventInfo.buildMessage.
 */
package com.zenvivio.smartrouter2.topic;

public class TopicMessage
{
	public String path;
	public String payload;
}
