/*
 * Answers three questions about a folio descriptor: the orientations all its articles share,
 * whether the matching folio in the injected LibraryModel is viewable, and whether the descriptor
 * has a subpath.
 */
package pl.welnelix.gdynia.android.utils;

import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;

@Singleton
public class FolioDescriptorUtils {

  @Inject
  LibraryModel _libraryModel;

  @Inject
  public FolioDescriptorUtils() {
    // field injection
  }

  /**
   * Starts from the first article's orientations and folds in each article with non-null
   * orientations through lowestCommonSupportedOrientation. It stops as soon as the result is NONE.
   * The result is null when there are no articles or when no article has orientations.
   */
  public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor) {
    SupportedOrientations supportedOrientations = null;

    if (!folioDescriptor.articleDescriptors.isEmpty()) {
      supportedOrientations = folioDescriptor.articleDescriptors.get(0).orientations;
      for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors) {
        if (articleDescriptor.orientations != null) {
          supportedOrientations = SupportedOrientations.lowestCommonSupportedOrientation(supportedOrientations, articleDescriptor.orientations);

          // early return not to waste collection iteration
          if (supportedOrientations == SupportedOrientations.NONE) {
            return supportedOrientations;
          }
        }
      }
    }
    return supportedOrientations;
  }

  public boolean isViewable(FolioDescriptor folioDescriptor) {
    // A descriptor whose id is missing from the library's folio map counts as not viewable.
    Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
    return folio == null ? false : folio.isViewable();
  }

  public boolean isStage(FolioDescriptor folioDescriptor) {
    // Any non-empty subpath marks a stage; null and empty both mean not a stage.
    return !Strings.isNullOrEmpty(folioDescriptor.subpath);
  }
}
