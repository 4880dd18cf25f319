/*
 * Ad slot overlay data: provider, slot name, keywords, blocking keywords and key-value pairs.
 */
package pl.welnelix.gdynia.android.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay
{
	public String provider;
	public String slotName;
	public Set<String> keywords;
	public Set<String> blockingKeywords;
	public Map<String, String> keyValues;

	public AdOverlay(String id)
	{
		super(id);

		this.provider = "";
		this.slotName = "";
		// Insertion-ordered collections start empty, so they keep the order entries are added and
		// are not null after construction.
		this.keywords = new LinkedHashSet<>();
		this.blockingKeywords = new LinkedHashSet<>();
		this.keyValues = new LinkedHashMap<>();
	}
}
