/*
 * A checked exception that carries only a message; XMLParser throws it when the expected element
 * is missing.
 */
package com.skt.gamecenter.exception;

/**
 * The library's checked exception.
 */
public class GeneralException extends Exception
{
	public GeneralException(String message)
	{
		super(message);
	}
}
