/*
 * Writes a series of BufferedImages as one animated GIF through an ImageIO GIF writer. The
 * constructor picks a writer for the first image's type and builds one metadata object holding the
 * frame delay, disposal and transparency settings, a loop-count application extension and a
 * comment. Every frame is written with that same metadata, so all frames share one delay. Callers
 * must call beginSequence with an open output stream, then writeFrame once per image, then
 * endSequence.
 */
package com.velsavia.movie;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;

/**
 * Bare bones animated GIF writer.
 */
public class GifSequenceWriter
{
	private final ImageWriter writer;

	private final IIOMetadata metadata;

	private final ImageWriteParam writeParam;

	public GifSequenceWriter(final BufferedImage firstImage,
							 final int timeBetweenFramesMS,
							 final boolean loopContinuously)
		throws IOException
	{
		ImageTypeSpecifier imageType = new ImageTypeSpecifier(firstImage);
		Iterator<ImageWriter> iter = ImageIO.getImageWriters(imageType, "GIF");
		// Without a GIF writer for this image type, construction fails with IOException instead of
		// leaving a half-built object.
		if (!iter.hasNext())
			throw new IOException("could not create an animated GIF writer");

		this.writer = iter.next();
		this.writeParam = writer.getDefaultWriteParam();
		this.metadata = writer.getDefaultImageMetadata(imageType, this.writeParam);

		String metaFormatName = this.metadata.getNativeMetadataFormatName();
		// The native tree is edited in place and only takes effect once it is written back by
		// setFromTree at the end.
		IIOMetadataNode root = (IIOMetadataNode) this.metadata.getAsTree(metaFormatName);
		IIOMetadataNode graphicsControlExtensionNode = getOrCreateChildNode(root, "GraphicControlExtension");

		// The delay below uses integer division, so 20 ms gives 2 hundredths, 25 ms also gives 2,
		// and anything under 10 ms gives 0.
		graphicsControlExtensionNode.setAttribute("disposalMethod", "none");
		graphicsControlExtensionNode.setAttribute("userInputFlag", "FALSE");
		graphicsControlExtensionNode.setAttribute("transparentColorFlag", "FALSE");
		graphicsControlExtensionNode.setAttribute("transparentColorIndex", "0");
		// GIF delay time is in hundredths of a second
		graphicsControlExtensionNode.setAttribute("delayTime",
			Integer.toString(timeBetweenFramesMS / 10));

		// get the node for holding extension nodes (application code and comments)
		IIOMetadataNode extensionsNode = getOrCreateChildNode(root, "ApplicationExtensions");

		// create a node for the looping info
		IIOMetadataNode loopExtensionNode = new IIOMetadataNode("ApplicationExtension");
		loopExtensionNode.setAttribute("applicationID", "NETSCAPE"); // application requesting looping!
		loopExtensionNode.setAttribute("authenticationCode", "2.0");
		/* last two bytes is an unsigned short (LSB) the number of loops
				    * (0 means loop forever). */
		int loop = loopContinuously ? 0 : 1;
		// The loop count goes low byte first: looping gives 0 and the bytes 1, 0, 0, while a
		// single play gives 1 and the bytes 1, 1, 0.
		byte[] loopExtensionNodeData = {
			0x1, (byte) (loop & 0xFF), (byte) ((loop >> 8) & 0xFF)
		};
		loopExtensionNode.setUserObject(loopExtensionNodeData);
		extensionsNode.appendChild(loopExtensionNode);

		// add a comment node
		IIOMetadataNode commentsNode = getOrCreateChildNode(root, "CommentExtensions");
		IIOMetadataNode commentNode = new IIOMetadataNode("CommentExtension");
		commentNode.setAttribute("value", "Exported GIF from Jim, http://www.imaging-vendor.example.");
		commentsNode.appendChild(commentNode);
		extensionsNode.appendChild(commentsNode);

		// This must follow every edit above; until then the writer's metadata still holds the
		// defaults.
		metadata.setFromTree(metaFormatName, root);
	}

	/**
	 * Must be called before writeFrame, since writeToSequence needs a sequence prepared on an
	 * output.
	 */
	public void beginSequence(final FileImageOutputStream output)
		throws IOException
	{
		writer.setOutput(output);
		writer.prepareWriteSequence(metadata);
	}

	public void writeFrame(BufferedImage img)
		throws IOException
	{
		// Each frame is paired with the shared metadata and no thumbnails, so delay and disposal
		// are identical for every frame.
		IIOImage temp = new IIOImage(img, null, metadata);
		writer.writeToSequence(temp, writeParam);
	}

	public void endSequence()
		throws IOException
	{
		// Ends the sequence but leaves the output stream open; closing it is the caller's job.
		writer.endWriteSequence();
	}

	public ImageWriter getWriter()
	{
		return writer;
	}

	/**
	 * Returns the first child whose name matches ignoring case, or appends a new empty child so
	 * that later attribute edits land in the tree.
	 */
	private static IIOMetadataNode getOrCreateChildNode(IIOMetadataNode root, String nodeName)
	{
		int nNodes = root.getLength();
		for (int i = 0; i < nNodes; i++)
			if (root.item(i).getNodeName().equalsIgnoreCase(nodeName))
			{
				return((IIOMetadataNode) root.item(i));
			}
		IIOMetadataNode node = new IIOMetadataNode(nodeName);
		root.appendChild(node);
		return(node);
	}
}
