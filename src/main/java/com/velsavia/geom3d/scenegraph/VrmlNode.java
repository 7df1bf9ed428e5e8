package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;
import com.velsavia.geom3d.vrml.VrmlTokenizer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A VRML (X3D) node: a named set of fields.
 * <p>
 * Each field is added with its access kind, a combination of {@link #FIELD} (set in the file),
 * {@link #EVENT_IN} and {@link #EVENT_OUT}; an exposed field is all three.
 */
public abstract class VrmlNode {

	/**
	 * Access kind of a field whose value is given in the file.
	 */
	static final int FIELD = 1;

	/**
	 * Access kind of a field that receives events.
	 */
	static final int EVENT_IN = 2;

	/**
	 * Access kind of a field that sends events.
	 */
	static final int EVENT_OUT = 4;

	/**
	 * The node types that can be parsed, by their VRML name.
	 */
	private static final Map<String, Supplier<VrmlNode>> NODE_TYPES = new LinkedHashMap<>();
	static {
		NODE_TYPES.put("Anchor", GroupNode::new);
		NODE_TYPES.put("Appearance", AppearanceNode::new);
		NODE_TYPES.put("AudioClip", AudioClipNode::new);
		NODE_TYPES.put("Background", BackgroundNode::new);
		NODE_TYPES.put("Billboard", GroupNode::new);
		NODE_TYPES.put("Box", BoxNode::new);
		NODE_TYPES.put("Collision", CollisionNode::new);
		NODE_TYPES.put("Color", ColorNode::new);
		NODE_TYPES.put("ColorInterpolator", ColorInterpolatorNode::new);
		NODE_TYPES.put("Cone", ConeNode::new);
		NODE_TYPES.put("Coordinate", CoordinateNode::new);
		NODE_TYPES.put("CoordinateInterpolator", CoordinateInterpolatorNode::new);
		NODE_TYPES.put("Cylinder", CylinderNode::new);
		NODE_TYPES.put("CylinderSensor", RotationSensorNode::new);
		NODE_TYPES.put("DirectionalLight", DirectionalLightNode::new);
		NODE_TYPES.put("ElevationGrid", ElevationGridNode::new);
		NODE_TYPES.put("Extrusion", ExtrusionNode::new);
		NODE_TYPES.put("Fog", FogNode::new);
		NODE_TYPES.put("FontStyle", FontStyleNode::new);
		NODE_TYPES.put("Group", GroupNode::new);
		NODE_TYPES.put("ImageTexture", ImageNode::new);
		NODE_TYPES.put("IndexedFaceSet", IndexedFaceSetNode::new);
		NODE_TYPES.put("IndexedLineSet", IndexedLineSetNode::new);
		NODE_TYPES.put("Inline", InlineNode::new);
		NODE_TYPES.put("LOD", LODNode::new);
		NODE_TYPES.put("Material", MaterialNode::new);
		NODE_TYPES.put("MovieTexture", ImageNode::new);
		NODE_TYPES.put("NavigationInfo", NavigationInfoNode::new);
		NODE_TYPES.put("Normal", NormalNode::new);
		NODE_TYPES.put("NormalInterpolator", NormalInterpolatorNode::new);
		NODE_TYPES.put("OrientationInterpolator", OrientationInterpolatorNode::new);
		NODE_TYPES.put("PixelTexture", PixelTextureNode::new);
		NODE_TYPES.put("PlaneSensor", PlaneSensorNode::new);
		NODE_TYPES.put("PointLight", PointLightNode::new);
		NODE_TYPES.put("PointSet", PointSetNode::new);
		NODE_TYPES.put("PositionInterpolator", PositionInterpolatorNode::new);
		NODE_TYPES.put("ProximitySensor", ProximitySensorNode::new);
		NODE_TYPES.put("ScalarInterpolator", ScalarInterpolatorNode::new);
		NODE_TYPES.put("Script", ScriptNode::new);
		NODE_TYPES.put("Separator", SeparatorNode::new);
		NODE_TYPES.put("Shape", ShapeNode::new);
		NODE_TYPES.put("Sphere", SphereNode::new);
		NODE_TYPES.put("SphereSensor", SphereSensorNode::new);
		NODE_TYPES.put("SpotLight", SpotLightNode::new);
		NODE_TYPES.put("Switch", SwitchNode::new);
		NODE_TYPES.put("Text", TextNode::new);
		NODE_TYPES.put("TextureCoordinate", TextureCoordinateNode::new);
		NODE_TYPES.put("TextureTransform", TextureTransformNode::new);
		NODE_TYPES.put("TimeSensor", TimeSensorNode::new);
		NODE_TYPES.put("TouchSensor", TouchSensorNode::new);
		NODE_TYPES.put("Transform", TransformNode::new);
		NODE_TYPES.put("Viewpoint", ViewpointNode::new);
		NODE_TYPES.put("VisibilitySensor", VisibilitySensorNode::new);
		NODE_TYPES.put("WorldInfo", WorldInfoNode::new);
	}

	/**
	 * The fields of this node, by name.
	 */
	Hashtable<String, VrmlField> fields = new Hashtable<>();

	/**
	 * The access kinds of the fields of this node, by name, in the order the fields were added.
	 */
	private final Map<String, Integer> fieldKinds = new LinkedHashMap<>();

	/**
	 * The name given to this node with DEF, or null.
	 */
	String defName = null;

	/**
	 * For visitor pattern.
	 */
	public abstract void accept(NodeVisitor v);

	/**
	 * Get the name of this type of node, as written in VRML.
	 */
	public String getName() {
		final String className = this.getClass().getSimpleName();
		return className.endsWith("Node") ? className.substring(0, className.length() - 4) : className;
	}

	/**
	 * Get the type of this node, as written in VRML.
	 */
	public String getNodeType() {
		return this.getName();
	}

	/**
	 * Adds a field to this node.
	 * @param name the name of the field.
	 * @param field the field.
	 * @param kind the access kind of the field (a combination of FIELD, EVENT_IN and EVENT_OUT).
	 */
	void addField(final String name, final VrmlField field, final int kind) {
		if (field == null)
			return;
		this.fields.put(name, field);
		this.fieldKinds.put(name, kind);
	}

	/**
	 * Gets a field of this node by name, allowing for the set_ and _changed names of exposed fields.
	 * @param name the name of the field or event.
	 * @return the field, or null if there is none of that name.
	 */
	public VrmlField getField(final String name) {
		VrmlField field = this.fields.get(name);
		if (field == null && name.startsWith("set_"))
			field = this.fields.get(name.substring(4));
		if (field == null && name.endsWith("_changed"))
			field = this.fields.get(name.substring(0, name.length() - 8));
		return field;
	}

	/**
	 * Parses a node: "USE name", "DEF name Type { fields }" or "Type { fields }".
	 * Nodes of unknown types (and PROTO instances) are skipped.
	 * @param parser the parser.
	 * @return the node, or null if it was of an unknown type.
	 * @throws IOException if the syntax is wrong.
	 */
	public static VrmlNode parseNode(final VrmlParser parser)
		throws IOException {
		final VrmlTokenizer tokenizer = parser.tokenizer;
		String token = tokenizer.nextToken();
		if (token == null)
			throw new IOException("unexpected end of VRML file: node expected");
		if (token.equals("USE")) {
			final String name = tokenizer.nextToken();
			final VrmlNode used = parser.getDefinition(name);
			if (used == null)
				throw new IOException("USE of undefined node name " + name + tokenizer.getPosition());
			return used;
		}
		String defName = null;
		if (token.equals("DEF")) {
			defName = tokenizer.nextToken();
			token = tokenizer.nextToken();
			if (token == null)
				throw new IOException("unexpected end of VRML file after DEF " + defName);
		}
		final Supplier<VrmlNode> type = NODE_TYPES.get(token);
		final String open = tokenizer.nextToken();
		if (!"{".equals(open))
			throw new IOException("expected { after " + token + ", got " + open + tokenizer.getPosition());
		if (type == null) {
			tokenizer.skipToClose("{", "}");
			return null;
		}
		final VrmlNode node = type.get();
		if (defName != null) {
			node.defName = defName;
			parser.define(defName, node);
		}
		node.parseFields(parser);
		return node;
	}

	/**
	 * Parses the fields of this node up to the closing brace.
	 */
	void parseFields(final VrmlParser parser)
		throws IOException {
		final VrmlTokenizer tokenizer = parser.tokenizer;
		while (true) {
			final String token = tokenizer.nextToken();
			if (token == null)
				throw new IOException("unexpected end of VRML file in " + this.getNodeType() + " node");
			if (token.equals("}"))
				return;
			if (token.equals("ROUTE")) {
				parser.parseRoute();
				continue;
			}
			if (token.equals("PROTO") || token.equals("EXTERNPROTO")) {
				parser.skipProto(token);
				continue;
			}
			final VrmlField field = this.fields.get(token);
			if (field == null) {
				parser.skipValue();
				continue;
			}
			field.parse(parser);
			if (field.parseFailed)
				throw new IOException("invalid value for field " + token + " of " + this.getNodeType() + " node"
				                      + tokenizer.getPosition());
		}
	}

	/**
	 * Print this node to a stream, using DEF and USE for nodes that are named.
	 * @param stream the stream.
	 * @param definitions the named nodes already printed.
	 */
	public void printNode(final PrintStream stream, final Hashtable<String, VrmlNode> definitions) {
		if (this.defName != null) {
			if (definitions.get(this.defName) == this) {
				stream.println("USE " + this.defName);
				return;
			}
			definitions.put(this.defName, this);
			stream.print("DEF " + this.defName + " ");
		}
		stream.println(this.getNodeType() + " {");
		this.printFields(stream, definitions);
		stream.println("}");
	}

	/**
	 * Print the fields of this node to a stream.
	 */
	public void printFields(final PrintStream stream, final Hashtable<String, VrmlNode> definitions) {
		this.writeFields(stream, definitions);
	}

	/**
	 * Write the fields whose values are given in the file (not the pure events).
	 */
	public void writeFields(final PrintStream out, final Hashtable<String, VrmlNode> names) {
		for (final Map.Entry<String, Integer> entry : this.fieldKinds.entrySet()) {
			if ((entry.getValue() & FIELD) != 0)
				this.writeField(entry.getKey(), this.fields.get(entry.getKey()), out, names);
		}
	}

	/**
	 * Write one field, as its name followed by its value.
	 */
	void writeField(final String name, final VrmlField field, final PrintStream out, final Hashtable<String, VrmlNode> names) {
		if (field == null)
			return;
		out.print(name + " ");
		field.print(out, names);
		out.println();
	}

	/**
	 * Print a field that holds a node, if it holds one.
	 */
	void printSubNode(final String name, final SFNodeValue field, final PrintStream stream,
	                  final Hashtable<String, VrmlNode> definitions) {
		if (field != null && field.getNode() != null)
			this.writeField(name, field, stream, definitions);
	}

	@Override
	public String toString() {
		return (this.defName == null ? "" : "DEF " + this.defName + " ") + this.getNodeType();
	}
}
