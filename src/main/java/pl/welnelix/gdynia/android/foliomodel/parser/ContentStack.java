/*
 * Carries one content stack's settings, asset and overlay lists for each orientation, and
 * metadata. Orientation-specific lists are null until assigned. The text metadata starts as empty
 * strings and the collections start empty.
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;

class ContentStack extends FolioDescriptor {
	private static final long serialVersionUID = 1L;

	public String contentId;
	public String subFolio;
	public Uri toc;
	public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;
	public LayoutType layout = LayoutType.VERTICAL;
	public boolean alwaysDisplayOverlays = true;
	public boolean enableZooming = false;

	/**
	 * These four lists have no initial value, so they are null until code assigns them.
	 */
	public List<ContentStackAsset> portraitAssets;
	public List<ContentStackAsset> landscapeAssets;

	public List<Overlay> portraitOverlays;
	public List<Overlay> landscapeOverlays;

	public String title = "";
	public String description = "";
	public String author = "";
	public String kicker = "";
	public ArrayList<String> tags = new ArrayList<>();
	public ArrayList<String> intents = new ArrayList<>();
	public boolean hasPhoto = false;
	public boolean hasVideo = false;
	public boolean hasAudio = false;
	public boolean hasSlideshow = false;
	public boolean isAdvertisement = false;
	public boolean hideFromToc = false;
	/**
	 * Catch-all map from metadata key to value, for entries without a dedicated field.
	 */
	public HashMap<String, String> otherMetadata = new HashMap<>();
	public String section = "";
	public Date lastUpdated;
	public boolean isTrustedContent = false;
}
