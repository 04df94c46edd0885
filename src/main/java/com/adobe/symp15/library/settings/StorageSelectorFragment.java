/*
 * Shows a dialog that lists storage locations and lets the user pick one, writing the choice to
 * StorageUtils. Locations are fetched by refreshUi on the background executor, once when the
 * activity is created and again each time StorageUtils signals a storage change. The result is
 * handed to the UI thread and stored in _locations, which the list adapter reads. Each row shows a
 * name, free space and a radio button that is checked when its volume id matches the stored
 * selection, and tapping an enabled row saves it and closes the dialog.
 */
package com.adobe.symp15.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.PreferencesService;
import com.adobe.symp15.utils.StorageLocation;
import com.adobe.symp15.utils.StorageUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
	@Inject
	BackgroundExecutor _executor;
	@Inject
	StorageUtils _storageUtils;
	@Inject
	FileUtils _fileUtils;
	@Inject
	PreferencesService _preferencesService;
	
	private List<StorageLocation> _locations;
	
	/**
	 * Fields are injected here, in the constructor, so they are set before any lifecycle callback
	 * such as onCreate runs.
	 */
	public StorageSelectorFragment()
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// From this point, every storage-changed dispatch reloads the location list through
		// _storageChangedHandler.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// This is the first load of locations; the adapter reports zero rows until it finishes.
		refreshUi();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		ListView listView = (ListView) LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_storage_selector, null);
		listView.setAdapter(_storageAdapter);
		// The ListView delivers clicks only for rows the adapter reports as enabled, which are the
		// writable locations.
		listView.setOnItemClickListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.storage_select_storage);
		builder.setView(listView);
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
		StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);
		
		// The internal location is stored as a null volume id and a null capacity; any other
		// location stores its own volume id and total bytes.
		if (location.isInternal())
		{
			_storageUtils.setSelectedLocationVolumeId(null);
			_storageUtils.setSelectedLocationCapacity(null);
		}
		else
		{
			_storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
			_storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
		}
		
	    dismiss();
    }
	
	/**
	 * Reads _locations, which is loaded on a background thread and is null until the first load,
	 * so the list stays empty until then.
	 */
	BaseAdapter _storageAdapter = new BaseAdapter()
	{
		@Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
			ViewHolder holder;
			
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_storage_selector_locationview, parent, false);
				
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.StorageSelectorFragment_LocationView_Title);
				holder.sizeView = (TextView) convertView.findViewById(R.id.StorageSelectorFragment_LocationView_Size);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.StorageSelectorFragment_LocationView_RadioButton);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			StorageLocation location = (StorageLocation) this.getItem(position);
			
			if (location.isInternal())
			{
				holder.titleView.setText(R.string.storage_internal_storage_name);
			}
			else
			{
				String format = getResources().getString(R.string.storage_sdcard_name_format);
				// getReadableFileSize returns a pair whose first and second fill the format's two
				// arguments in that order; the same pattern is used for free space below.
				String name = String.format(format, _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
					_fileUtils.getReadableFileSize(location.getTotalBytes()).second);
				
				holder.titleView.setText(name);
			}
			
			// Both branches set the text and the alpha, because a recycled row may still carry the
			// other state.
			if (location.canWrite())
			{
				// Set text with free disk space.
				String format = getResources().getString(R.string.storage_free_space_format);
				String sizeText = String.format(format, _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
					_fileUtils.getReadableFileSize(location.getFreeBytes()).second);
				
				holder.sizeView.setText(sizeText);
				convertView.setAlpha(1f);
			}
			else
			{
				holder.sizeView.setText(getResources().getString(R.string.storage_no_write_permissions));
				// Unwritable rows are drawn at 40% opacity and show a no-permission message
				// instead of free space.
				convertView.setAlpha(0.4f);
			}
			
			// Objects.equal treats two nulls as equal, so a location with a null volume id is
			// checked while the stored selection is null, which is what onItemClick stores for the
			// internal location.
			if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
			{
				holder.radioButton.setChecked(true);
			}
			else
			{
				holder.radioButton.setChecked(false);
			}
			
	        return convertView;
        }
		
		@Override
		public boolean isEnabled(int position)
		{
			StorageLocation location = (StorageLocation) this.getItem(position);
			return location.canWrite();
		}
		
		@Override
        public Object getItem(int position)
        {
	        // This is only reached for positions below getCount, which is zero while _locations is
	        // null.
	        return _locations.get(position);
        }

		@Override
        public long getItemId(int position)
        {
	        return position;
        }

		@Override
        public int getCount()
        {
	        return (_locations == null ? 0 : _locations.size());
        }
	};
	
	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	class ViewHolder
	{
		TextView titleView;
		TextView sizeView;
		RadioButton radioButton;
	}
	
	/**
	 * Runs on whatever thread dispatches the signal; refreshUi moves the work onto the executor
	 * either way.
	 */
	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
	{
		@Override
        public void onDispatch(Void data)
        {
			refreshUi();
        }
	};
	
	/**
	 * Locations are read off the UI thread; the list is set and the adapter notified on the UI thread.
	 * If the fragment is no longer added, neither the list nor the adapter is updated.
	 */
	private void refreshUi()
	{
		_executor.execute(new Runnable()
		{
			@Override
            public void run()
            {
				final List<StorageLocation> locations = _storageUtils.getLocations();
				
				// isAdded guards the getActivity call, which returns null once the fragment is
				// detached while the background read is running.
				if (isAdded())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
	                    public void run()
	                    {
							// _locations is assigned only on the UI thread, right before the
							// notify, so the adapter sees a new list only together with a refresh.
							_locations = locations;
							_storageAdapter.notifyDataSetChanged();
	                    }
					});
				}
            }
		});
	}
}
