/*
 * Represents one state of a multi-state overlay as a view group. The first in-view, near, far or
 * outside event builds its child overlay views, and lifecycle events, visibility, layer type and
 * memory estimates are then passed down to those children. A state with no children reports FULL
 * readiness at once. Otherwise the children are blocked, using the _children list as the blocker
 * key, and two ContentReadyHandlers are created for the PARTIAL and FULL levels. Their callbacks
 * set this view's ready state and lift or restore those blockers. Layout scales each child's
 * stored, unscaled bounds by the current scaling factor, and this view takes its own size from the
 * parent overlay's bounds.
 */
package com.adobe.symp15.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adobe.symp15.analytics.overlays.ITrackableOverlay;
import com.adobe.symp15.analytics.overlays.OverlayTracker;
import com.adobe.symp15.content.ContentReadyHandler;
import com.adobe.symp15.content.IContent;
import com.adobe.symp15.content.IPlayableContent;
import com.adobe.symp15.content.IScalableContent;
import com.adobe.symp15.content.LoadPriority;
import com.adobe.symp15.content.delegates.ContentLifecycleDelegate;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.content.overlays.binding.OverlayBindingActionService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.MultiStateOverlay;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/** Like ArticleView, but for a state of a MultiStateOverlay. */
public class StateView extends ViewGroup implements IContent, IScalableContent
{
	/**
	 * Supplied through the constructor rather than injected.
	 */
	OverlayFactory _overlayFactory;
	FolioViewUtils _folioViewUtils;
	ThreadUtils _threadUtils;
	
	/**
	 * Tells onStateTransitionBegin whether this state is gaining focus, losing it, or should only
	 * be unfocused.
	 */
	enum ActiveStateChange { BECOME_ACTIVE, BECOME_INACTIVE, NONE }; 

	/**
	 * The current scale and viewport are kept so that children added later through addView start
	 * at the current scale.
	 */
	private float	_anchorScalingFactor = 1f;
	private float	_scalingFactor = 1f;
	private Rect 	_childViewport = null;		
	
	private final Article _article;
	private final MultiStateOverlay.State _overlay;
	private final Orientation _orientation;
	private final OverlayTracker _parentTracker;

	/**
	 * Holds only the non-null results of the overlay factory. The list object itself also serves
	 * as the visibility-blocker key for readiness.
	 */
	private final List<IContent> _children;
	private final ContentLifecycleDelegate _lifecycleDelegate;
	
	/**
	 * Set before the children are built, so they are built at most once, even if building fails
	 * partway.
	 */
	private boolean _isLoaded = false;
	private ContentReadyHandler _partialReadyHandler;
	private ContentReadyHandler _fullReadyHandler;
	
