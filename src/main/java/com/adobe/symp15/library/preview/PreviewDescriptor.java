/*
 * Identifies one preview request by folio, orientation and pixel size, deriving the height from
 * the requested width and the folio's target dimensions. Equality checks folio, orientation and
 * width, while hashCode mixes folio, orientation and the whole dimensions object.
 */
package com.adobe.symp15.library.preview;

import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;

/**
 * Used as key for the preview cache. Composed of a folio, orientation, and width.
 */
public class PreviewDescriptor
{
	public final Folio folio;
	public final Orientation orientation;
	public final Dimension dimensions;

	public PreviewDescriptor(final Folio folio, final Orientation o, int width)
	{
		this.folio = folio;
		this.orientation = o;
		// Zero or negative widths are rejected before any height is computed.
		if (width <= 0)
		{
			throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
		}

		TargetDimension target = folio.getTargetDimensions();
		int height;
		if (target != null)
		{
			// Height equals wideDimension times width divided by narrowDimension: narrow 768, wide
			// 1024, width 384 gives a ratio of 2.0 and height 512.
			double aspectRatio = (double) target.narrowDimension / (double) width;
			height = (int) ((double) target.wideDimension / aspectRatio);
		}
		else
		{
			// Without target dimensions a fixed ratio is used, truncated: width 300 gives height
			// 533.
			height = (int) (width * 1.777);
		}

		dimensions = new Dimension(width, height);
	}

	@Override
	public boolean equals(final Object o)
	{
		boolean equal = false;
		if (o == null)
		{
			// intentionally blank
		}
		else if (o == this)
		{
			equal = true;
		}
		else if (o instanceof PreviewDescriptor)
		{
			PreviewDescriptor other = (PreviewDescriptor) o;
			equal = other.folio.equals(this.folio) && other.orientation.equals(this.orientation) && other.dimensions.width == this.dimensions.width;
		}
		return equal;
	}

	@Override
	public int hashCode()
	{
		// Each left shift by 2 multiplies the running hash by four before the next part is added.
		return (((folio.hashCode() << 2) + orientation.hashCode()) << 2) + dimensions.hashCode();
	}
	
	@Override
	public String toString()
	{
		return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
	}
}
