package pl.welnelix.gdynia.android.analytics;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;

public class AnalyticsEventHelper {
    /**
     * Gets the products string for a purchase event.
     * Its format is: {PurchaseType};{ProductId}[.{Marketplace}][;{Units};{Price}]
     * where units and price are only appended for completed purchases.
     *
     * @param event the event
     * @return the products string, or null if the event is not a purchase event
     */
    public static String getProductsString(TrackEvent event) {
        String products = null;
        boolean isPurchaseStartedEvent = event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START);
        boolean isPurchaseCompleteEvent = event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE);
        if (isPurchaseStartedEvent || isPurchaseCompleteEvent) {
            // Example: purchaseType "single", productId "p1", marketplace "m", units 1, price
            // "2.99" gives "single;p1.m;1;2.99".
            products = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);

            if (event.marketplace != null && !Strings.isNullOrEmpty(event.marketplace.toString())) {
                products = String.format(Locale.US, "%s.%s", products, event.marketplace.toString());
            }
            if (isPurchaseCompleteEvent) {
                // A null price becomes an empty last field rather than "null".
                products = String.format(Locale.US, "%s;%d;%s", products, event.units, Strings.nullToEmpty(event.price));
            }
        }

        return products;
    }

    /**
     * Gets the price from price micros.
     *
     * @param priceMicros price value in micro-units; comes in the format: "10000000", where the price is actually "10",
     * @return the price, in format like: "10" or "10.000001"
     */
    public static String getPriceFromPriceAmountMicros(String priceMicros) {
        // Example: "10000001" / 1000000 = 10.000001, formatted as "10.000001"; "10000000" formats
        // as "10". Non-numeric input throws NumberFormatException.
        double price = Double.parseDouble(priceMicros) / 1000000;
        DecimalFormat df = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(price);
    }

    /**
     * Detects the locale from the price string representation.
     *
     * @param price the formatted price string
     * @return the locale of the formatted price, or the locale of primary application language if no matches are found
     */
    private static Locale getLocaleOfFormattedPrice(String price) {

        // Fallback when the price is null or no symbol matches.
        Locale locale = MainApplication.getAppContext().getResources().getConfiguration().locale;
        if (price != null) {
            // Removes digits, separators, whitespace and '+', leaving only the currency symbol,
            // e.g. "$1,99" gives "$".
            String symbol = price.replaceAll("[0-9.,\\s+]", "");

            // The first matching locale wins, so a symbol shared by several currencies maps to
            // whichever locale is listed first.
            for (Locale candidate : NumberFormat.getAvailableLocales()) {
                // Compared both in the candidate's own locale and in the default locale, since
                // symbols differ between the two.
                if (NumberFormat.getCurrencyInstance(candidate).getCurrency().getSymbol(candidate).equals(symbol) ||
                    NumberFormat.getCurrencyInstance(candidate).getCurrency().getSymbol().equals(symbol)) {
                    return candidate;
                }
            }

            DpsLog.e(DpsLogCategory.ANALYTICS,
                    "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", price, locale
                    .toString());
        }

        return locale;
    }

    /**
     * Gets the currency code from the price string representation.
     *
     * @param price the formatted price string
     * @return the currency code of the formatted price
     */
    public static String getCurrencyCodeFromFormattedPrice(String price) {
        Locale locale = getLocaleOfFormattedPrice(price);

        Currency currency = NumberFormat.getCurrencyInstance(locale).getCurrency();
        return currency.getCurrencyCode();
    }

    /**
     * Gets the price value from the price string representation.
     *
     * @param price the formatted price string
     * @return the price value, with commas replaced by dots; null if the parameter price is null
     */
    public static String getPriceFromFormattedPrice(String price) {
        if (price == null)
            return null;

        price = price.trim();
        String currency = price.replaceAll("[0-9.,\\s+]", "");
        // When no symbol remains, currency is "" and indexOf returns 0, so the whole trimmed
        // string is kept.
        int index = price.indexOf(currency);

        // Symbol first, as in "$10": keep what follows; otherwise the symbol trails, as in "10
        // zł", and what precedes is kept.
        if (index == 0) {
            price = price.substring(currency.length()).trim();
        } else {
            price = price.substring(0, index).trim();
        }
        // Example: "1.234,56" gives "1.234.56", so thousands separators are not removed.
        return price.replaceAll(",", ".");
    }

    /**
     * Get the appropriate orientation (with or without flip) according to the current orientation
     * and the folio's supported orientations.
     * <p/>
     * 1. Folios that support both Portrait and Landscape orientations keep the current orientation.
     * 2. Folios that support only Portrait or only Landscape orientation get
     * * portrait or portrait flipped
     * * landscape or landscape flipped
     *
     * @param folioOrientations  the supported orientations by the folio
     * @param currentOrientation current device orientation
     * @return the appropriate orientation
     */
    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations folioOrientations, AnalyticsOrientation currentOrientation) {
        // A fixed-orientation folio keeps only the flipped state of the device, e.g. device
        // PORTRAIT_FLIPPED on LANDSCAPE_ONLY gives LANDSCAPE_FLIPPED.
        if (folioOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            if (currentOrientation.isFlipped()) {
                return AnalyticsOrientation.LANDSCAPE_FLIPPED;
            } else {
                return AnalyticsOrientation.LANDSCAPE;
            }
        } else if (folioOrientations == SupportedOrientations.PORTRAIT_ONLY) {

            if (currentOrientation.isFlipped()) {
                return AnalyticsOrientation.PORTRAIT_FLIPPED;
            } else {
                return AnalyticsOrientation.PORTRAIT;
            }
        } else {
            return currentOrientation;
        }
    }

    /**
     * Copies the current network status and orientation onto a cached event.
     * For folio related events the orientation is adjusted to the folio's supported orientations.
     *
     * @param previousEvent previous cached event
     * @param currentEvent  current driving event
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent previousEvent, TrackEvent currentEvent) {
        previousEvent.networkStatus = currentEvent.networkStatus;
        // Only the first event type decides; eventTypes must not be empty or get(0) throws.
        if (TrackEventType.isFolioRelatedEvent(previousEvent.eventTypes.get(0))) {
            previousEvent.orientation = getOrientationForFolio(previousEvent.folioSupportedOrientations, currentEvent.orientation);
        } else {
            previousEvent.orientation = currentEvent.orientation;
        }
    }

    /**
     * Gets the omniture page name.
     *
     * @param event {@link TrackEvent} from which the name is derived
     * @return omniture page name
     */
    public static String getOmniturePageName(TrackEvent event) {
        String pageName = event.getName();
        // Stack parts are appended only when a folio name exists, e.g. "View | Folio | Stack".
        if (!Strings.isNullOrEmpty(event.folioName)) {
            pageName += " | " + event.folioName;
            if (!Strings.isNullOrEmpty(event.stackTitle)) {
                pageName += " | " + event.stackTitle;
            } else if (!Strings.isNullOrEmpty(event.stackId)) {
                pageName += " | " + event.stackId;
            }
        }
        return pageName;
    }

    /**
     * Gets the event context.
     * Event context: EEEE | FFFF | SSSS | CCC | OOOO
     * (E = short event name, F = folio name, S = stack title or stack id, C = screen id, O = overlay name).
     * All parts are cut to a fixed number of bytes.
     *
     * @param event the event
     * @return the event context
     */
    public static String getEventContext(TrackEvent event) {
        String eventContext = null;

        // eventTypes must be non-empty; a null or empty short name makes the whole result null.
        String eventCode = event.eventTypes.get(0).getShortEventName();
        if (eventCode != null && eventCode.length() > 0) {
            // Byte limits 10, 27, 25, 3, 25 are counted in UTF-8 bytes, not characters.
            eventContext = trim(eventCode, 10);
            if (!Strings.isNullOrEmpty(event.folioName)) {
                eventContext += " | " + trim(event.folioName, 27);

                boolean addChunk = false;
                if (!Strings.isNullOrEmpty(event.stackTitle)) {
                    eventContext += " | " + trim(event.stackTitle, 25);
                    addChunk = true;
                } else if (!Strings.isNullOrEmpty(event.stackId)) {
                    eventContext += " | " + trim(event.stackId, 25);
                    addChunk = true;
                }

                // Screen and overlay are added only after a stack part, keeping positions fixed
                // for parsing.
                if (addChunk) {
                    if (!Strings.isNullOrEmpty(event.screenId)) {
                        eventContext += " | " + trim(event.screenId, 3);
                    }

                    if (!Strings.isNullOrEmpty(event.overlayName)) {
                        eventContext += " | " + trim(event.overlayName, 25);
                    }
                }
            }
        }

        return eventContext;
    }

    /**
     * Trims the passed string so that it is specified number of bytes (not characters).
     * If byteCount is too small to fit many of the multi-byte UTF-8 characters, this
     * will loop until it finds an acceptable solution. The resulting number of bytes may
     * be as low as 0.
     *
     * @param input     input string
     * @param byteCount max number of utf-8 bytes we accept
     * @return the trimmed string
     */
    private static String trim(String input, int byteCount) {
        String resultStr;
        try {
            byte[] bytes;
            resultStr = input;
            int truncateAtByte = 0;
            int truncateAtIndex = 0;
            bytes = input.getBytes("UTF-8");

            // Strings that already fit are returned unchanged.
            if (bytes.length > byteCount) {
                do {
                    // The lead byte gives the sequence length: 0xxxxxxx is 1 byte, 110xxxxx is 2
                    // bytes.
                    if ((bytes[truncateAtByte] & 0x80) == 0) {
                        truncateAtByte++;
                    } else if ((bytes[truncateAtByte] & 0xC0) == 0x80) {
                        // Invalid
                        truncateAtByte += 2;
                    } else if ((bytes[truncateAtByte] & 0xE0) == 0xC0) {
                        // 2-byte lead; the next branches handle 3- and 4-byte leads. The index
                        // advances only while the sum fits.
                        truncateAtByte += 2;
                    } else if ((bytes[truncateAtByte] & 0xF0) == 0xE0) {
                        truncateAtByte += 3;
                    } else {
                        truncateAtByte += 4;
                    }

                    if (truncateAtByte <= byteCount) {
                        // Counts chars, not bytes; a 4-byte sequence is two Java chars, so the
                        // substring index can stop inside a surrogate pair.
                        truncateAtIndex++;
                    }
                } while (truncateAtByte <= byteCount);

                resultStr = resultStr.substring(0, truncateAtIndex);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this branch is not reached in practice.
            resultStr = "";
        }

        return resultStr;
    }

    /**
     * @param eventType the event type
     * @return if event type is event which has to be persisted in the analytics DB
     */
    public static boolean isPersistedData(int eventType) {
        // These numbers must match the type ids stored in the analytics DB; one added here also
        // has to be handled where rows are written.
        return eventType == 2 ||
               eventType == 30 ||
               eventType == 18 ||
               eventType == 3 ||
               eventType == 33 ||
               eventType == 42 ||
               eventType == 25;
    }
}