	StateView(Context context, Article article, MultiStateOverlay.State overlay,
			final IOverlayDataStore store, Orientation orientation, OverlayFactory overlayFactory, FolioViewUtils folioViewUtils, ThreadUtils threadUtils, OverlayTracker parentTracker, SignalFactory signalFactory)
	{
		super(context);

		_partialReadyHandler = null;
		_fullReadyHandler = null;
		
		_article = article;
		_overlay = overlay;
		_orientation = orientation;
		_overlayFactory = overlayFactory;
		_folioViewUtils = folioViewUtils;
		_threadUtils = threadUtils;
		_parentTracker = parentTracker;
		_children = new ArrayList<IContent>();
		
		// The store is captured here so that the children can be created lazily from these
		// callbacks.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
			@Override
			public void onInView()
			{
				super.onInView();
				DpsLog.v(DpsLogCategory.MSO,
						"StateView onInView() article:%s, state:%s",
						_article.getId(), _overlay.id);

				// Only the in-view, near, far and outside events build the children. The exit-far,
				// focus and unfocus events reach only children that already exist.
				initializeChildOverlays(store);
				for (IContent content : _children)
				{
					content.getLifecycleDelegate().onInView();
				}
			}
	
			@Override
			public void onNear(int scrollDirection, WindowLocation scrollTarget)
			{
				super.onNear(scrollDirection, scrollTarget);
				DpsLog.v(DpsLogCategory.MSO,
						"StateView onNear(%d) article:%s, state:%s",
						scrollDirection, _article.getId(), _overlay.id);

				initializeChildOverlays(store);
				for (IContent content : _children)
				{
					content.getLifecycleDelegate().onNear(scrollDirection,
							scrollTarget);
				}
			}
	
			@Override
			public void onFar(int scrollDirection, WindowLocation scrollTarget)
			{
				super.onFar(scrollDirection, scrollTarget);
				DpsLog.v(DpsLogCategory.MSO,
						"StateView onFar(%d) article:%s, state:%s",
						scrollDirection,
						_article.getId(), _overlay.id);

				initializeChildOverlays(store);
				for (IContent content : _children)
				{
					content.getLifecycleDelegate().onFar(scrollDirection,
							scrollTarget);
				}
			}
	
			@Override
			public void onOutside()
			{
				super.onOutside();
				DpsLog.v(DpsLogCategory.MSO,
						"StateView onOutside() article:%s, state:%s",
						_article.getId(), _overlay.id);

				initializeChildOverlays(store);
				for (IContent content : _children)
				{
					content.getLifecycleDelegate().onOutside();
				}
			}
	
			@Override
			public void onExitFar()
			{
				super.onExitFar();
				DpsLog.v(DpsLogCategory.MSO,
						"StateView onExitFar() article:%s, state:%s",
						_article.getId(), _overlay.id);

				for (IContent content : _children)
				{
					content.getLifecycleDelegate().onExitFar();
				}
			}
	
			@Override
			public void onFocus()
			{
				super.onFocus();
				DpsLog.v(DpsLogCategory.MSO,
						"StateView onFocus() article:%s, state:%s",
						_article.getId(), _overlay.id);

				for (IContent content : _children)
				{
					content.getLifecycleDelegate().onFocus();
				}
			}
	
			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				DpsLog.v(DpsLogCategory.MSO,
						"StateView onUnfocus() article:%s, state:%s",
						_article.getId(), _overlay.id);
				
				for (IContent content : _children)
				{
					content.getLifecycleDelegate().onUnfocus();
				}
			}
	
