/*
 * Holds an int code and an object value, both set only by the constructor.
 */
package org.syrivan.tools;

public class Pair
{
	private int code;
	private Object value;
	
	public Pair(int code, Object value)
	{
		this.code = code;
		this.value = value;
	}
}
