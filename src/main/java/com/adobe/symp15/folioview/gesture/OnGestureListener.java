package com.adobe.symp15.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Interface für Objekte, die am FolioView Gesture Management interessiert sind. Neben den üblichen
 * Gesten-Callbacks enthält es Methoden für manuelles Scrollen sowie zum Abbrechen eines Scrollvorgangs.
 */
public interface OnGestureListener {
    /**
     * Integer 2D vector for scroll deltas; it adds nothing to Point beyond the two constructors.
     */
    class Vector2D extends Point {
        public Vector2D(int x, int y) {
            super(x, y);
        }

        /**
         * Copies the coordinates, so later changes to the argument do not affect this instance.
         */
        public Vector2D(Vector2D point) {
            super(point.x, point.y);
        }
    }

    /**
     * Teil des Interfaces für manuelles Scrollen (canScroll(), allowScroll(), doScroll(), onCancel()).
     * Transportiert das Bewegungsdelta und den bereits verbrauchten Anteil der Bewegung.
     */
    class ScrollDescriptor {

        /**
         * Both vectors start at (0, 0) and are mutable, so callers can accumulate into them in
         * place.
         */
        public Vector2D delta = new Vector2D(0, 0);  //Bewegungsdelta
        public Vector2D consumed = new Vector2D(0, 0); //bereits verbrauchter Anteil der Bewegung
    }

    /**
     * <p>Teil des Interfaces für manuelles Scrollen (canScroll(), allowScroll(), doScroll(), onCancel()).</p>
     * Kündigt ein Scrollereignis an.
     *
     * @param delta das angefragte Bewegungsdelta
     * @return Deskriptor der Bewegung oder null
     */
    ScrollDescriptor canScroll(Vector2D delta);

    /**
     * <p>Teil des Interfaces für manuelles Scrollen (canScroll(), allowScroll(), doScroll(), onCancel()).</p>
     * Gibt den Anteil des Deltas zurück, der gescrollt werden darf.
     *
     * @param delta das angefragte Bewegungsdelta
     */
    Vector2D allowScroll(Vector2D delta);

    /**
     * <p>Teil des Interfaces für manuelles Scrollen (canScroll(), allowScroll(), doScroll(), onCancel()).</p>
     * Führt die Bewegung aus, die zuvor mit canScroll angemeldet und mit allowScroll erlaubt wurde.
     *
     * @param delta das zurückzulegende Delta
     * @param fullDelta das gesamte Delta der Bewegung
     * @param descriptor der Deskriptor der Bewegung
     */
    Vector2D doScroll(Vector2D delta, Vector2D fullDelta, ScrollDescriptor descriptor);

    /**
     * <p>Teil des Interfaces für manuelles Scrollen (canScroll(), allowScroll(), doScroll(), onCancel()).</p>
     * Informiert über den Abbruch des Dragvorgangs.
     */
    void onCancel();

    /**
     * Same meaning as GestureDetector.OnGestureListener.onDown; this interface does not extend
     * that one, so the detector cannot use it directly.
     */
    boolean onDown(MotionEvent motionEvent);

    boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1);

    void onLongPress(MotionEvent motionEvent);

    void onShowPress(MotionEvent motionEvent);

    boolean onSingleTapUp(MotionEvent motionEvent);

    /**
     * Reported when the pointer is lifted, which GestureDetector.OnGestureListener has no callback
     * for.
     */
    boolean onUp(MotionEvent motionEvent);

    /**
     * Standardimplementierung, deren Methoden nichts tun.
     */
    class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        public void onShowPress(MotionEvent motionEvent) {
        }

        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        public boolean onUp(MotionEvent motionEvent) {
            return false;
        }

        public void onLongPress(MotionEvent motionEvent) {
        }

        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }

        /**
         * Returning null announces no scroll descriptor, so this listener takes no part in manual
         * scrolling by default.
         */
        public OnGestureListener.ScrollDescriptor canScroll(Vector2D delta) {
            return null;
        }

        /**
         * Allows the full requested delta and returns the same instance, not a copy.
         */
        public Vector2D allowScroll(Vector2D delta) {
            return delta;
        }

        /**
         * Returns null, meaning no movement was carried out.
         */
        public Vector2D doScroll(Vector2D delta, Vector2D fullDelta, ScrollDescriptor descriptor) {
            return null;
        }

        public void onCancel() {
        }
    }
}
