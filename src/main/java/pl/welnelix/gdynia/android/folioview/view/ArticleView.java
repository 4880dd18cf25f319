/*
 * Gives one article a plain frame layout type that adds no behaviour; its only constructor passes
 * the context on.
 */
package pl.welnelix.gdynia.android.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container of one article inside the folio's scroll view. It holds either the article's info
 * view or its content scroll view; children added without layout parameters fill it.
 */
public class ArticleView extends FrameLayout {

	public ArticleView(Context context) {
		super(context);
	}
}
