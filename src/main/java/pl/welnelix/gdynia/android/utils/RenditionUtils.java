/*
 * Filters the server's folio descriptors down to one per product for this device. Each descriptor
 * is first checked against the renditions the settings declare as supported. It is then compared
 * with the descriptor already kept for its product, using the device screen as the target. The
 * screen size comes from DeviceUtils and is turned into a wide and a narrow edge, so the choice
 * does not depend on how the device is held. Matching rests on TargetDimension's equals, both for
 * the supported list and for an exact screen match.
 */
package pl.welnelix.gdynia.android.utils;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;

/**
 * Picks, among the renditions the server lists for each product, the one this device should use.
 */
@Singleton
public class RenditionUtils
{
    private final SettingsService _settingsService;
    private final DeviceUtils _deviceUtils;

    @Inject
    public RenditionUtils(SettingsService settingsService, DeviceUtils deviceUtils)
    {
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
    }

    /**
     * Drops descriptors whose rendition the app does not support and keeps one descriptor per
     * product (by product id, else by folio id): the one that fits the screen best. The result is
     * a new list in the order in which each product first appears; it is empty, never null, when
     * nothing qualifies.
     */
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> descriptors)
    {
        Collection<TargetDimension> supported = _settingsService.getSupportedRenditions();
        TargetDimension screen = getScreenTargetDimension();

        Map<String, FolioDescriptor> chosen = new LinkedHashMap<String, FolioDescriptor>();
        if (descriptors != null)
        {
            for (FolioDescriptor descriptor : descriptors)
            {
                if (!isSupported(descriptor.targetDimensions, supported))
                {
                    continue;
                }
                // An empty product id counts as missing, so such descriptors are grouped by their
                // own folio id and stay separate.
                String key = !Strings.isNullOrEmpty(descriptor.productId) ? descriptor.productId : descriptor.id;
                FolioDescriptor current = chosen.get(key);
                // Replacing the value of an existing key keeps the key's place in the order.
                if (current == null || fitsBetter(descriptor.targetDimensions, current.targetDimensions, screen))
                {
                    // Example with a 2048x1536 screen: 1024x768 (rank 1) replaces 2732x2048 (rank
                    // 2), and 2048x1536 (rank 0) then replaces 1024x768.
                    chosen.put(key, descriptor);
                }
            }
        }
        return new ArrayList<FolioDescriptor>(chosen.values());
    }

    private TargetDimension getScreenTargetDimension()
    {
        Dimension size = _deviceUtils.getUsableScreenDimensions();
        // A 1536x2048 portrait screen and a 2048x1536 landscape screen both become wide 2048,
        // narrow 1536.
        return new TargetDimension(Math.max(size.width, size.height), Math.min(size.width, size.height));
    }

    /**
     * A rendition without specific values (null or 0x0) suits every device, and so does any
     * rendition when the app lists no supported ones.
     */
    private static boolean isSupported(TargetDimension target, Collection<TargetDimension> supported)
    {
        if (isUnspecified(target) || supported == null || supported.isEmpty())
        {
            return true;
        }
        return supported.contains(target);
    }

    /**
     * An exact match with the screen wins; then a rendition that fits on the screen, the larger the
     * better (a specific one before an unspecified one); then one larger than the screen, the
     * smaller the better. On a tie the current one stays.
     */
    private static boolean fitsBetter(TargetDimension candidate, TargetDimension current, TargetDimension screen)
    {
        int candidateRank = rank(candidate, screen);
        int currentRank = rank(current, screen);
        if (candidateRank != currentRank)
        {
            // A lower rank is better: 0 is an exact match, 1 fits or is unspecified, and 2 is too
            // large.
            return candidateRank < currentRank;
        }
        long candidateArea = area(candidate);
        long currentArea = area(current);
        // Example on a 2048x1536 screen: 1024x768 (area 786,432) beats 800x600 (area 480,000),
        // because both are rank 1 and the larger area wins there. Equal areas return false.
        return (candidateRank == 2) ? candidateArea < currentArea : candidateArea > currentArea;
    }

    private static int rank(TargetDimension target, TargetDimension screen)
    {
        if (isUnspecified(target))
        {
            return 1;
        }
        if (target.equals(screen))
        {
            return 0;
        }
        // Both edges must fit. On a 1920x1200 screen, 2048x1024 is too wide and lands in rank 2,
        // even though its area of 2,097,152 is smaller than the screen's 2,304,000.
        if (target.wideDimension <= screen.wideDimension && target.narrowDimension <= screen.narrowDimension)
        {
            return 1;
        }
        return 2;
    }

    private static long area(TargetDimension target)
    {
        // Casting one factor to long makes the multiplication run in long, so large edges cannot
        // overflow int.
        return isUnspecified(target) ? 0 : (long) target.wideDimension * target.narrowDimension;
    }

    private static boolean isUnspecified(TargetDimension target)
    {
        return target == null || (target.wideDimension == 0 && target.narrowDimension == 0);
    }
}
