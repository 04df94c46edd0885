package com.adobe.symp15.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.AssetUtils;
import com.adobe.symp15.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Custom grid view to show folio covers and/or buttons
 *
 * Main purpose is to make it work in a responsive grid layout on both phones and tablets
 * in reader, as the coverView got enough content it will enlarge the view
 *
 * This is no longer a grid view but we are sticking to the name
 */
public class CoverGridView extends ListView {

	private CoverAdapter _adapter;
	private int _verticalSpacing = 0;
	private int _horizontalSpacing = 0;
	private EntitlementBannerView _entitlementBanner;
	private Boolean _bannerAutoHide;
	private boolean _bannerAvailable = false;
	@Inject LibraryModel _libraryModel;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject AssetUtils _assetUtils;
	private float _dpiMultiplier;

	public CoverGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		_context = context;
		_attrs = attrs;
		// This runs after the injection above because it reads _settingsService and _assetUtils,
		// and _libraryModel through the banner checks. _context and _attrs must also be set first.
		processAttributes();
		// xdpi / 160: a 320 dpi screen gives 2, so a 1080 px wide view counts as 540 dp in
		// onMeasure.
		_dpiMultiplier = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
		// _changeHandler is a field initializer, so it is already set when the constructor body
		// runs.
		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		_context = context;
		_attrs = attrs;
		processAttributes();
		_dpiMultiplier = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	private Context _context;
	private AttributeSet _attrs;

	private void processAttributes() {
		_bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
		_bannerAvailable = _assetUtils.evaluateBannerAvailability();

		TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
		// These are indices 0 and 1 of the CoverGridView styleable, and both default to 0 px.
		_horizontalSpacing = a.getDimensionPixelOffset(0, 0);
		_verticalSpacing = a.getDimensionPixelOffset(1, 0);
		// Headers are added here, in the constructor, so they exist before any adapter is set.
		// ListView on older platform versions rejects addHeaderView after setAdapter.
		addHeaders();
		a.recycle();
	}

	/**
	 * After the adapter is set to this CoverView, its spacing is initialized
	 *
	 * @param adapter The adapter to set
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
	     // An adapter that isn't a CoverAdapter never reaches super, so the previous adapter stays
	     // in place.
	     if (adapter instanceof CoverAdapter) {
	    	 ((CoverAdapter)adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
	    	 super.setAdapter(adapter);
	    	 _adapter = (CoverAdapter)adapter;
	     }
	}

	/**
	 * This is the key part of this class since this is where it will be decided
	 * how many folio covers can fit per row, based on the width in dp and the orientation
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 540 dp gives 3 columns in portrait and 4 in landscape. Each bound is exclusive: exactly
		// 512 dp in portrait falls to 3, not 2.
		float deviceIndependentPixels = getMeasuredWidth()/_dpiMultiplier;

		if(_adapter != null) {

			if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {
				if (deviceIndependentPixels < 300){
					_adapter.setNumColumns(1);
				}
				else if (deviceIndependentPixels < 512){
					_adapter.setNumColumns(2);
				}
				else if (deviceIndependentPixels < 1024){
					_adapter.setNumColumns(3);
				}
				else {
					_adapter.setNumColumns(4);
				}
			} else {
				if (deviceIndependentPixels < 400){
					_adapter.setNumColumns(2);
				}
				else if (deviceIndependentPixels < 500){
					_adapter.setNumColumns(3);
				}
				else if (deviceIndependentPixels < 700){
					_adapter.setNumColumns(4);
				}
				else if (deviceIndependentPixels < 1024){
					_adapter.setNumColumns(5);
				}
				else {
					_adapter.setNumColumns(6);
				}
			}
		}
	}

	/** Adds the headers to the cover grid view. */
	private void addHeaders() {
		addEntitlementBanner();
		// When the first row is invisible, the top padding doesn't work. Instead, this view
		// will hide the first row
		View headerView = new View(getContext());
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, _verticalSpacing));
		addHeaderView(headerView);
	}

	private void addEntitlementBanner(){
		if (entitlementBannerConfigured()) {
			View header = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.fragment_entitlement_banner, null);
			_entitlementBanner = (EntitlementBannerView)header.findViewById(R.id.entitlementBanner);
			// The banner is added hidden and shown only if canShowEntitlementBanner allows. The
			// header stays in the list so the sign-in handler can toggle it later.
			_entitlementBanner.setVisibility(GONE);
			addHeaderView(header);
			if (canShowEntitlementBanner()) {
				_entitlementBanner.setVisibility(VISIBLE);
			}
		}
	}

	private boolean canShowEntitlementBanner() {
		// Shown when signed out, or when the auto-hide setting is unset or false. A signed-in user
		// with auto-hide true does not see it.
		return entitlementBannerConfigured()
				&& (!_libraryModel.isSignedIn()
				|| _bannerAutoHide == null || !_bannerAutoHide);
	}

	private boolean entitlementBannerConfigured(){
		return _bannerAvailable && !_settingsService.isAdobeContentViewer();
	}

	private boolean isShowingEntitlementBanner(){
		// _entitlementBanner is only created when the banner is configured, so that check must
		// come first.
		return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != GONE;
	}

	/** Handles changes from the library model. */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
			new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
				@Override
				public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
					for (PropertyChange<LibraryModel> change : changes) {
						// Only "isSignedIn" changes matter, and only when the wanted and actual
						// visibility differ. post() applies the toggle on the UI thread.
						if (change.getPropertyName().equals("isSignedIn")
								&& canShowEntitlementBanner() != isShowingEntitlementBanner()) {
							post(new Runnable() {
								@Override
								public void run() {
									if(isShowingEntitlementBanner()) {
										_entitlementBanner.setVisibility(GONE);
									} else {
										_entitlementBanner.setVisibility(VISIBLE);
									}
								}
							});
						}
					}
				}
			};

}
