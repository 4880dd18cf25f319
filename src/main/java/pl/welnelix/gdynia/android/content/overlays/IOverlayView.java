package pl.welnelix.gdynia.android.content.overlays;

import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.model.Article;

/** Defines an in-view interface meant for use with all overlay inview implementations. */
public interface IOverlayView
	extends IContent
{
	/***********************************************
	 * Public Interface
	 **********************************************/

	/** @return This content's overlay data. */
	Overlay getData();

	/** @return The article this content is for. */
	Article getArticle();
}
