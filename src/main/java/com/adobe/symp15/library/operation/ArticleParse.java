package com.adobe.symp15.library.operation;

import com.adobe.symp15.foliomodel.parser.FolioXmlReader;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.vo.ArticleDescriptor;

import javax.inject.Inject;

/**
 * Reads the manifest of an installed article from its folder and fills the article with it:
 * tiles, layout, pages, orientations and metadata. Listeners learn of it through the
 * "isArticleManifestLoaded" change.
 */
public class ArticleParse extends Operation<Void>
{
	@Inject
	FolioXmlReader _folioXmlReader;

	private final Article _article;
	private final boolean _forceReparse;

	public ArticleParse(Article article, boolean forceReparse)
	{
		super(true);
		_article = article;
		_forceReparse = forceReparse;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// The article hands over the key that lets this fill it.
		setOwner(_article);
	}

	@Override
	protected void doWork() throws Throwable
	{
		// An already loaded article is read again only when forced.
		if (!_forceReparse && _article.isArticleManifestLoaded())
		{
			return;
		}
		ArticleDescriptor descriptor = _folioXmlReader.readArticle(_article.getRoot(), null);
		// The contents go in before the flag is set, so listeners reacting to
		// "isArticleManifestLoaded" find the article filled.
		_article.updateWith(_key, descriptor);
		_article.setArticleManifestLoaded(_key, true);
	}
}
