package com.velsavia.util;

/**
 * A named piece of information, held as a name and a value; written as text in the form
 * <code>name=value</code>.
 */
public class InfoItem implements Cloneable
{
	/**
	 * The character between the name and the value in the text form.
	 */
	private static final char SEPARATOR = '=';

	/**
	 * The name of the information.
	 */
	final String name;

	/**
	 * The value of the information.
	 */
	String value;

	/**
	 * Creates an item from a name and a value.
	 *
	 * @param name  the name.
	 * @param value the value.
	 */
	public InfoItem(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Creates an item from its text form, <code>name=value</code>. The name ends at the first
	 * '='; the value is the rest of the text (possibly empty).
	 *
	 * @param text the text.
	 * @throws InfoListException if the text has no '=' or no name.
	 */
	public InfoItem(String text)
		throws InfoListException
	{
		int index = text.indexOf(SEPARATOR);
		if (index < 0)
			throw new InfoListException("no '" + SEPARATOR + "' in information item \"" + text + "\"");
		if (index == 0)
			throw new InfoListException("no name in information item \"" + text + "\"");
		this.name = text.substring(0, index);
		this.value = text.substring(index + 1);
	}

	/**
	 * Gets the name.
	 *
	 * @return the name.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value.
	 */
	public String getValue()
	{
		return this.value;
	}

	/**
	 * Sets the value.
	 *
	 * @param value the new value.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Whether another item has the same name.
	 *
	 * @param other the other item.
	 * @return true if the names are equal.
	 */
	public boolean nameEquals(InfoItem other)
	{
		return other != null && this.name.equals(other.name);
	}

	/**
	 * Whether another item has the same value.
	 *
	 * @param other the other item.
	 * @return true if the values are equal.
	 */
	public boolean valueEquals(InfoItem other)
	{
		return other != null && (this.value == null ? other.value == null : this.value.equals(other.value));
	}

	/**
	 * Makes a copy of this item, with its own value.
	 *
	 * @return the copy.
	 */
	@Override
	public InfoItem clone()
	{
		try
		{
			return (InfoItem) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError("InfoItem is Cloneable", e);
		}
	}

	/**
	 * Gives the text form of this item.
	 *
	 * @return <code>name=value</code>.
	 */
	@Override
	public String toString()
	{
		return this.name + SEPARATOR + this.value;
	}
}
