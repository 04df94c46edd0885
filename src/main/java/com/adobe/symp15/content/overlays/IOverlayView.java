package com.adobe.symp15.content.overlays;

import com.adobe.symp15.content.IContent;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.model.Article;

/*
	Interface for overlays shown as content, giving access to the overlay's data and the
	article that contains it.
 */

public interface IOverlayView extends IContent
{
	/**
	 * Returns the overlay model this view shows. `getArticle` returns the article that contains
	 * it.
	 */
	public Overlay getData();
	public Article getArticle();
}
