package com.velsavia.apps.diffusion;

import com.velsavia.util.CancelledException;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class that handles parsing of the XML tracts file.
 */
class TractsXmlHandler extends DefaultHandler
{
	// Instance variables

	/**
	 * The FibreTracker instance that's handling the reading.
	 */
	private final FibreTracker monitor;

	/**
	 * The list of tracts that will be read.
	 */
	private List<Tract> tracts;

	/**
	 * The current tract.
	 */
	private Tract currentTract = null;

	/**
	 * The current position on the current tract.
	 */
	private Point3f currentPosition;

	/**
	 * The current diffusion tensor at the current position on the current tract.
	 */
	private DiffusionTensor2 currentTensor;


	/**
	 * Creates a tracts handler for SAX input.
	 *
	 * @param monitor the FibreTracker object that's reading the Tracts.
	 */
	TractsXmlHandler(FibreTracker monitor)
	{
		this.monitor = monitor;
	}


	/**
	 * Get the tracts list.
	 */
	List<Tract> getTracts()
	{
		// Returns null until a FibreTracts root element has been seen.
		return this.tracts;
	}


	/**
	 * The element rules are: one FibreTracts root; Tract only under the root and never nested;
	 * Position and DT only inside a Tract, with at most one of each pending before the enclosing
	 * TractPt closes.
	 */
	public void startElement(String uri, String localName, String qName,
							 Attributes attributes) throws SAXException
	{
		if (qName.equals("FibreTracts"))
		{
			// A second FibreTracts start is rejected, because the tracts list is created only
			// once.
			if (this.tracts != null)
				throw new SAXException("multiple root elements");
			this.tracts = new ArrayList<>();
		}
		else if (qName.equals("Tract"))
		{
			if (this.tracts == null)
				throw new SAXException("root element not encountered");
			if (this.currentTract != null)
				throw new SAXException("malformed tracts XML (nested tracts)");
			this.currentTract = new Tract();
		}
		else if (qName.equals("Position"))
		{
			if (this.currentTract == null)
				throw new SAXException("malformed tracts XML (out-of-order position element)");
			if (this.currentPosition != null)
				throw new SAXException("malformed tracts XML (out-of-order position element)");
			final float x, y, z;
			// attributes.getValue returns null for a missing attribute, and Float.parseFloat(null)
			// throws NullPointerException. That is reported here as an undefined position.
			try
			{
				x = Float.parseFloat(attributes.getValue("x"));
				y = Float.parseFloat(attributes.getValue("y"));
				z = Float.parseFloat(attributes.getValue("z"));
			}
			catch (NullPointerException e)
			{
				throw new SAXException("malformed tracts XML (position not defined)");
			}
			catch (NumberFormatException e)
			{
				throw new SAXException("malformed tracts XML (malformed position): " + e.getMessage());
			}
			this.currentPosition = new Point3f(x, y, z);
		}
		else if (qName.equals("DT"))
		{
			if (this.currentTract == null)
				throw new SAXException("malformed tracts XML (out-of-order tensor element)");
			if (this.currentTensor != null)
				throw new SAXException("malformed tracts XML (out-of-order tensor element)");
			final float Dxx, Dxy, Dxz, Dyy, Dyz, Dzz;
			// Missing or non-numeric tensor attributes are reported as a SAXException, as for
			// positions.
			try
			{
				Dxx = Float.parseFloat(attributes.getValue("Dxx"));
				Dxy = Float.parseFloat(attributes.getValue("Dxy"));
				Dxz = Float.parseFloat(attributes.getValue("Dxz"));
				Dyy = Float.parseFloat(attributes.getValue("Dyy"));
				Dyz = Float.parseFloat(attributes.getValue("Dyz"));
				Dzz = Float.parseFloat(attributes.getValue("Dzz"));
			}
			catch (NullPointerException e)
			{
				throw new SAXException("malformed tracts XML (tensor not defined)");
			}
			catch (NumberFormatException e)
			{
				throw new SAXException("malformed tracts XML (malformed tensor): " + e.getMessage());
			}
			this.currentTensor = new DiffusionTensor2(Dxx, Dxy, Dxz, Dyy, Dyz, Dzz);
		}
	} // end of startElement() method


	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (qName.equals("Tract"))
		{
			this.tracts.add(this.currentTract);
			this.currentTract = null;
			// check for cancellation
			if (this.monitor != null)
				try
				{
					// Cancellation is polled once per completed tract. A cancel ends parsing as a
					// SAXException whose message is "cancelled".
					this.monitor.checkCancelled();
				}
				catch (CancelledException ce)
				{
					throw new SAXException("cancelled");
				}
		}
		else if (qName.equals("TractPt"))
		{
			// Each TractPt needs its own Position and DT. Both are cleared after use, so values
			// never carry over to the next point.
			if ((this.currentPosition == null) || (this.currentTensor == null))
				throw new SAXException("malformed tracts XML (tract node not defined)");
			TractPoint tractPoint = new TractPoint(this.currentPosition, this.currentTensor);
			this.currentTract.addPoint(tractPoint);
			this.currentPosition = null;
			this.currentTensor = null;
		}

	} // end of endElement() method

} // end of TractsXmlHandler class
