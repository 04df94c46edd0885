/*
 * Downloads a folio's preview for one orientation from the distribution service and scales it to
 * the descriptor's width and height. When the service yields nothing, it logs the failure and
 * returns null.
 */
package com.adobe.symp15.library.preview;

import android.os.Process;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;

/**
 * Gets previews from the distribution service and scales them to the requested size.
 */
class RemotePreviewProvider implements PreviewProvider
{
	private final DistributionService _distributionService;
	private final BitmapFactory _bitmapFactory;

	public RemotePreviewProvider(final DistributionService distributionService, final BitmapFactory bitmapFactory)
	{
		_distributionService = distributionService;
		_bitmapFactory = bitmapFactory;
	}

	@Override
	public RefCountedBitmap getPreview(final PreviewDescriptor descriptor) throws InterruptedException
	{
		Folio folio = descriptor.folio;
		Orientation orientation = descriptor.orientation;
		int width = descriptor.dimensions.width;
		int height = descriptor.dimensions.height;
		RefCountedBitmap preview;

		DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", Process.myTid(), descriptor);
		// A null result from the service skips scaling and is returned as is.
		preview = _distributionService.getLibraryPreview(folio, orientation);
		if (preview != null)
		{
			RefCountedBitmap scaled = _bitmapFactory.createScaledBitmap(preview, width, height);
			// If scaling produced a new bitmap, the downloaded one is released and the scaled one
			// replaces it; if the same object came back, it is kept without a release, so exactly
			// one reference is returned either way.
			if (scaled != preview)
			{
				preview.release();
				preview = scaled;
			}
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", Process.myTid(), descriptor);

		}
		else
		{
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", Process.myTid(), descriptor);
		}
		return preview;
	}
}
