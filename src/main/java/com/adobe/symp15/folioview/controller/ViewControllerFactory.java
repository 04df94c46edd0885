/*
 * A single shared factory that creates the folio view controllers. The article, article content
 * and folio controllers are built only from the caller's arguments. The back stack manager and HUD
 * controller also receive the injected signal factory, view utils and settings service, so those
 * two methods need Dagger's member injection to have filled the fields first.
 */
package com.adobe.symp15.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory {
	@Inject SignalFactory _signalFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject SettingsService _settingsService;

	@Inject
	public ViewControllerFactory() {
	}

	public ArticleViewController createArticleController(Article article, int column, Context context, int layoutMode, boolean isPriority, float zoom,
			Dimension viewportBounds) {
		// Each call makes a new controller and nothing is cached, so two calls with the same
		// article yield separate instances.
		ArticleViewController articleController = new ArticleViewController(article, column, context, layoutMode, isPriority, zoom, viewportBounds);
		return articleController;
	}

	public ArticleContentViewController createArticleContentController(Article article, Context context, int layoutMode, boolean isPriority, float zoom,
			Dimension viewportBounds) {
		ArticleContentViewController articleController = new ArticleContentViewController(article, context, layoutMode, isPriority, zoom, viewportBounds);
		return articleController;
	}

	public FolioViewController createFolioController(Folio folio, Context context) {
		FolioViewController folioController = new FolioViewController(folio, context);
		return folioController;
	}

	public FolioBackStackManager createBackStackManager(Folio folio) {
		return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
	}

	public HudViewController createHudViewController(Activity activity, Folio folio) {
		// initWithFolio runs before the controller is returned, so callers always get a HUD
		// already bound to the folio.
		HudViewController hudViewController = new HudViewController(activity, _settingsService);
		hudViewController.initWithFolio(folio);
		return hudViewController;
	}
}
