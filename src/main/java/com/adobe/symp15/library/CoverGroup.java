package com.adobe.symp15.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.symp15.R;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.library.preview.FolioPreviewProvider;
import com.adobe.symp15.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of {@link CoverView}s that have equal bounds and know
 * how to display themselves horizontally, for the {@link android.widget.ListView} of the
 * {@link CoverGridView}. This allows the CoverGridView to avoid
 * creating and managing the intricacies of the layout interactions
 * and allows for changing the number of columns without recreating
 * views.
 */
public class CoverGroup extends ViewGroup {

	/**
	 * Holds exactly _numColumns cover views, all created in the constructor. The count never
	 * changes afterwards.
	 */
	private List<CoverView> _coverViews;
	private int _numColumns;
	private Dimension _coverDimension = new Dimension(0, 0);
	private int _coverWidth = 0;
	private FolioPreviewProvider _previewProvider;
	private final int _horizontalSpacing;
	private final int _verticalSpacing;
	private final int _paddingLeft;
	private final int _paddingRight;

	/**
	 * Constructor
	 * @param context - the context in which the group will be displayed
	 * @param numCovers - number of covers that will be displayed
	 * @param horizontalSpacing - space between covers, also used as left and right padding
	 * @param verticalSpacing - space below the covers
	 * @param priorityGenerator - sets the load priority of preview images
	 * @param provider - preview provider class to provide the blur and cropped images
	 */
	public CoverGroup(Context context
			, int numCovers
			, int horizontalSpacing
			, int verticalSpacing
			, PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator
			, FolioPreviewProvider provider) {
		super(context);
		// numCovers must be positive because onMeasure divides by it.
		_numColumns = numCovers;
		_coverViews = new ArrayList<CoverView>(_numColumns);
		_previewProvider = provider;
		_horizontalSpacing = horizontalSpacing;
		_verticalSpacing = verticalSpacing;
		_paddingLeft = horizontalSpacing;
		_paddingRight = horizontalSpacing;

		for (int i = 0; i < numCovers; ++i) {
			CoverView coverView = (CoverView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_cover_view, null);
			coverView.setLoadPriorityGenerator(priorityGenerator);
			_coverViews.add(coverView);
			addView(coverView);
		}
	}

	/**
	 * This returns the cover view (one cover of one folio) for a specific index of cover view
	 * @param index - column index of the cover view
	 * @return - return the indexed cover view
	 */
	public CoverView getCoverView(int index) {
		return _coverViews.get(index);
	}

	/**
	 * @return - the number of cover columns in this group
	 */
	public int getNumColumns() {
		return _numColumns;
	}

	/**
	 * @return - the width of each cover, as computed in the last measure pass
	 */
	public int getCoverWidth() {
		return _coverWidth;
	}

	/**
	 * Lays out all cover views in a single horizontal row, aligned to the bottom
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		//Lay them out horizontally.
		int xOffset = _paddingLeft;
		for (int i = 0; i < _numColumns; ++i) {
			CoverView coverView = getCoverView(i);
			int left = xOffset;
			// Covers are bottom-aligned: each ends _verticalSpacing above the row bottom, leaving
			// that gap below.
			int top = getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing;
			int right = left + coverView.getMeasuredWidth();
			int bottom = getMeasuredHeight() - _verticalSpacing;

			coverView.layout(left, top, right, bottom);
			// Steps by the computed cover width, not the measured one. With the example in
			// onMeasure, the lefts are 20, 346 and 672.
			xOffset += _coverWidth + _horizontalSpacing;
		}
	}
	
	/**
	 * Measures the width of each cover from the available width and spacing,
	 * then uses the tallest cover plus the vertical spacing as the group height
	 */
	@Override
	protected void onMeasure(int w, int h) {
		int width = MeasureSpec.getSize(w);

		// Calculate the new width taking into account the padding.
		_coverWidth = (width - _horizontalSpacing * (_numColumns - 1)
				- _paddingLeft - _paddingRight) / _numColumns;
		if (_coverDimension.width != _coverWidth) {
			_previewProvider.setPortraitWidthToCache(_coverWidth);
		}

		int coverCellHeight = 0;
		for (int i = 0; i < _numColumns; ++i) {
			CoverView coverView = getCoverView(i);
			coverView.setCoverWidth(_coverWidth);
			// forceLayout makes measure run again even when the width spec is unchanged, since
			// setCoverWidth may change what the cover shows.
			coverView.forceLayout();
			coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (coverView.getMeasuredHeight() > coverCellHeight) {
				coverCellHeight = coverView.getMeasuredHeight();
			}
		}
		// The row height is the tallest cover plus the vertical spacing. Shorter covers are
		// bottom-aligned in onLayout.
		coverCellHeight += _verticalSpacing;

		// Now we finalize the size of all of the views.
		this.setMeasuredDimension(width, coverCellHeight);
	}
}
