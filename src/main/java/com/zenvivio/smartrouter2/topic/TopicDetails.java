/*
 * Plain holder for a topic's label, kind, address, data and key strings.
 */
package com.zenvivio.smartrouter2.topic;

public class TopicDetails
{
	public String label;
	public String kind;

	public String address;
	public String data;
	
	public String key;
}
