/*
 * Builds a screen that browses directories on external storage and opens a folio from a directory
 * holding a Folio.xml. A text field holds the current path relative to the storage root. Any
 * change to it, whether typed, set by the BACK button or set by tapping a non-folio directory,
 * runs setBaseDirectory, which rebuilds the sorted directory list and refreshes the adapter. The
 * list shows one row per subdirectory, green when it holds Folio.xml. The path is static, so a new
 * instance of the screen starts at the last directory visited.
 */
package com.adobe.symp15.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.FolioOpenController;
import com.adobe.symp15.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity extends DpsActivity {
	
	/**
	 * Shared by all instances for the life of the process. It is relative to the external storage
	 * root, and "/" means the root itself.
	 */
	private static String _baseDirectory = "/";
	@Inject
	FolioOpenController _folioOpenController;
	
	@Inject
	TrackerService _trackerService;

	private List<File> _folioDirectories = null;
	private Object _dataHandle = new Object();
	private FolioListView _listView = null;
	private FolioListAdapter _adapter = null;
	private FolioListLayout _view = null;
	private EditText _edit = null;
	private Button _backButton = null;

	
	public SdcardBrowserActivity() {
		// Injection runs in the constructor, so both injected fields are set before onCreate.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
    	// The adapter must exist before setBaseDirectory, which calls notifyDataSetChanged on it.
    	_adapter = new FolioListAdapter();
        setBaseDirectory( _baseDirectory );
        
        _listView = new FolioListView(this);
        ViewGroup.LayoutParams listViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
        _listView.setLayoutParams( listViewParams );
        
        _view = new FolioListLayout(this);
        _listView.setAdapter( _adapter );
        _view.addView(_listView);
        
	    setContentView(_view);
	    // _edit is created inside the FolioListLayout constructor, so this line depends on _view
	    // having been built above; it moves the cursor to the end of the path.
	    this._edit.setSelection(_edit.getText().length());
	}

	public void setBaseDirectory(final String path)
	{
		_baseDirectory = path;
		buildDirectoryList();
		_adapter.notifyDataSetChanged();
	}
	
	private void buildDirectoryList()
	{
		synchronized( _dataHandle )
		{
			// The base is appended to the storage root. If the path is missing, is not a
			// directory, or listFiles returns null, _folioDirectories keeps its previous contents.
			File path = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory );
			if ( path.exists() )
			{
				if ( path.isDirectory() )
				{
					File[] dirs = path.listFiles();
					if ( dirs != null )
					{
						_folioDirectories = new ArrayList<File>();
						for ( File dir : dirs )
						{
							if ( dir != null && dir.isDirectory() )
							{
								_folioDirectories.add( dir );
							}
						}
						
						// Only subdirectories are kept, sorted in File's natural pathname order.
						Collections.sort( _folioDirectories );
					}
				}
				else
				{
					DpsLog.e( DpsLogCategory.TEMPORARY, "Path is not a directory: %s", path );
				}
			}
			else
			{
				DpsLog.e( DpsLogCategory.TEMPORARY, "Directory does not exist: %s", path );
			}
		}
	}

	public void onFileSelected(final File file)
	{
		boolean foundFolio = false;
		File[] files = file.listFiles();
		
		if ( files != null )
		{
			for ( File f : files )
			{
				if ( f != null )
				{
					// The match ignores case, so folio.xml also counts, and the loop keeps
					// scanning after a match.
					if ( "Folio.xml".compareToIgnoreCase( f.getName() ) == 0 )
					{
						foundFolio = true;
					}
				}
			}
		}
		
		if ( foundFolio )
		{
			_folioOpenController.openFolio(file);
		}
		else
		{
			// Strips the storage root to make the path relative, so "/sdcard/mags/a" becomes
			// "/mags/a". Setting the text fires the watcher, which moves the listing into that
			// directory.
			_edit.setText( file.getAbsolutePath().replace( Environment.getExternalStorageDirectory().getAbsolutePath(), "" ) );
		}
	}
	
	public class FolioListAdapter extends BaseAdapter
	{
	    @Override
	    public int getCount()
	    {
	        return _folioDirectories == null ? 0 : _folioDirectories.size();
	    }

	    @Override
	    public File getItem(final int position)
	    {
	    	File folio = null;
	    	
	        if ( _folioDirectories != null
	            && position >= 0
	            && position < _folioDirectories.size() )
	        {
	            folio = _folioDirectories.get( position );
	        }

	        return folio;
	    }

	    @Override
	    public long getItemId(final int position)
	    {
	        // Every row reports id 0; the click listener works from the position instead.
	        return 0;
	    }

	    @Override
	    public View getView(final int position,
	                        final View convertView,
	                        final ViewGroup parent)
	    {
	        TextView textView = null;

	        if ( _folioDirectories != null
	            && position >= 0
	            && position < _folioDirectories.size() )
	        {
	            // A new TextView is made on each call and convertView is never reused. Positions
	            // outside the list return null.
	            textView = new TextView( parent.getContext() );
	            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	            File item = getItem( position );
	            
	            if ( item != null )
	            {
		            textView.setText( item.getName() );
		            File folioFile = new File( item.getAbsoluteFile() + "/Folio.xml" );
		            
		            // This check looks for the exact-case name Folio.xml, unlike the
		            // case-insensitive match in onFileSelected.
		            if ( folioFile != null && folioFile.isFile() )
		            {
		            	textView.setBackgroundColor( Color.GREEN );
		            }
	            }
	            
	            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,	20 );
				textView.setPadding(0, 20, 0, 20);
	        }

	        return textView;
	    }
	}
	
	public class FolioListLayout extends LinearLayout
	{
		public FolioListLayout( final Context context )
		{
			super( context );
			init();
		}
		
		private void init()
		{
			this.setOrientation( LinearLayout.VERTICAL );
			this.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.MATCH_PARENT));
			
			LinearLayout headerPanel = new LinearLayout( getContext() );
			headerPanel.setOrientation( LinearLayout.HORIZONTAL );
			headerPanel.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
			headerPanel.setPadding(0, 20, 0, 20);
			
			_edit = new EditText( getContext() );
			_edit.setBackgroundColor(Color.LTGRAY);
			// The text is set before the watcher is attached, so this first value does not trigger
			// a rebuild.
			_edit.setText( _baseDirectory );
			_edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			_edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable e) {
					if ( e != null )
					{
						setBaseDirectory( e.toString() );
						_edit.setSelection(_edit.getText().length());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
			
			_backButton = new Button( getContext() );
			_backButton.setText( "BACK" );
			_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,	20 );
			_backButton.setPadding(0, 20, 0, 20);
			_backButton.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if ( _baseDirectory != null )
					{
						// Examples: "/a/b" becomes "/a", and "/a/b/" also becomes "/a" through the
						// trailing-slash branch. "/a" and "/" have their last slash at index 0,
						// and an empty path has none, so all three become "/".
						int index = _baseDirectory.lastIndexOf('/');
						
						if ( index > 0 )
						{
							if ( index >= _baseDirectory.length()-1 )
							{
								// this means we have a trailing slash...
								String parent = _baseDirectory.substring( 0, index );
								int previousIndex = parent.lastIndexOf('/');
								
								// Math.max covers a parent with no slash: "a/" gives parent "a",
								// previousIndex -1, and an empty path.
								parent = parent.substring(0, Math.max(0, previousIndex));
								
								// Each setText here fires the watcher, which moves the listing to
								// the new directory.
								_edit.setText( parent );
							}
							else
							{
								_edit.setText( _baseDirectory.substring( 0, index) );
							}
							
						}
						else
						{
							_edit.setText( "/" );
						}
					}
				}
			});
			
			headerPanel.addView( _backButton );
			headerPanel.addView( _edit );
			
			this.addView(headerPanel);
		}
	}
	
	public class FolioListView extends ListView
	{
		public FolioListView( Context context ) {
			super(context);
			init();
		}

		private void init()
		{
			this.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick( AdapterView<?> adapterView, View view, int position, long id )
				{
					// Uses the same bounds guard as the adapter, so an out-of-range position never
					// reaches onFileSelected.
					if ( _folioDirectories != null
							&& position >= 0
							&& position < _folioDirectories.size() )
					{
						onFileSelected( _folioDirectories.get( position ) );
				    }
				}
			});
		}
	}
}
