/*
 * Singleton factory for model objects: folios, articles, other folio parts, sections and
 * subscriptions. Each method follows the same order: construct, inject through the application
 * ObjectGraph, then call postConstruct. Injection must come first, because post-construction code
 * can read injected fields; ContentImpl's postConstruct, for example, uses the injected signal
 * factory. Children receive their parent folio, and each folio receives this factory.
 */
package com.adobe.symp15.model;

import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.model.vo.SectionDescriptor;
import com.adobe.symp15.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory {
    @Inject ObjectGraph applicationGraph;

    @Inject
    public FolioFactory(){}

    public Folio createFolio(FolioDescriptor folioDescriptor) {
        Folio folio = new Folio(folioDescriptor, this);
        // Fills the folio's @Inject fields from the application graph before postConstruct runs.
        applicationGraph.inject(folio);
        folio.postConstruct();
        return folio;
    }

    public Article createArticle(ArticleDescriptor articleDescriptor, Folio parent) {
        // The parent is passed in at construction, so the article exists only in the context of an
        // existing folio.
        Article article = new Article(articleDescriptor, parent);
        applicationGraph.inject(article);
        article.postConstruct();
        return article;
    }

    public OtherFolioPart createOtherFolioPart(ArticleDescriptor articleDescriptor, Folio parent) {
        OtherFolioPart otherFolioPart = new OtherFolioPart(articleDescriptor, parent);
        applicationGraph.inject(otherFolioPart);
        otherFolioPart.postConstruct();
        return otherFolioPart;
    }

    public Section createSection(SectionDescriptor sectionDescriptor, Folio parent) {
        Section section = new Section(sectionDescriptor, parent);
        applicationGraph.inject(section);
        section.postConstruct();
        return section;
    }

    public Subscription createSubscription(Receipt receipt) {
        // A subscription is built from a purchase receipt and has no parent folio.
        Subscription subscription = new Subscription(receipt);
        applicationGraph.inject(subscription);
        subscription.postConstruct();
        return subscription;
    }
}
