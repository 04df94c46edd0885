/*
 * Runs folio downloads one at a time as a stack. A newly monitored active download pauses the
 * download on top of the deque and takes its place. When the top download finishes, the next entry
 * is resumed or started, and entries that fail to start are dropped. Signal handlers attached to
 * the top download drive one ongoing system notification with id 0, showing progress in tenths of
 * a percent; for one marketplace they send a progress broadcast instead. Lifecycle callbacks track
 * the resumed activity, so a completed or viewable folio can be opened automatically from the
 * library. The deque object is the lock for queue state and for the auto-open target.
 */
package com.adobe.symp15.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.folioview.FolioActivity;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.library.FolioOpenController;
import com.adobe.symp15.library.model.Marketplace;
import com.adobe.symp15.library.preview.FolioPreviewProvider;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.NotificationHelper;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

/**
 * Registers for lifecycle callbacks of the whole application, so onActivityResumed and
 * onActivityPaused fire for every activity.
 */
public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager
{
	
	@Inject 
	BackgroundExecutor _executor;

	@Inject
	FolioOpenController _folioOpenController;
	
	@Inject
	NotificationHelper _notificationHelper;
	
	@Inject
	FolioPreviewProvider _folioPreviewProvider;	
	
	@Inject
	BitmapFactory _bitmapFactory;
	
	@Inject
	SettingsService _settingsService;
	
	/**
	 * Single notification builder shared by all handlers; it is created in monitor, so monitor
	 * must have run before any handler uses it.
	 */
	private Notification.Builder _notificationBuilder = null;
	/**
	 * Last per-mille value shown; -1 means nothing has been shown yet, so the first non-negative
	 * value always passes the change check in sendNotification.
	 */
	private int _notificationProgress = -1;
	private Folio _notificationFolio = null;
	
	private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;
	
	/**
	 * The head is the running download; entries below it are paused and resume in last-in,
	 * first-out order.
	 */
	private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
	
	// Owner of the download most recently put on top of the deque. Only this folio
	// may be auto opened; it is cleared whenever an activity is paused or resumed.
	private OperationOwner _mostRecentlyDownloaded = null;
	private Activity _currentActivity = null;
	
	private Resources _resources;
	private Context _context;

	/**
	 * Injects itself through the application graph and registers for callbacks, so the given
	 * context must belong to a MainApplication; the current activity is seeded here because
	 * callbacks report only later changes.
	 */
	@Inject
	public StackDownloadManager(Context applicationContext) 
	{
		((MainApplication) applicationContext.getApplicationContext()).getApplicationGraph().inject(this);
		((MainApplication) applicationContext.getApplicationContext()).registerActivityLifecycleCallbacks(this);
		_currentActivity = MainApplication.getCurrentActivity();
		_resources = applicationContext.getResources();
		_context = applicationContext;
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Clearing the auto-open target here means a download put on top before this pause is no
		// longer opened automatically.
		synchronized (_downloadDeque)
		{
		 	_currentActivity = null;  
		 	_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (_downloadDeque)
		{
			// Resuming any activity also clears the target, so only a download put on top after
			// this point can open itself.
			_currentActivity = activity;  
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		
	}
	
	/**
	 * Opens the folio if it is the most recently downloaded one, the library is
	 * currently shown, the folio open controller allows auto opening it and its
	 * current operation was started from native code.
	 */
	private void tryOpenFolio(Folio folio) {
		// All four checks must pass. The target is cleared before opening, so two events for the
		// same folio, such as viewable followed by completed, open it only once.
		if (folio.equals(_mostRecentlyDownloaded)
				&& _currentActivity instanceof LibraryActivity
				&& _folioOpenController.canAutoOpenFolio(folio) 
				&& isOperationStartedFromNative(folio.getCurrentStateChangingOperation())) {
			_mostRecentlyDownloaded = null;
			_folioOpenController.openFolio(folio);
		}
	}

	/**
	 * Detects if an operation was started from native code by checking
	 * for the "Native-" prefix of the operation id.
	 */
	private boolean isOperationStartedFromNative(Operation<?> operation) {
		// For example, an id "Native-12" passes, while a null operation, a null id or an id
		// without that prefix returns false.
		return (operation != null
		     && operation.getId() != null
		     && operation.getId().startsWith("Native-"));
	}

	private boolean internalPause(BaseFolioDownload<?> download)
	{
		boolean pauseSucceeded = false;
		if (download != null)
		{
			// Handlers are removed before pausing, so the paused download's signals no longer
			// update the shared notification or advance the queue.
			download.trackPausedByAnotherDownload();
			removeSignalHandlers(download);
			pauseSucceeded = download.pause();
		}
		return pauseSucceeded;
	}

	private boolean internalStart(BaseFolioDownload<?> download)
	{
		boolean startSucceeded = false;
		if (download != null)
		{
			addSignalHandlers(download);
			// A paused download is resumed rather than started, because it has already been
			// started once.
			if (download.isPaused())
			{
				startSucceeded = download.resume();
			}
			else 
			{
				// A cancelled download is not run and counts as not started. The queue loop in
				// _doneHandler then drops it and moves on to the next one.
				if (download.isCancelled())
				{
					startSucceeded = false;
				}
				else 
				{
					// start can throw DoubleStartException; that case is logged and treated as not
					// started.
					try {
						download.start(_executor);
						startSucceeded = true;
					} catch (Operation.DoubleStartException e) {	
						DpsLog.w(LOG_CAT, e, "Unexpected double start");
					}
				}
			}
			
			// In the case that the operation did not start, we want to remove 
			// our handlers so they don't get added twice.
			if (!startSucceeded) {
				removeSignalHandlers(download);
			}
		}
		
		return startSucceeded;
	}
	
	private void addSignalHandlers(BaseFolioDownload<?> download) 
	{
		// The folio's change signal is watched too, so becoming viewable can trigger auto open;
		// the cast requires each download to be owned by a Folio.
		download.getWorkDoneSignal().add(_doneHandler);
		download.getProgressSignal().add(_progressHandler);
		((Folio)download.getOwner()).getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandlers(BaseFolioDownload<?> download) 
	{
		download.getWorkDoneSignal().remove(_doneHandler);
		download.getProgressSignal().remove(_progressHandler);
		((Folio)download.getOwner()).getChangedSignal().remove(_changeHandler);
	}
	
	@Override
	public void monitor(BaseFolioDownload<?> folioOperation) {
		// Done operations are ignored; others get the state handler, so a later activation can
		// still move them to the top.
		if(!folioOperation.isDone()) 
		{
			DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", folioOperation.getState(), folioOperation.getFolioName());
			folioOperation.getStateChangeSignal().add(_stateChangeHandler);
			
			// Only an already active download is pushed here; an inactive one joins the deque
			// through _stateChangeHandler once it becomes active.
			if (folioOperation.isActive()) 
			{
				synchronized (_downloadDeque)
				{
					// peek returns null on an empty deque, and internalPause ignores null.
					internalPause(_downloadDeque.peek());
								
					// Resetting to -1 forces the next sendNotification to redraw, even when the
					// new value equals the last one shown.
					_notificationProgress = -1;
					Folio folio = folioOperation.getFolio();
					_notificationFolio = folio;
					_notificationBuilder = _notificationHelper.getNewBuilder();
					_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
					_notificationBuilder.setContentText(_resources.getString(R.string.waiting_in_queue));
					_notificationBuilder.setOngoing(true);
					_notificationBuilder.setContentInfo(null);
					_notificationBuilder.setTicker( null );
					_notificationBuilder.setContentIntent(  null );
					_notificationBuilder.setSmallIcon(R.drawable.notification_icon);
					// Progress is per mille: 300 of 1200 bytes gives 250. The bar is indeterminate
					// while the progress state orders before DOWNLOADING.
					sendNotification(folio, (int)(folioOperation.getProgress().getBytesDownloaded() * 1000. / folioOperation.getProgress().getTotalBytes()), folioOperation.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
					// addFirst makes the new download the head, above the one just paused.
					_downloadDeque.addFirst(folioOperation);			
					addSignalHandlers(folioOperation);
					// Marks this folio as the only one allowed to auto open.
					_mostRecentlyDownloaded = folioOperation.getOwner();
				}
			}	
		}
	}
	
	@Override
	public void informOfArchive(Folio folio) {
		// Compares by reference with the folio last shown, and removes notification 0 only for
		// that folio.
		if (folio == _notificationFolio)
		{
			_notificationHelper.managerCancel(0);
		}
	}
	
	
	@Override
	public void clearDownloadQueueExceptTop() {
		synchronized (_downloadDeque)
		{
			// Removes entries from the tail until the head is the only one left or the deque is
			// empty; for [A, B, C] it removes C, then B, and leaves the running A.
			while (_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast())
			{
				BaseFolioDownload<?> download = _downloadDeque.removeLast();
				removeSignalHandlers(download);
			}
		}
	}
	
	/**
	 * Synchronized on the manager, a separate lock from the deque; monitor calls it while holding
	 * the deque lock. Nothing is sent unless progress differs from the last stored value.
	 */
	@SuppressLint("NewApi")
	private synchronized void sendNotification(Folio folio, int progress, boolean intermediate)
	{

 		if (progress != _notificationProgress)
		{
			// Switches the title when progress arrives for a different folio.
			if (_notificationFolio != folio)
			{
				_notificationFolio = folio;
				_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
			}
			//If marketplace is samsung we're only gonna send a broadcast, not show an android notification
			if (!_settingsService.getMarketplace().equals( Marketplace.SAMSUNG))
			{
				// The unclamped value is stored, then clamped to 0..1000 for the bar; for example,
				// 1040 is stored but drawn as 1000.
				_notificationProgress = progress;
				progress = Math.min(1000, Math.max(0,progress));
				_notificationBuilder.setProgress(1000, progress, intermediate);
				_notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources, R.drawable.default_photo_staticmagazine));
	
				// Notification.Builder.build exists from Jelly Bean on; older versions use
				// getNotification.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				{
					_notificationHelper.managerNotify(0, _notificationBuilder.build());
				}
				else
				{
					_notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
				}
			}
			// The broadcast describes the folio's current operation; when that is null nothing is
			// sent. The progress passed is clamped only if the notification branch ran.
			BaseFolioDownload<?> baseFolioDownload = (BaseFolioDownload<?>) _notificationFolio.getCurrentStateChangingOperation();
			sendSamsungBroadcast(baseFolioDownload, progress);
		}
	}
	
	private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> download, int progress){
		// Sends only for that one marketplace; the broadcast carries a percentage, so 250 per
		// mille becomes 25.0.
		if(download!=null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG)){
			Folio lfolio = download.getFolio();
	    	Intent intent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
	    	intent.putExtra("productId", lfolio.getProductId());
	    	intent.putExtra("state", download.getState().toString());
	    	intent.putExtra("progress", progress/10.0);
	    	MainApplication.getAppContext().sendBroadcast(intent);
		}

	}

	/**
	 * Receives batches of property changes from folios of attached downloads, and tries to auto
	 * open each folio whose isViewable property changed.
	 */
	private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Folio>> dispatchedObject) 
		{
			// When a folio becomes viewable, try to auto open it
			
			for (PropertyChange<Folio> propertyChange : dispatchedObject) {
				if (propertyChange.getPropertyName().equals("isViewable"))
				{ 
					Folio folio = propertyChange.getChangedObject();
					
					DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
					tryOpenFolio(folio);
				}
			}
		}
	};
	
	/**
	 * Fires when an attached download ends in any state. It updates the notification, advances the
	 * queue, and then tries auto open.
	 */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
	{
		@SuppressLint("NewApi")
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation)
		{
			OperationState state = operation.getState();
			Throwable throwable = operation.getThrowable();
			String folioName = ((BaseFolioDownload<?>)operation).getFolioName();
			// A completed download turns the notification into a dismissible ready-to-read entry
			// that opens the folio on tap; any other end state removes the notification.
			if (operation.getState().equals(OperationState.COMPLETED))
			{
				Folio folio = (Folio) operation.getOwner();
				//If the current marketplace is samsung we're only going to send a broadcast to provide information about the folio download
				if (!_settingsService.getMarketplace().equals( Marketplace.SAMSUNG)){
					Intent intent = new Intent(_context, FolioActivity.class);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    intent.putExtra("folioId", folio.getId()); 

					_notificationBuilder.setSmallIcon(R.drawable.notification_done_icon);
					_notificationBuilder.setContentText(_resources.getString(R.string.ready_to_read));
					_notificationBuilder.setProgress(0, 0, false);
					_notificationBuilder.setContentInfo(null);
					_notificationBuilder.setOngoing(false);
					_notificationBuilder.setTicker( _resources.getString(R.string.ready_to_read) );
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
					// replaces its folioId extra with this folio's id.
					_notificationBuilder.setContentIntent(  PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) );
	
					_notificationBuilder.setAutoCancel(true);
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					{
						_notificationHelper.managerNotify(0, _notificationBuilder.build());
					}
					else
					{
						_notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
					}
				}
				// Completion reports the full 1000, which the broadcast sends as 100.0.
				sendSamsungBroadcast((BaseFolioDownload<?>) operation, 1000);				
			}
			else
			{
				_notificationHelper.managerCancel(0);
				// Other end states report the last stored progress, which is -1 if nothing was
				// shown.
				sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
			}
			
			if (throwable == null)
			{
				DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
			}
			else
			{
				DpsLog.d(LOG_CAT, throwable, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
			}
						
			// Remove the folio op from the deque
				// Remove the monitor 
				// We've finished our work resume the next one 
			synchronized (_downloadDeque)
			{
				// Only the head advances the queue; a finished download elsewhere in the deque is
				// left in place.
				if (operation.equals(_downloadDeque.peek()))
				{
					// The loop below tries the new head; each failed start removes that entry, and
					// the loop stops once one starts or peek returns null. For [cancelled A,
					// paused B], A is dropped and B resumes.
					BaseFolioDownload<?> download = _downloadDeque.poll();
					removeSignalHandlers(download);
					// Start the next queued download, dropping those that fail to start.
					// Cancelled downloads count as not started and are dropped.
					while (!internalStart(_downloadDeque.peek()) && _downloadDeque.poll() != null) {}
				}
			}
			

			// A completed download may be auto opened
			if (state.equals(OperationState.COMPLETED)) {
				// Auto open runs outside the deque lock, after the next download has been started.
				Folio folio = (Folio) operation.getOwner();
				
				DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
				tryOpenFolio(folio);
			}
		}
	};
	
	private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		// Stores the last per-mille value, so repeated events with the same value skip all
		// notification work; one value is shared by every download using this handler.
		private int _lastProgress = -1;
		
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> dispatchedObject) {
			
			FolioDownloadProgress progress = dispatchedObject.getProgress();
			int newProgress = (int) (progress.getBytesDownloaded() * 1000. / progress.getTotalBytes());
			if (newProgress != _lastProgress)
			{
				_lastProgress = newProgress;
				
				Folio folio = (Folio) dispatchedObject.getOwner();
				
				// A viewable folio gets a tap action that opens it while the rest downloads;
				// otherwise the entry is reset to the waiting-in-queue look.
				if(folio != null && folio.isViewable()) 
				{
					Intent intent = new Intent(_context, FolioActivity.class);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    intent.putExtra("folioId", folio.getId()); 
					
				    _notificationBuilder.setTicker( _resources.getString(R.string.you_can_read_while_you_wait) );
	
					_notificationBuilder.setContentText( _resources.getString(R.string.you_can_read_while_you_wait) );
					_notificationBuilder.setContentIntent(  PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) );				
				}
				else
				{
					_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
					_notificationBuilder.setContentText( _resources.getString(R.string.waiting_in_queue) );
					_notificationBuilder.setOngoing( true );
					
					_notificationBuilder.setContentInfo( null );
					_notificationBuilder.setTicker( null );
					_notificationBuilder.setContentIntent(  null );
					
					_notificationBuilder.setSmallIcon(R.drawable.notification_icon);	
				}
				// Integer division gives whole percents, so 257 per mille shows as 25%.
				_notificationBuilder.setContentInfo( newProgress/10 +"%" );			
 				sendNotification((Folio)dispatchedObject.getOwner(), newProgress, progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
			} 
		}
	};
	
	private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

		@Override
		public void onDispatch(Operation<FolioDownloadProgress> stateChangeOperation) {
			// A finished operation removes this handler, so it is only watched again if monitor is
			// called again.
			if (stateChangeOperation.isDone())
			{
				stateChangeOperation.getStateChangeSignal().remove(_stateChangeHandler);
			} 
			else 
			{
				OperationState state = stateChangeOperation.getState();
				String folioName = ((BaseFolioDownload<?>)stateChangeOperation).getFolioName();
				if (stateChangeOperation.isActive()) 
				{
					synchronized (_downloadDeque)
					{
						BaseFolioDownload<?> folioOperation = _downloadDeque.peek();
						// An activation of the head only needs logging; any other activation means
						// that download was started outside the queue and takes over.
						if (stateChangeOperation.equals(_downloadDeque.peek())) 
						{				
							DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
						}
						else
						{
							DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);
							
							// The former head is paused and detached before the activated download
							// moves to the front; removing it first keeps it from appearing twice.
							internalPause(folioOperation);
							if (_downloadDeque.contains((BaseFolioDownload<?>)stateChangeOperation)) {
								_downloadDeque.remove((BaseFolioDownload<?>)stateChangeOperation);
							} 
							_downloadDeque.addFirst((BaseFolioDownload<?>)stateChangeOperation);
							addSignalHandlers((BaseFolioDownload<?>) stateChangeOperation);					
							// The download started this way becomes the auto-open target.
							_mostRecentlyDownloaded = stateChangeOperation.getOwner();
						}
					}
					
				}
				else if(stateChangeOperation.isPaused())
				{	
					DpsLog.d(DpsLogCategory.DOWNLOAD, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
					// Pausing the folio shown in the notification removes the notification and
					// reports the last stored progress.
					if(_notificationFolio == stateChangeOperation.getOwner()) {
						_notificationHelper.managerCancel(0);
						sendSamsungBroadcast((BaseFolioDownload<?>)stateChangeOperation, _notificationProgress);
					}
				}
				
			} 
		}
		
	};
}
