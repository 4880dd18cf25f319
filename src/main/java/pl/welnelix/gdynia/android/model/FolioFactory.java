/*
 * Singleton factory for model objects. Each create method builds the object with its constructor,
 * has the application graph fill its @Inject fields, then calls postConstruct. That order matters,
 * because for content types postConstruct builds the change signal from the injected factory.
 */
package pl.welnelix.gdynia.android.model;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.model.vo.SectionDescriptor;
import pl.welnelix.gdynia.android.purchasing.Receipt;

/**
 * Use this to construct instances of folios and articles instead of regular constructors
 */
@Singleton
public class FolioFactory {

    /**
     * Set only by injection, and every create method uses it, so a FolioFactory made with new and
     * never injected fails on its first create call.
     */
    @Inject ObjectGraph applicationGraph;

    @Inject
    public FolioFactory() {}


    public Folio createFolio(FolioDescriptor pFolioDes) {
        // The folio receives this factory as well as its descriptor.
        Folio folio = new Folio(pFolioDes,this);
        applicationGraph.inject(folio);
        folio.postConstruct();
        return folio;
    }

    public Article createArticle(ArticleDescriptor pArticleDes,Folio pFolio) {
        // The article is built with its parent folio, then injected and post-constructed like
        // every other product of this factory.
        Article article = new Article(pArticleDes, pFolio);
        applicationGraph.inject(article);
        article.postConstruct();
        return article;
    }

    public OtherFolioPart createOtherFolioPart(ArticleDescriptor pArticleDes, Folio pFolio) {
        OtherFolioPart otherPart = new OtherFolioPart(pArticleDes,pFolio);
        applicationGraph.inject(otherPart);
        otherPart.postConstruct();
        return otherPart;
    }

    public Section createSection(SectionDescriptor pSection, Folio owner) {
        Section section = new Section(pSection, owner);
        applicationGraph.inject(section);
        section.postConstruct();
        return section;
    }

    public Subscription createSubscription(Receipt pSubScription) {
        Subscription subscription = new Subscription(pSubScription);
        applicationGraph.inject(subscription);
        subscription.postConstruct();
        return subscription;
    }

}
