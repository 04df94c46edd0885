package com.adobe.symp15.utils;

import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * FolioDescriptorUtils is used for querying information about folios from folio descriptors.
 */
@Singleton
public class FolioDescriptorUtils
{
	/**
	 * Injected by the graph; isViewable needs it to have been set.
	 */
	@Inject
	LibraryModel _libraryModel;

	@Inject
	public FolioDescriptorUtils()
	{
	}

	/**
	 * Evaluates the lowest common supported orientation for the folio described by the folio descriptor.
	 * @param folioDescriptor
	 * @return lowest common supported orientation
	 */
	public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor)
	{
		// Returns null when there are no articles, and stays null when every article's
		// orientations are null.
		SupportedOrientations supportedOrientations = null;
		if (!folioDescriptor.articleDescriptors.isEmpty())
		{
			// Seeded from the first article, so if its orientations are null the first non-null
			// article gets combined with null.
			supportedOrientations = folioDescriptor.articleDescriptors.get(0).orientations;

			for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors)
			{
				if (articleDescriptor.orientations != null)
				{
					supportedOrientations = SupportedOrientations.lowestCommonSupportedOrientation(supportedOrientations, articleDescriptor.orientations);
					// NONE cannot narrow any further, so the scan stops early.
					if (supportedOrientations == SupportedOrientations.NONE)
					{
						break;
					}
				}
			}
		}
		return supportedOrientations;
	}

	/**
	 * Returns whether or not this folio can be viewed.
	 * @param folioDescriptor
	 * @return true if the folio is viewable
	 */
	public boolean isViewable(FolioDescriptor folioDescriptor)
	{
		// Looks the folio up by descriptor id; a folio the library does not know is never
		// viewable.
		Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);

		if (folio == null)
			return false;

		return folio.isViewable();
	}

	/**
	 * Returns whether the folio is from stage
	 * @param folioDescriptor
	 * @return true if the folio is from stage, false otherwise.
	 */
	public boolean isStage(FolioDescriptor folioDescriptor)
	{
		// A descriptor counts as stage exactly when it carries a non-empty subpath.
		return !Strings.isNullOrEmpty(folioDescriptor.subpath);
	}
}
