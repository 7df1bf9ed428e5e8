/*
 * Holds a single public boolean constant, enabled, fixed at true.
 */
package com.velsavia.expression;

/**
 * Settings class.
 */
public abstract class Settings
{
	public static final boolean enabled = true;

}
