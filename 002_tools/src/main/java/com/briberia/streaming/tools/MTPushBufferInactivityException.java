/*
 * Unchecked error that updateData raises once a stopped stream has dropped too many updates.
 */
package com.briberia.streaming.tools;

public class MTPushBufferInactivityException extends RuntimeException
{
	private static final long serialVersionUID = -5533701604391612738L;

	public MTPushBufferInactivityException(String s)
	{
		super(s);
	}
}
