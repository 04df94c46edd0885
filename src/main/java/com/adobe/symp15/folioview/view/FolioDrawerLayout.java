package com.adobe.symp15.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * The root of the reader: the folio view with the table of contents as a left drawer. Besides the
 * usual drawer events it tells a {@link DpsDrawerListener} when a drawer starts to open, whether
 * it is opened by code or dragged out.
 */
public class FolioDrawerLayout extends DrawerLayout {

    /**
     * A drawer listener that is also told when a drawer starts to open.
     */
    public static abstract class DpsDrawerListener extends DrawerLayout.SimpleDrawerListener {
        /**
         * Called once per opening, before the drawer shows.
         *
         * @param gravity the gravity of the opening drawer
         */
        public void onDrawerOpening(int gravity) {
        }
    }

    private DrawerListener _drawerListener = null;
    /**
     * Set once the opening of a drawer has been announced; cleared when it is closed again.
     */
    private boolean _openingAnnounced = false;

    private final DrawerListener _forwardingListener = new DrawerListener() {
        @Override
        public void onDrawerSlide(final View drawerView, final float slideOffset) {
            // Every slide above 0 comes here, but the flag lets the listener hear only the first
            // one of each opening.
            if (slideOffset > 0) {
                announceOpening(drawerView);
            } else {
                // Back at closed, also after a drag that never opened it.
                _openingAnnounced = false;
            }
            if (_drawerListener != null) {
                _drawerListener.onDrawerSlide(drawerView, slideOffset);
            }
        }

        @Override
        public void onDrawerOpened(final View drawerView) {
            if (_drawerListener != null) {
                _drawerListener.onDrawerOpened(drawerView);
            }
        }

        @Override
        public void onDrawerClosed(final View drawerView) {
            // Cleared so the next opening is announced again.
            _openingAnnounced = false;
            if (_drawerListener != null) {
                _drawerListener.onDrawerClosed(drawerView);
            }
        }

        @Override
        public void onDrawerStateChanged(final int newState) {
            if (_drawerListener != null) {
                _drawerListener.onDrawerStateChanged(newState);
            }
        }
    };

    public FolioDrawerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Uses super because the override below only stores the caller's listener. DrawerLayout
        // itself must call the forwarding listener.
        super.setDrawerListener(_forwardingListener);
    }

    @Override
    public void setDrawerListener(final DrawerListener listener) {
        // The caller's listener is not installed. It gets every event through the forwarding
        // listener.
        _drawerListener = listener;
    }

    @Override
    public void openDrawer(final View drawerView) {
        // openDrawer(int) comes here too.
        if (!isDrawerVisible(drawerView)) {
            announceOpening(drawerView);
        }
        super.openDrawer(drawerView);
    }

    private void announceOpening(final View drawerView) {
        if (!_openingAnnounced) {
            _openingAnnounced = true;
            if (_drawerListener instanceof DpsDrawerListener) {
                ((DpsDrawerListener) _drawerListener).onDrawerOpening(((LayoutParams) drawerView.getLayoutParams()).gravity);
            }
        }
    }
}
