package com.velsavia.geom3d.vrml;

import com.velsavia.geom3d.scenegraph.VrmlField;
import com.velsavia.geom3d.scenegraph.VrmlNode;
import com.velsavia.geom3d.scenegraph.VrmlScene;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Hashtable;

/**
 * Reads a VRML 2.0 (VRML97) file into a scene graph.
 * <p>
 * Nodes of the types that the scene graph knows are read with their fields; other nodes, PROTO declarations and
 * fields that a node does not know are skipped. DEF and USE name shared nodes; ROUTE statements join fields.
 */
public class VrmlParser
{
	/**
	 * The tokenizer from which the file is read.
	 */
	public final VrmlTokenizer tokenizer;

	/**
	 * The error met when opening the stream, if any.
	 */
	private final IOException openError;

	/**
	 * The nodes named with DEF.
	 */
	private final Hashtable<String, VrmlNode> definitions = new Hashtable<>();

	/**
	 * Constructs a parser for a VRML file.
	 *
	 * @param in the stream holding the file.
	 */
	public VrmlParser(final InputStream in)
	{
		VrmlTokenizer newTokenizer = null;
		IOException error = null;
		try
		{
			newTokenizer = new VrmlTokenizer(in);
		}
		catch (IOException e)
		{
			error = e;
		}
		this.tokenizer = newTokenizer;
		this.openError = error;
	}

	/**
	 * Parses the whole file.
	 *
	 * @return the scene, holding the top-level nodes.
	 * @throws ParseException if the file is not a VRML 2.0 file, cannot be read or has a syntax error.
	 */
	public VrmlScene parse()
		throws ParseException
	{
		if (this.openError != null)
			throw new ParseException("could not read VRML file: " + this.openError.getMessage(), 0);
		if (!this.tokenizer.getHeader().startsWith("#VRML V2.0"))
			throw new ParseException("not a VRML 2.0 file (header \"" + this.tokenizer.getHeader() + "\")", 0);

		final VrmlScene scene = new VrmlScene();
		try
		{
			String token;
			while ((token = this.tokenizer.nextToken()) != null)
			{
				if (token.equals("ROUTE"))
					this.parseRoute();
				else if (token.equals("PROTO") || token.equals("EXTERNPROTO"))
					this.skipProto(token);
				else
				{
					this.tokenizer.pushBack(token);
					final VrmlNode node = VrmlNode.parseNode(this);
					if (node != null)
						scene.addChild(node);
				}
			}
		}
		catch (IOException e)
		{
			throw new ParseException(e.getMessage(), this.tokenizer.getLineNumber());
		}
		return scene;
	}

	/**
	 * Gets a node named with DEF.
	 *
	 * @param name the name.
	 * @return the node, or null if no node has the name.
	 */
	public VrmlNode getDefinition(final String name)
	{
		return name == null ? null : this.definitions.get(name);
	}

	/**
	 * Names a node (DEF).
	 *
	 * @param name the name.
	 * @param node the node.
	 */
	public void define(final String name, final VrmlNode node)
	{
		if (name != null)
			this.definitions.put(name, node);
	}

	/**
	 * Parses the rest of a ROUTE statement ("from.field TO to.field"), and joins the two fields. A route between
	 * nodes or fields that are not known is ignored.
	 *
	 * @throws IOException if the statement is not complete.
	 */
	public void parseRoute()
		throws IOException
	{
		final String from = this.tokenizer.nextToken();
		final String to = this.tokenizer.nextToken();
		final String destination = this.tokenizer.nextToken();
		if (from == null || !"TO".equals(to) || destination == null)
			throw new IOException("invalid ROUTE statement" + this.tokenizer.getPosition());
		final VrmlField fromField = this.getRoutedField(from);
		final VrmlField toField = this.getRoutedField(destination);
		if (fromField != null && toField != null)
			fromField.addRoute(toField);
	}

	/**
	 * Gets the field named by "node.field" in a ROUTE, or null.
	 */
	private VrmlField getRoutedField(final String name)
	{
		final int dot = name.indexOf('.');
		if (dot < 0)
			return null;
		final VrmlNode node = this.definitions.get(name.substring(0, dot));
		return node == null ? null : node.getField(name.substring(dot + 1));
	}

	/**
	 * Skips the rest of a PROTO or EXTERNPROTO declaration.
	 *
	 * @param keyword PROTO or EXTERNPROTO, already read.
	 * @throws IOException if the declaration is not complete.
	 */
	public void skipProto(final String keyword)
		throws IOException
	{
		this.tokenizer.nextToken(); // the name
		if (!"[".equals(this.tokenizer.nextToken()))
			throw new IOException("expected [ in " + keyword + this.tokenizer.getPosition());
		this.tokenizer.skipToClose("[", "]");
		if (keyword.equals("PROTO"))
		{
			if (!"{".equals(this.tokenizer.nextToken()))
				throw new IOException("expected { in PROTO" + this.tokenizer.getPosition());
			this.tokenizer.skipToClose("{", "}");
		}
		else
			this.skipValue();
	}

	/**
	 * Skips the value of a field that is not known: a list in brackets, a node, or a run of numbers, a string or a
	 * boolean.
	 *
	 * @throws IOException if the value is not complete.
	 */
	public void skipValue()
		throws IOException
	{
		final String token = this.tokenizer.nextToken();
		if (token == null)
			throw new IOException("unexpected end of VRML file: field value expected");
		// the end of the node or list is never part of a value
		if (token.equals("}") || token.equals("]"))
		{
			this.tokenizer.pushBack(token);
			return;
		}
		if (token.equals("["))
		{
			this.tokenizer.skipToClose("[", "]");
			return;
		}
		if (token.equals("USE"))
		{
			this.tokenizer.nextToken();
			return;
		}
		if (token.equals("DEF"))
		{
			this.tokenizer.nextToken(); // the name
			this.skipValue(); // the node
			return;
		}
		if (VrmlTokenizer.isString(token) || token.equals("TRUE") || token.equals("FALSE") || token.equals("NULL"))
			return;
		if (isNumber(token))
		{
			String next;
			while ((next = this.tokenizer.nextToken()) != null && isNumber(next))
			{
				// skip the other numbers of the value
			}
			this.tokenizer.pushBack(next);
			return;
		}
		// a node: its type, then its fields in braces
		final String next = this.tokenizer.nextToken();
		if ("{".equals(next))
			this.tokenizer.skipToClose("{", "}");
		else
			this.tokenizer.pushBack(next);
	}

	/**
	 * Tells whether a token is a number.
	 */
	private static boolean isNumber(final String token)
	{
		final char c = token.charAt(0);
		return (c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.';
	}
}
