/*
 * Answers the JavaScript folioDataService with data about the folio held by FolioViewModel. The
 * init data reports article counts, and call dispatches getTotalArticlesInSection,
 * getArticleMetaData and getArticlePosition. Each reply goes through sendUpdate as an update
 * object carrying the caller's callbackId, with status 1 on success, or status 0 with an error
 * code and message.
 */
package pl.welnelix.gdynia.android.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;

@Singleton
public class FolioDataApi extends JsApiService
{
  private FolioViewModel _folioViewModel;
  private FolioViewUtils _folioViewUtils;

  @Inject
  FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils)
  {
    _folioViewModel = folioViewModel;
    _folioViewUtils = folioViewUtils;
  }

  @Override
  public String getName()
  {
    return "folioDataService";
  }

  @Override
  protected JSONObject getInitJson()
  {
    JSONObject ret = null;

      try
      {
        ret = new JSONObject();
        JSONObject updateObj = new JSONObject();

        ret.put("path", getName());

        // Get Folio to set the section/Folio values
        Folio folio = _folioViewModel.getCurrentFolio();
        // With no current folio, the update object is sent empty.
        if (folio != null)
        {
          updateObj.put("totalArticlesInFolio", folio.getArticles().size());
          // Both totals use the full article count of the folio.
          updateObj.put("totalArticlesInSection", folio.getArticles().size());
        }

        ret.put("update", updateObj);
      }
      catch (JSONException e)
      {
        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        ret = null;
      }

    return ret;

  }

  @Override
  protected void call(JsApiAction action)
  {
    try
    {
      String methodName = action.data.getString("method");
      // optInt yields 0 when callbackId is absent, so the reply then carries callbackId 0.
      int callbackId = action.data.optInt("callbackId");

      Folio folio = _folioViewModel.getCurrentFolio();
      if (folio == null)
      {
        // With no current folio, no reply of any kind is sent for this callbackId.
        return;
      }

      if (methodName.equals("getTotalArticlesInSection"))
      {
        JSONObject updateObj = new JSONObject();
        updateObj.put("totalArticlesInSection", folio.getArticles().size());
        sendSuccessUpdate(updateObj, callbackId);
      }
      else if (methodName.equals(("getArticleMetaData")))
      {
        // A missing relativeIndex reads as 0, which selects the focused article.
        sendArticleMetadata(folio, action.data.optInt("relativeIndex"), callbackId);
      }
      else if (methodName.equals("getArticlePosition"))
      {
        sendCurrentArticlePosition(folio, callbackId);
      }
      else
      {
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", methodName);
      }
    }
    catch (JSONException e)
    {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
    }
  }

  private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException {
    JSONObject updateObject = new JSONObject();
    // The folio's focus index is reported as both the folio index and the section index, and the
    // article's own focus index is reported as the page number.
    int focusIndex = folio.getScrollPosition().getFocusIndex();
    Article article = folio.getArticles().get(focusIndex);

    updateObject.put("currentIndexInFolio", focusIndex);
    updateObject.put("currentIndexInSection", focusIndex);
    updateObject.put("currentPageNumber", article.getScrollPosition().getFocusIndex());
    updateObject.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(article, null));

    sendSuccessUpdate(updateObject, callbackId);
  }

  private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException
  {
    // Relative index counts backwards for right-bound folios
    int focusIndex = folio.getScrollPosition().getFocusIndex();
    int index;
    // The relative index counts backwards on right-bound folios. For example, with focus 3 and
    // relativeIndex 1, the index is 2 on a right-bound folio and 4 otherwise; with 4 articles,
    // index 4 is out of range and gets NO_VALID_DATA.
    if (folio.isRightBinding()) {
      index = focusIndex - relativeIndex;
    } else {
      index = focusIndex + relativeIndex;
    }

    if (index < 0 || index >= folio.getArticles().size())
    {
      sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
      return;
    }

    Article article  = folio.getArticles().get(index);
    // Metadata is sent only once the article manifest is loaded; otherwise the caller gets
    // ARTICLE_NOT_DOWNLOADED.
    if (article.isArticleManifestLoaded())
    {
      JSONObject updateObj = new JSONObject();
      updateObj.put("title", article.getTitle());
      updateObj.put("description", article.getDescription());
      updateObj.put("author", article.getAuthor());
      updateObj.put("kicker", article.getKicker());
      updateObj.put("articleTOCPreviewURL", article.getTocThumbnail());

      // True only when the layout policy is exactly HORIZONTAL.
      updateObj.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL);

      // Missing data
      // TODO: pass data if available
      updateObj.put("hasFreePreview", false);
      sendSuccessUpdate(updateObj, callbackId);
    }
    else
    {
      sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
    }
  }

  private void sendSuccessUpdate(JSONObject addtionalData, int callbackId) throws JSONException
  {
    JSONObject ret = new JSONObject();

    // status and callbackId are written into the caller's object itself, which is then wrapped
    // under update.
    addtionalData.put("status", 1);
    addtionalData.put("callbackId", callbackId);
    ret.put("update", addtionalData);
    sendUpdate(ret);
  }

  private void sendErrorUpdate(int callbackId, FolioDataError errorCode) throws JSONException
  {
    JSONObject ret = new JSONObject();
    JSONObject updateObj = new JSONObject();

    updateObj.put("status", 0);
    updateObj.put("callbackId", callbackId);
    // The error code is the enum ordinal, so NO_VALID_DATA sends 0 and ARTICLE_NOT_DOWNLOADED
    // sends 1; reordering the constants changes the codes JS receives.
    updateObj.put("errorCode", errorCode.ordinal());
    updateObj.put("errorMessage", errorCode.toString());

    ret.put("update", updateObj);
    sendUpdate(ret);
  }

  /**
   * Error kinds sent to JS. toString returns the readable message rather than the constant name,
   * and that message becomes errorMessage.
   */
  private enum FolioDataError
  {
    NO_VALID_DATA("Relative index value is not in range"),
    ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

    String _errorMessage;

    FolioDataError(String message)
    {
      _errorMessage = message;
    }

    @Override
    public String toString()
    {
      return _errorMessage;
    }
  }
}
