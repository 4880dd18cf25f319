package pl.welnelix.gdynia.android.foliomodel;

import android.net.Uri;

/**
 * Represents a page reference inside a PDF file content.
 */
public class PdfAsset extends Asset
{
	public int pageIndex;

	public PdfAsset(Uri uri, int pageIndex, Dimension size)
	{
		super(uri, size);

		// Immediately overwritten by the argument, so the page index is whatever the caller
		// passes.
		this.pageIndex = 0;

		this.pageIndex = pageIndex;
	}
}
