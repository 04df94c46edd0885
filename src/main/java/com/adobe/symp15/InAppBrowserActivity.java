/*
 * Hosts a single InAppBrowserFragment in its container and keeps a reference to it across
 * recreation. On first start it adds a new fragment. After recreation it restores the reference
 * that onSaveInstanceState saved under the browser_fragment key, and adds a fresh fragment only
 * when that lookup returns null.
 */
package com.adobe.symp15;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.adobe.symp15.utils.DpsFragmentActivity;
import com.adobe.symp15.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity
{
    private Fragment _fragment = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.inappbrowser_activity);
        
        if (savedInstanceState == null) {
            addFragment();
        } else {
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
            if(_fragment == null) {
                addFragment();
            }
        }

    }
    
    private void addFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        _fragment = new InAppBrowserFragment();
        // Retaining the fragment keeps the same browser instance when the activity is recreated,
        // and the saved reference then points to it.
        _fragment.setRetainInstance(true);
        ft.add(R.id.inappbrowser_container, _fragment, "browser_fragment");
        // commit is asynchronous, so the fragment is attached after onCreate returns, not on this
        // line.
        ft.commit();
    }
    
    @Override      
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
       
        if(_fragment != null)
        {
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }
}
