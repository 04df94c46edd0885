package com.adobe.symp15.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.adobe.symp15.library.model.LibraryViewModel;
import com.adobe.symp15.library.preview.FolioPreviewProvider;
import com.adobe.symp15.library.preview.PreviewLoadPriority;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.signal.Signal;

import java.util.List;

/**
 * Custom adapter for covers
 * Custom implementation of the BaseAdapter class
 * This custom implementation of the Base Adapter will be used to create rows of items on the screen
 * in our case a row will have  number of each specified per screen size as per the requirements
 * and the adapter will call the same coverView repeatedly, so we will not need so many views
 * and thus the program will be more efficient.
 */
public class CoverAdapter extends BaseAdapter implements Filterable{
	private List<Folio> _folioList = null;
	/**
	 * Starts at 1, and setNumColumns only accepts positive values, so the row arithmetic below
	 * never divides by zero.
	 */
	private int _numColumns = 1;
	private int _verticalSpacing;
	private int _horizontalSpacing;
	private final Activity _activity;
	private final Signal.Handler<Void> _changeHandler;
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
	FolioPreviewProvider _previewProvider;
	/**
	 * Cover Adapter constructor
	 * @param activity - the activity that will use this adapter
	 * @param folioList - the list of folios that will be used in the Library Activity
	 */
	public CoverAdapter(Activity activity, final LibraryViewModel libraryModel, FolioPreviewProvider provider, List<Folio> folioList) {
		_previewProvider = provider;
		_activity = activity;
		_folioList = folioList;
		_libraryViewModel = libraryModel;
		// The library model's changed signal replaces the list with its displayable folios, and
		// setFolioList moves that onto the UI thread.
		_changeHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void item) {
				setFolioList(libraryModel.getDisplayableFolios());
			}
		};
		libraryModel.getChangedSignal().add(_changeHandler);
		_loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
	}

	/**
	 * Sets how many items will be on a row, does not want negative numbers
	 * @param numColumns - number of folios in row
	 */
	public void setNumColumns(int numColumns) {
		// Ignore non-positive values and unchanged counts
		if (numColumns > 0 && _numColumns != numColumns) {
			_numColumns = numColumns;
			notifyDataSetChanged();
		}
	}

	/**
	 * Sets spacing used by the cover groups
	 * @param horizontalSpacing - the space in pixels between covers in a row
	 * @param verticalSpacing - the space in pixels between rows
	 */
	public void setSpacing(int horizontalSpacing, int verticalSpacing) {
		_verticalSpacing = verticalSpacing;
		_horizontalSpacing = horizontalSpacing;
	}

	/**
	 * count number of rows needed for the folios
	 */
	@Override
	public int getCount() {
		// This counts rows, not folios: 7 folios in 3 columns give ceil(7/3) = 3 rows.
		return (int) ((_folioList == null)?0:Math.ceil((double)_folioList.size() / _numColumns));
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * if there is no folio list then there is no item,
	 * return the sub list for given index (position) if we do have a folio list
	 */
	public Object getItem(int position) {
		// Row 2 with 3 columns starts at folio 6. With 7 folios the right bound is min(9, 7) = 7,
		// so that last row holds one folio.
		int leftIndex = position * _numColumns;
		// Since subList is exclusive on the right, we will allow it to go
		// out of bounds by min'ing with the size.
		int rightIndex = Math.min(leftIndex + _numColumns, _folioList.size());
		return (_folioList == null)? null:_folioList.subList(leftIndex, rightIndex);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds or reuses the cover group for the given row and assigns its folios.
	 * Columns past the end of the folio list get no folio.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A CoverGroup creates its cover views once, so a recycled row is reused only when its
		// column count matches. Otherwise a new group is built with the current spacing.
		CoverGroup coverGroup;

		// try to reuse the view if supplied
		if (convertView instanceof CoverGroup
			&& ((CoverGroup)convertView).getNumColumns() == _numColumns ) {
			coverGroup = (CoverGroup)convertView;
		} else {
			coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing,
					_verticalSpacing, _loadPriorityGenerator, _previewProvider);
		}

		// Reusing views is cool and all, but sometimes a bit too cool. So,
		// when the row has fewer folios than _numColumns, clear the remaining columns
		for (int columnIndex = 0; columnIndex < _numColumns; ++columnIndex) {
			int folioIndex = position*_numColumns + columnIndex;
			CoverView coverView = coverGroup.getCoverView(columnIndex);
			if (folioIndex < _folioList.size()) {
				coverView.setFolio((_folioList == null)? null:_folioList.get(folioIndex));
			} else {
				coverView.setFolio(null);
			}
		}
		
		return coverGroup;
	}

	/**
	 * Replaces the folio list on the UI thread and notifies the view if it changed.
	 */
	private void setFolioList(final List<Folio> folioList) {
		// runOnUiThread keeps the list swap and notifyDataSetChanged on the UI thread, whichever
		// thread dispatched the signal.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				// A null list is ignored, and an equal list skips the refresh.
				if (folioList != null && !folioList.equals(_folioList)) {
					_folioList = folioList;
					notifyDataSetChanged();
				}
			}
		});
	}

	/** A reference to the adapter's filter implementation. */
	private CoverFilter _coverFilter = null;

	/** Gets the filter of the list. */
	@Override
	public Filter getFilter() {
		// Created on first use and reused for every later call.
		if (_coverFilter == null) {
			_coverFilter = new CoverFilter();
		}
		return _coverFilter;
	}

	/** Looks up the models and filters based on current search terms.
	 * Doesn't need to notify because the view model will if there are changes.
	 */
	private class CoverFilter extends Filter {

		/**
		 * performFiltering runs on the Filter's worker thread and ignores the constraint. It
		 * returns null, so publishResults gets nothing, because the new list arrives through the
		 * changed signal instead.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			//Notify the results and let the callee figure it out
			_libraryViewModel.updateDisplayableFolios();
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			//Result handled by signal
		}

	}

	/** The library to filter against. */
	private LibraryViewModel _libraryViewModel;
}
