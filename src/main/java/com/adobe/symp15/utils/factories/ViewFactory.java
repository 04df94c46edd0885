/*
 * Builds the reader's main views. The 2D scroll view and the folio drawer layout are inflated, and
 * article views are constructed directly. createFolioView also links the drawer's
 * table-of-contents list back to its layout before returning it.
 */
package com.adobe.symp15.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.adobe.symp15.R;
import com.adobe.symp15.folioview.toc.TocListView;
import com.adobe.symp15.folioview.view.ArticleView;
import com.adobe.symp15.folioview.view.FolioDrawerLayout;
import com.adobe.symp15.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory
{
	@Inject
	public ViewFactory()
	{
		
	}
	
	public ScrollView2D createScrollView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root attaches the view to no parent, so the caller must add it to
		// a hierarchy.
		ScrollView2D result = (ScrollView2D) inflater.inflate(2130903060, null);
		return result;
	}
	
	public ArticleView createArticleView(Context context)
	{
		return new ArticleView(context);
	}
	
	public FolioDrawerLayout createFolioView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FolioDrawerLayout result = (FolioDrawerLayout) inflater.inflate(2130903040, null);
		TocListView toc = (TocListView) result.findViewById(R.id.reader_activity_left_drawer);
		// findViewById searches only the newly inflated layout. If that id is not there, it
		// returns null and this call throws.
		toc.setDrawerLayout(result);
		return result;
	}

}
