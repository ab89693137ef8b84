/*
 * Holds one custom permission name as a string constant in a nested class.
 */
package com.altaza.illuminator;

public final class Manifest
{
	public static final class permission
	{
		  public static final String C2D_MESSAGE = "com.altaza.illuminator.permission.C2D_MESSAGE";
		 
	}
}
