package com.adobe.symp15.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.library.operation.BaseFolioDownload;
import com.adobe.symp15.library.operation.FolioDownloadProgress;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.library.operation.OperationFactory;
import com.adobe.symp15.library.operation.OperationState;
import com.adobe.symp15.library.preview.FolioPreviewProvider;
import com.adobe.symp15.library.preview.PreviewDescriptor;
import com.adobe.symp15.library.preview.PreviewLoadPriority;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.purchasing.PurchasingActivity;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.AlertUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * One folio of the library: its cover, title and state, and the button for the one action its
 * state allows (buy, download, view, update, archive or cancel), with the download progress
 * below the cover. An installed folio also offers archiving next to view or update, and a
 * viewable one opens on a tap on the cover. Without a folio the view is an invisible placeholder.
 */
public class CoverView extends ViewGroup {

	/** The actions the button can carry. */
	enum Action {
		NONE,
		BUY,
		DOWNLOAD,
		VIEW,
		UPDATE,
		ARCHIVE,
		CANCEL
	}

	@Inject FolioPreviewProvider _previewProvider;
	@Inject OperationFactory _operationFactory;
	@Inject FolioOpenController _folioOpenController;
	@Inject AlertUtils _alertUtils;
	@Inject BackgroundExecutor _executor;

	private final ImageView _coverImage;
	private final ProgressBar _progressBar;
	private final CoverTextView _titleText;
	private final CoverTextView _stateText;
	private final Button _actionButton;
	private final Button _archiveButton;
	private final Drawable _selector;
	private final Handler _uiHandler = new Handler(Looper.getMainLooper());

	private Folio _folio = null;
	private int _coverWidth = 0;
	private Action _action = Action.NONE;
	private BaseFolioDownload<?> _watchedDownload = null;

	private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator =
			new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
	private FolioPreviewProvider.RequestFuture _previewFuture = null;
	private PreviewDescriptor _previewDescriptor = null;
	private RefCountedBitmap _shownPreview = null;

	public CoverView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
		_selector = a.getDrawable(R.styleable.CoverView_selector);
		a.recycle();
		if (_selector != null) {
			// The callback lets the selector's state changes invalidate this view. verifyDrawable
			// accepts it for this.
			_selector.setCallback(this);
		}

		_coverImage = new ImageView(context);
		_coverImage.setId(R.id.coverImage);
		// onMeasure sizes the image view to the folio's aspect ratio, so stretching the bitmap
		// fills it exactly.
		_coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(_coverImage);

		_progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		_progressBar.setId(R.id.coverProgress);
		// The scale matches getPercent, which gives 0 to 100.
		_progressBar.setMax(100);
		_progressBar.setVisibility(INVISIBLE);
		addView(_progressBar);

		_titleText = new CoverTextView(context, null);
		_titleText.setId(R.id.coverTitle);
		_titleText.setSingleLine(true);
		addView(_titleText);

		_stateText = new CoverTextView(context, null);
		_stateText.setId(R.id.coverState);
		_stateText.setSingleLine(true);
		addView(_stateText);

