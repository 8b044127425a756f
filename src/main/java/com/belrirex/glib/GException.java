/*
 * A checked exception that carries only a message string.
 */
package com.belrirex.glib;

public class GException extends Exception
{
	private static final long serialVersionUID = -6965509004866723882L;
	
	public GException(String reason)
	{
		super(reason);
	} 
}
