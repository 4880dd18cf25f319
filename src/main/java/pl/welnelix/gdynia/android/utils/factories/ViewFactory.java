package pl.welnelix.gdynia.android.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.folioview.toc.TocListView;
import pl.welnelix.gdynia.android.folioview.view.ArticleView;
import pl.welnelix.gdynia.android.folioview.view.FolioDrawerLayout;
import pl.welnelix.gdynia.android.folioview.view.ScrollView2D;

/**
 * Factory class for View and its subclasses.
 */
@Singleton
public class ViewFactory
{
  @Inject
  public ViewFactory()
  {
  }

  /**
   * Create initialised ScrollView2D object
   *
   * @param context of application
   * @return instance of ScrollView2D
   */
  public ScrollView2D createScrollView(Context context)
  {
    LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent, so root layout params are not applied until the caller adds the
    // view.
    return (ScrollView2D) inflator.inflate(R.layout.scroll_view_2d, null);
  }

  /**
   * Create initialised ArticleView object
   *
   * @param context of application
   * @return instance of ArticleView
   */
  public ArticleView createArticleView(Context context)
  {
    return new ArticleView(context);
  }

  /**
   * Create instance of FolioDrawerLayout
   *
   * @param context of application
   * @return instance of FolioDrawerLayout
   */
  public FolioDrawerLayout createFolioView(Context context)
  {
    LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    FolioDrawerLayout drawerLayout = (FolioDrawerLayout) inflator.inflate(R.layout.folio_drawer, null);
    // The layout must contain a TocListView under this id or the cast fails.
    TocListView tocList = (TocListView) drawerLayout.findViewById(R.id.toc_list);
    // Lets the list reach its enclosing drawer, e.g. to close it.
    tocList.setDrawerLayout(drawerLayout);

    return drawerLayout;
  }
}