		_actionButton = new Button(context);
		_actionButton.setId(R.id.coverActionButton);
		_actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performAction(_action);
			}
		});
		addView(_actionButton);

		_archiveButton = new Button(context);
		_archiveButton.setId(R.id.coverArchiveButton);
		_archiveButton.setText(R.string.cover_action_archive);
		_archiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performAction(Action.ARCHIVE);
			}
		});
		addView(_archiveButton);

		// A tap on the cover opens a viewable folio; updateState makes the view clickable only then.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performAction(Action.VIEW);
			}
		});
		setWillNotDraw(false);
		// Hidden until setFolio gives it a folio.
		setVisibility(INVISIBLE);
		// With no folio yet, this hides the button and the progress bar and clears the texts.
		updateState();
	}

	public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator generator) {
		_loadPriorityGenerator = generator;
	}

	/**
	 * The width the cover is laid out with; the preview is requested at this width.
	 */
	public void setCoverWidth(int coverWidth) {
		if (_coverWidth != coverWidth) {
			_coverWidth = coverWidth;
			requestPreview(false);
		}
	}

	/**
	 * Shows the folio, or nothing for null: the slot then stays in the layout, invisible.
	 */
	public void setFolio(Folio folio) {
		// Same folio: the handlers stay as they are, and its changes already arrive through its
		// signal.
		if (folio == _folio) {
			return;
		}
		if (_folio != null) {
			_folio.getChangedSignal().remove(_folioChangedHandler);
		}
		// Drops the old folio's download. updateState below picks up the new folio's one.
		watchDownload(null);
		_folio = folio;
		if (_folio != null) {
			_folio.getChangedSignal().add(_folioChangedHandler);
		}
		_titleText.setText(_folio == null ? null : _folio.getMagazineTitle());
		// Clears the old folio's cover at once and releases its reference, so it is not shown
		// while the new one loads.
		showPreview(null);
		requestPreview(false);
		updateState();
		setVisibility(_folio == null ? INVISIBLE : VISIBLE);
		requestLayout();
	}

	// ######################  STATE AND ACTIONS

	/**
	 * The action the folio's state allows: a running download (or other cancelable operation) can
	 * be cancelled; otherwise an update comes before viewing, an installed but unviewable folio can
	 * only be archived, and a folio that is not on the device is bought or downloaded.
	 */
	private static Action getAction(Folio folio) {
		if (folio == null) {
			return Action.NONE;
		}
		Operation<?> operation = folio.getCurrentStateChangingOperation();
		if (operation != null) {
			// A running operation that cannot be cancelled leaves no action until it ends.
			return operation.isCancelable() ? Action.CANCEL : Action.NONE;
		}
		if (folio.canUpdate()) {
			return Action.UPDATE;
		}
		if (folio.isViewable()) {
			return Action.VIEW;
		}
		if (folio.canArchive()) {
			return Action.ARCHIVE;
		}
		if (folio.canDownload()) {
			return folio.canPurchase() ? Action.BUY : Action.DOWNLOAD;
		}
		return Action.NONE;
	}

	/**
	 * Brings the button, the texts and the progress bar in line with the folio. UI thread only.
	 */
	private void updateState() {
		Folio folio = _folio;
		_action = getAction(folio);

		switch (_action) {
			case BUY:
				// The folio is not null here, since getAction returns NONE for a null folio.
				String price = folio.getPrice();
				// The price itself is the button label; an empty or missing price falls back to
				// the generic buy text.
				_actionButton.setText(Strings.isNullOrEmpty(price) ? getResources().getString(R.string.cover_action_buy) : price);
				break;
			case DOWNLOAD:
				_actionButton.setText(R.string.cover_action_download);
				break;
			case VIEW:
				_actionButton.setText(R.string.cover_action_view);
				break;
			case UPDATE:
				_actionButton.setText(R.string.cover_action_update);
				break;
			case ARCHIVE:
				_actionButton.setText(R.string.cover_action_archive);
				break;
			case CANCEL:
				_actionButton.setText(R.string.cover_action_cancel);
				break;
			default:
				_actionButton.setText(null);
				break;
		}
		_actionButton.setVisibility(_action == Action.NONE ? INVISIBLE : VISIBLE);
		// VIEW and UPDATE imply a folio, so canArchive is only reached with one.
		_archiveButton.setVisibility((_action == Action.VIEW || _action == Action.UPDATE) && folio.canArchive() ? VISIBLE : GONE);
		setClickable(folio != null && folio.isViewable());

		Operation<?> operation = folio == null ? null : folio.getCurrentStateChangingOperation();
		// Only downloads have progress to show. Any other operation shows the busy text below.
		watchDownload(operation instanceof BaseFolioDownload ? (BaseFolioDownload<?>) operation : null);
		if (_watchedDownload != null) {
			OperationState state = _watchedDownload.getState();
			if (state == OperationState.ACTIVE) {
				_stateText.setText(R.string.cover_state_downloading);
			} else if (state == OperationState.FAILED) {
				_stateText.setText(R.string.cover_state_download_failed);
			} else {
				// Any state other than active or failed is shown as waiting in the queue.
				_stateText.setText(R.string.waiting_in_queue);
			}
			_stateText.setHighlightColor();
			_progressBar.setProgress(getPercent(_watchedDownload.getProgress()));
			_progressBar.setVisibility(VISIBLE);
		} else {
			if (operation != null) {
				_stateText.setText(R.string.cover_state_busy);
			} else {
				_stateText.setText(folio == null ? null : folio.getFolioNumber());
			}
			_stateText.setDefaultColor();
			_progressBar.setVisibility(INVISIBLE);
		}
	}

	private static int getPercent(FolioDownloadProgress progress) {
		if (progress == null || progress.getTotalBytes() <= 0) {
			return 0;
		}
		// Multiplies before dividing, so fractions below one are not cut to 0. Example: 250 of
		// 1000 bytes gives 25. The check above prevents division by zero.
		return (int) (progress.getBytesDownloaded() * 100 / progress.getTotalBytes());
	}

	private void watchDownload(BaseFolioDownload<?> download) {
		// The same download keeps its handlers, so they are never added twice.
		if (download == _watchedDownload) {
			return;
		}
		if (_watchedDownload != null) {
			_watchedDownload.getProgressSignal().remove(_downloadChangedHandler);
			_watchedDownload.getStateChangeSignal().remove(_downloadChangedHandler);
		}
		_watchedDownload = download;
		if (_watchedDownload != null) {
			_watchedDownload.getProgressSignal().add(_downloadChangedHandler);
			_watchedDownload.getStateChangeSignal().add(_downloadChangedHandler);
		}
	}

	private void performAction(Action action) {
		final Folio folio = _folio;
		if (folio == null) {
			return;
		}
		switch (action) {
			case BUY:
				Context context = getContext();
				// A purchase needs the hosting activity to be a PurchasingActivity; otherwise the
				// tap does nothing.
				if (context instanceof PurchasingActivity && folio.isNewStateChangingOperationAllowed()) {
					start(_operationFactory.createFolioPurchase(folio, (PurchasingActivity) context));
				}
				break;
			case DOWNLOAD:
				// The download starts only after the metered-connection warning. The state is
				// checked again inside, because the folio may have changed while the warning was
				// up.
				_alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
					@Override
					public void run() {
						if (folio.isNewStateChangingOperationAllowed()) {
							start(_operationFactory.createFolioDownload(folio));
						}
					}
				}, null);
				break;
			case UPDATE:
				_alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
					@Override
					public void run() {
						if (folio.isNewStateChangingOperationAllowed()) {
							start(_operationFactory.createFolioUpdate(folio));
						}
					}
				}, null);
				break;
			case VIEW:
				// Checked again because the cover tap always asks for VIEW, whatever the button
				// shows.
				if (folio.isViewable()) {
					_folioOpenController.openFolio(folio);
				}
				break;
			case ARCHIVE:
				if (folio.isNewStateChangingOperationAllowed()) {
					start(_operationFactory.createFolioArchive(folio));
				}
				break;
			case CANCEL:
				Operation<?> operation = folio.getCurrentStateChangingOperation();
				// The operation may have ended since the button offered cancel.
				if (operation != null) {
					operation.cancel();
				}
				break;
			default:
				break;
		}
	}

	private void start(Operation<?> operation) {
		try {
			operation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			// A double start is logged, not thrown, so a repeated tap cannot crash the view.
			DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start");
		}
	}

	/**
	 * Folio and download signals come from any thread; the view is brought up to date on the UI
	 * thread, for the folio it shows by then.
	 */
	private final Runnable _updateStateRunnable = new Runnable() {
		@Override
		public void run() {
			updateState();
		}
	};

	private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
		@Override
		public void onDispatch(final List<PropertyChange<Folio>> changes) {
			_uiHandler.post(new Runnable() {
				@Override
				public void run() {
					for (PropertyChange<Folio> change : changes) {
						// By the time this runs the view may show another folio. Changes from the
						// old one are dropped, and updateState is skipped for them as well.
						if (change.getChangedObject() != _folio) {
							return;
						}
						if (change.getPropertyName().equals("magazineTitle")) {
							_titleText.setText(_folio.getMagazineTitle());
						} else if (change.getPropertyName().equals("portraitPreviewVersion")) {
							// Forced: the descriptor may be equal to the old one, yet the preview
							// behind it has changed.
							requestPreview(true);
						}
					}
					updateState();
				}
			});
		}
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadChangedHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> download) {
			// Removing any pending run first folds a burst of progress signals into one update.
			_uiHandler.removeCallbacks(_updateStateRunnable);
			_uiHandler.post(_updateStateRunnable);
		}
	};

	// ######################  PREVIEW

	/**
	 * Asks the preview provider for the folio's portrait cover at the cover width, unless that is
	 * what was asked for last (or force is set). An earlier request still running is cancelled.
	 */
	private void requestPreview(boolean force) {
		// No folio or no width yet gives no descriptor. Any pending request is then cancelled and
		// nothing new is asked for.
		PreviewDescriptor descriptor = (_folio == null || _coverWidth <= 0) ? null
				: new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);
		if (!force && descriptor != null && descriptor.equals(_previewDescriptor)) {
			return;
		}
		if (_previewFuture != null) {
			// The handler is removed before cancelling, so the old request can no longer reach
			// this view.
			_previewFuture.getDoneSignal().remove(_previewDoneHandler);
			_previewFuture.cancel(false);
			_previewFuture = null;
		}
		_previewDescriptor = descriptor;
		if (descriptor != null) {
			FolioPreviewProvider.RequestFuture future = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
			future.getDoneSignal().add(_previewDoneHandler);
			_previewFuture = future;
			_previewProvider.submit(future);
		}
	}

	/**
	 * Runs on the thread that completes the request. The bitmap is retained at once, before its
	 * loader lets go of it, and shown on the UI thread if the request is still the current one.
	 */
	private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
		@Override
		public void onDispatch(final FolioPreviewProvider.RequestFuture future) {
			// Each request is handled once.
			future.getDoneSignal().remove(this);
			if (future.isCancelled()) {
				return;
			}
			final RefCountedBitmap preview;
			try {
				preview = future.get();
			} catch (Exception e) {
				DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Preview request for [%s] failed.", future.getDescriptor());
				return;
			}
			if (preview == null) {
				return;
			}
			// Retained here and released in the posted runnable, after showPreview has taken its
			// own reference.
			preview.retain();
			_uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// A result for a request that is no longer current is not shown.
					if (future == _previewFuture) {
						_previewFuture = null;
						showPreview(preview);
					}
					preview.release();
				}
			});
		}
	};

	/**
	 * Shows the bitmap (or none), holding a reference while it is shown. The old one is released
	 * only once the image view no longer draws it.
	 */
	private void showPreview(RefCountedBitmap preview) {
		RefCountedBitmap old = _shownPreview;
		Bitmap bitmap = preview == null ? null : preview.getBitmap();
		// A preview without a bitmap counts as none and is not retained.
		if (bitmap == null) {
			preview = null;
		} else {
			preview.retain();
		}
		_shownPreview = preview;
		_coverImage.setImageBitmap(bitmap);
		// Released only after the image view has been given the new bitmap.
		if (old != null) {
			old.release();
		}
	}

	// ######################  LAYOUT

	/**
	 * The width is the cover width; the height is the cover at the folio's aspect ratio (as its
	 * preview is requested), then the progress bar, the two text lines and the buttons.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// An empty slot takes no room for a cover, so it never makes its row taller.
		int imageHeight = 0;
		if (_folio != null && width > 0) {
			imageHeight = new PreviewDescriptor(_folio, Orientation.PORTRAIT, width).dimensions.height;
		}

		int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		_coverImage.measure(exactWidth, MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
		_progressBar.measure(exactWidth, unspecified);
		_titleText.measure(exactWidth, unspecified);
		_stateText.measure(exactWidth, unspecified);
		// Each button gets at most half the width, so the two fit side by side on one row.
		int halfWidth = MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.AT_MOST);
		_actionButton.measure(halfWidth, unspecified);
		_archiveButton.measure(halfWidth, unspecified);

		int height = imageHeight + _progressBar.getMeasuredHeight() + _titleText.getMeasuredHeight()
				+ _stateText.getMeasuredHeight()
				+ Math.max(_actionButton.getMeasuredHeight(), _archiveButton.getMeasuredHeight());
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int y = 0;
		_coverImage.layout(0, y, width, y + _coverImage.getMeasuredHeight());
		y += _coverImage.getMeasuredHeight();
		_progressBar.layout(0, y, width, y + _progressBar.getMeasuredHeight());
		y += _progressBar.getMeasuredHeight();
		_titleText.layout(0, y, width, y + _titleText.getMeasuredHeight());
		y += _titleText.getMeasuredHeight();
		_stateText.layout(0, y, width, y + _stateText.getMeasuredHeight());
		y += _stateText.getMeasuredHeight();
		// The action button sits on the left, the archive button on the right.
		_actionButton.layout(0, y, _actionButton.getMeasuredWidth(), y + _actionButton.getMeasuredHeight());
		_archiveButton.layout(width - _archiveButton.getMeasuredWidth(), y, width, y + _archiveButton.getMeasuredHeight());
		if (_selector != null) {
			// The selector covers exactly the cover image.
			_selector.setBounds(_coverImage.getLeft(), _coverImage.getTop(), _coverImage.getRight(), _coverImage.getBottom());
		}
	}

	// ######################  SELECTOR

	/**
	 * The selector is drawn over the cover, in the view's pressed or selected state.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (_selector != null) {
			_selector.draw(canvas);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (_selector != null && _selector.isStateful()) {
			_selector.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Without this, the selector's invalidations would not redraw this view.
		return who == _selector || super.verifyDrawable(who);
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (_selector != null) {
			_selector.jumpToCurrentState();
		}
	}
}