			@Override
			protected void setContentVisibility(Object oldRoot, int newVisibility)
			{
				// Only VISIBLE and INVISIBLE are handled; GONE or any other value throws. Children
				// are blocked under StateView.this, a key separate from the _children readiness
				// key.
				switch (newVisibility)
				{
				case View.VISIBLE:
					for (IContent content : _children)
					{
						content.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
					}
					break;
				case View.INVISIBLE:
					for (IContent content : _children)
					{
						content.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
					}
					break;
				default:
					throw new IllegalStateException("Unhandled visibility type: " + newVisibility);
				}
				
				// The children's blockers are updated before the base class changes this view's
				// own visibility.
				super.setContentVisibility(oldRoot, newVisibility);
			}
		};
	}

	public String getName()
	{
		return _overlay.id;
	}
	
	/**
	 * Synchronized on this view so that concurrent lifecycle callbacks cannot build the children
	 * twice.
	 */
	private synchronized void initializeChildOverlays(IOverlayDataStore store)
	{
		if (!_isLoaded)
		{
			_isLoaded = true;

			// Any orientation other than PORTRAIT selects the landscape children.
			final List<Overlay> overlays = _orientation == Orientation.PORTRAIT ? _overlay.portraitChildren
					: _overlay.landscapeChildren;
		
			if (overlays != null)
			{
				Rect currentBounds;
				RelativeLayout.LayoutParams layout;
				IOverlayView child;
				View childView;
	
				for (Overlay childOverlay : overlays)
				{
					child = _overlayFactory.contentForOverlay(getContext(), _article, childOverlay, store,
							_orientation);
					// An overlay for which the factory returns null is skipped and never becomes a
					// child.
					if (child == null)
					{
						continue;
					}
	
					_children.add(child);
	
					childView = child.getView();
	
					// The bounds are stored unscaled in the layout params. For example, left 10,
					// top 20, width 100 and height 50 become margins 10 and 20 and size 100 by 50,
					// which onMeasure and onLayout later scale.
					currentBounds = _folioViewUtils.getCurrentOverlayBounds(
							childOverlay, _orientation);
					layout = new RelativeLayout.LayoutParams(currentBounds.width(),
							currentBounds.height());
					layout.leftMargin = currentBounds.left;
					layout.topMargin = currentBounds.top;
					// ViewGroup routes this two-argument addView through the three-argument
					// override below, so each child gets the current scaling factor before it is
					// attached.
					addView(childView, layout);
	
					// Links the child's analytics tracker to the tracker of the owning overlay.
					if (childView instanceof ITrackableOverlay)
					{
						((ITrackableOverlay) childView).getTracker().setParent(_parentTracker);
					}
					
				}
			}
			
			if (_children.isEmpty())
			{
				//No kids, so just declare ourselves ready.
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			}
			else
			{
				//Block our kids so we don't show prematurely
				for (IContent content : _children)
				{
					// Blocks every child under the shared _children key until the FULL handler
					// reports, so that no child shows before its siblings are ready.
					content.getLifecycleDelegate().addVisibilityBlocker(_children);
				}
				
				// When the children report PARTIAL readiness, this view reports FULL, and it drops
				// back to NONE when they hide.
				_partialReadyHandler =  new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener()
						{
							@Override
							public void onShowContent(Object root) {
								_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
							}
							@Override
							public void onHideContent(Object root) {
								_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
							}
						},
						IContentLifecycle.ReadyState.PARTIAL, _threadUtils);
				
				// When the children report FULL readiness, the shared blocker is lifted from all
				// of them, and it is added back when they hide.
				_fullReadyHandler =  new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener()
						{
							@Override
							public void onShowContent(Object root) {
								for (IContent child : _children)
								{
									child.getLifecycleDelegate().removeVisibilityBlocker(_children);
								}
							}
							@Override
							public void onHideContent(Object root) {
								for (IContent child : _children)
								{
									child.getLifecycleDelegate().addVisibilityBlocker(_children);
								}
							}
						},
						IContentLifecycle.ReadyState.FULL, _threadUtils);
			}
		}
	}

	/**
	 * Builds a link between our child overlays and the overlays' binding data
	 *
	 * @param actionService The OverlayBindingActionService linking the overlay
	 *            elements to the binding system.
	 */
	void registerChildrenForBinding(OverlayBindingActionService actionService)
	{
		for (IContent content : _children)
		{
			// The cast relies on every child coming from contentForOverlay as an IOverlayView.
			IOverlayView child = (IOverlayView) content;
			
			actionService.registerOverlay(child.getArticle(), child.getData(), child.getView());
		}
	}

	/**
	 * Destroys the link between our child overlays and the overlays' binding
	 * data.
	 * 
	 * @param actionService The OverlayBindingActionService linking the overlay
	 *            elements to the binding system.
	 */
	void unregisterChildrenForBinding(OverlayBindingActionService actionService)
	{
		for (IContent content : _children)
		{
			IOverlayView child = (IOverlayView) content;
			
			actionService.unregisterOverlay(child.getArticle(), child.getData());
		}
	}
	
	/**
	 * BECOME_INACTIVE pauses playable children but does not unfocus them. NONE unfocuses without
	 * pausing.
	 */
	void onStateTransitionBegin(ActiveStateChange activeStateChange)
	{
		switch (activeStateChange)
		{
		case BECOME_ACTIVE:
			_lifecycleDelegate.onFocus();
			break;
		case BECOME_INACTIVE:
			for (IContent content : _children)
			{
				if (content instanceof IPlayableContent)
				{
					((IPlayableContent) content).getPlayDelegate().pause();
				}
			}
			break;
		case NONE:
			_lifecycleDelegate.onUnfocus();
			break;
		}
	}
	
	//---------------- IContent Implementation ------------------

	@Override
	public ContentLifecycleDelegate getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}
	
	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int type)
	{
		boolean isChanged = false;
		
		for (IContent child : _children)
		{
			// The non-short-circuit |= still calls every child. The result is true if any child
			// changed and false when there are no children.
			isChanged |= ((IOverlayView) child).setLayerType(type);
		}
		
		return isChanged;
	}
	
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState context)
	{
		int memory = 0;
		
		for (IContent child : _children)
		{
			// An empty state estimates 0.
			memory += child.getMemoryEstimate(context);
		}
		
		return memory;
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewPort, boolean force)
	{
		// Unless force is set, an unchanged scaling factor skips the update entirely, including
		// any new anchor factor or viewport.
		if (force || (scalingFactor != _scalingFactor))
		{
			this._anchorScalingFactor = anchorScalingFactor;
			this._childViewport = viewPort;
			_scalingFactor = scalingFactor;

			// This walks the attached views rather than _children, and skips any view that is not
			// IScalableContent.
			int count = getChildCount();
			for (int i = 0; i < count; i++)
			{
				View child = getChildAt(i);
				if (child instanceof IScalableContent)
				{
					IScalableContent scalableChild = (IScalableContent) child;
					scalableChild.setScalingFactor(anchorScalingFactor, scalingFactor, viewPort, force);
				}
			}

			requestLayout(); // Force layout call, to now position the children
		}
	}
	
	@Override
	public void setViewportWhenScaled(Rect viewportWhenScaled, boolean force) {
		this._childViewport = viewportWhenScaled;
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child instanceof IScalableContent)
			{
				IScalableContent scalableChild = (IScalableContent) child;
				scalableChild.setViewportWhenScaled(_childViewport, force);
			}
		}

		requestLayout(); // Force layout call, to now position the children
	}
	
	@Override
	public void addView(View view, int index, ViewGroup.LayoutParams layoutParams)
	{
		// Scaling is forced so that a new child matches this view's current scale even when its
		// own factor already matches.
		if (view instanceof IScalableContent)
		{
			IScalableContent scalableView = (IScalableContent) view;
			scalableView.setScalingFactor(_anchorScalingFactor, _scalingFactor,_childViewport, true);
		}

		super.addView(view, index, layoutParams);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		
		for (IContent content : _children)
		{
			View child = content.getView();
			ViewGroup.LayoutParams layout = child.getLayoutParams();
			
			// Each child is measured at exactly its stored size times the scale. For example,
			// width 100 at factor 1.5 measures 150.
			int width = Math.round(layout.width * _scalingFactor);
			int height = Math.round(layout.height * _scalingFactor);
			
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			
			child.measure(widthSpec, heightSpec);
		}
		
		// This view's size comes from the parent overlay's bounds and ignores the incoming measure
		// specs.
		Rect currentBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);

		setMeasuredDimension(Math.round(currentBounds.width() * _scalingFactor), Math.round(currentBounds.height() * _scalingFactor));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left, right, top, bottom;

		for (IContent content : _children)
		{
			View child = content.getView();

			// Skip children that are GONE
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			
			ViewGroup.LayoutParams layoutParam = child.getLayoutParams();

			// Only children with RelativeLayout params are positioned. Every child built in
			// initializeChildOverlays has them.
			if (layoutParam instanceof RelativeLayout.LayoutParams)
			{
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) layoutParam;

				left = Math.round(layout.leftMargin * _scalingFactor);
				top = Math.round(layout.topMargin * _scalingFactor);
				// Right and bottom round the scaled far edge rather than adding a rounded width,
				// so neighbouring children whose unscaled edges meet still meet. For example,
				// margin 10 and width 100 at factor 1.5 give left 15 and right 165.
				right = Math.round((layout.leftMargin + layout.width) * _scalingFactor);
				bottom = Math.round((layout.topMargin + layout.height) * _scalingFactor);

				child.layout(left, top, right, bottom);
			}
		}
	}

	/** Set the state view to a known initial state (fully opaque). */
	void resetToInitialState() {
		// Restores full opacity, for example after a cross-fade has animated this view's alpha
		// down to 0.
		this.setAlpha(1);
	}
}
