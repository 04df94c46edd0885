package com.adobe.symp15;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.symp15.analytics.TrackerServiceUtils;
import com.adobe.symp15.auth.ISignInHandler;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.library.CoverAdapter;
import com.adobe.symp15.library.CoverGridView;
import com.adobe.symp15.library.LibraryInfoView;
import com.adobe.symp15.library.PreviewCachingStrategy;
import com.adobe.symp15.library.PreviewCachingStrategyFactory;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.model.LibraryViewModel;
import com.adobe.symp15.library.operation.SignIn;
import com.adobe.symp15.library.preview.FolioPreviewProvider;
import com.adobe.symp15.utils.ExternalIntentHandler;
import com.adobe.symp15.utils.PreferencesService;
import com.adobe.symp15.utils.UriUtils;

import javax.inject.Inject;

/**
 * The library drawn natively: a grid of folio covers under the sign-in and learn-more links. The
 * library is refreshed from the server each time the fragment resumes.
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler {

    /** The href of the sign-in link in R.string.signin_html. */
    private static final String SIGN_IN_LINK = "signin";

    @Inject
    LibraryModel _libraryModel;
    @Inject
    LibraryViewModel _libraryViewModel;
    @Inject
    FolioPreviewProvider _folioPreviewProvider;
    @Inject
    PreviewCachingStrategyFactory _previewCachingStrategyFactory;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    SettingsService _settingsService;
    @Inject
    TrackerServiceUtils _trackerServiceUtils;

    /**
     * Held here because the grid and the adapter only hold the strategy as listener and observer.
     */
    private PreviewCachingStrategy _previewCachingStrategy;

    /**
     * As HtmlLibraryFragment: the application graph must exist, and the retained instance keeps its
     * injected fields across configuration changes.
     */
    public NativeLibraryFragment() {
        // Injected here rather than in onAttach, so the fields are set before onCreateView reads
        // them. With the instance retained, this runs once, not on every rotation.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_native_library, container, false);

        CoverGridView grid = (CoverGridView) view.findViewById(R.id.coverGridView);
        CoverAdapter adapter = new CoverAdapter(getActivity(), _libraryViewModel, _folioPreviewProvider,
                _libraryViewModel.getDisplayableFolios());
        grid.setAdapter(adapter);

        // The strategy moves the preview caching windows with the rows on screen.
        _previewCachingStrategy = _previewCachingStrategyFactory.create(grid);
        grid.setOnScrollListener(_previewCachingStrategy);
        // Registered as both the scroll listener and the data set observer, so the caching windows
        // follow changes to the folio list as well as scrolling.
        adapter.registerDataSetObserver(_previewCachingStrategy);

        LibraryInfoView infoView = (LibraryInfoView) view.findViewById(R.id.libraryInfoView);
        infoView.setOnLinkClickListener(_linkClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the library; nothing starts if another library operation is running.
        _libraryModel.update();

        // The opt-in prompt, as HtmlLibraryFragment shows it: only when configured, and only while
        // the user has made no choice yet.
        Boolean shouldShowOptInPrompt = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing setting reads as null; the null check keeps the unboxing from throwing.
        if (shouldShowOptInPrompt != null && shouldShowOptInPrompt) {
            Boolean isUserOptedIn = _preferencesService.getBoolean(R.string.pref_usage_stats_setting_key);
            // Null means the user has never chosen. A stored true or false both suppress the
            // prompt.
            if (isUserOptedIn == null) {
                _trackerServiceUtils.showEnableUsageTrackerPrompt(this.getActivity());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its view. Caching stops here and the strategy is dropped,
        // so nothing keeps working on, or holding, the grid that is being torn down.
        _folioPreviewProvider.stopCachingAndClearMemoryCache();
        _previewCachingStrategy = null;
        super.onDestroyView();
    }

    @Override
    public SignIn signIn(String username, String password) {
        return _libraryModel.signIn(username, password);
    }

    /**
     * The sign-in link opens the sign-in dialog; web links open in the in-app browser, anything
     * else in the app that handles it.
     */
    private final LibraryInfoView.OnLinkClickListener _linkClickListener = new LibraryInfoView.OnLinkClickListener() {
        @Override
        public void onClick(String url) {
            // Null while detached. A sign-in click is then ignored, and other links go to the
            // external handler.
            Activity activity = getActivity();
            // Checked before parsing, since "signin" is a bare href and not a web address.
            if (SIGN_IN_LINK.equals(url)) {
                if (activity instanceof LibraryActivity) {
                    ((LibraryActivity) activity).showAuthentication();
                }
                return;
            }
            Uri uri = Uri.parse(url);
            if (activity != null && UriUtils.isHttpUri(uri)) {
                Intent intent = new Intent(activity, InAppBrowserActivity.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);
            } else {
                _externalIntentHandler.handleUri(uri);
            }
        }
    };
}
