/*
 * Wraps the app's Resources once, on first use, so that opening the raw resource
 * application_settings returns the file with its empty AccountId and IntegratorId elements filled
 * with the class's ids. Every other resource passes through unchanged. withAccount reads the whole
 * stream into memory, replaces the two elements as text and fails if either id is still missing.
 */
package pl.welnelix.gdynia.android.testing;

import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;

/**
 * The app as a publisher with an account builds it: its settings (res/raw/application_settings)
 * carry an AccountId and an IntegratorId, so it signs in at the entitlement service instead of the
 * distribution service. For tests only (@Config(application = AccountModeApplication.class)): it
 * hands the app its own settings file with the two ids filled in; everything else is the app's.
 */
public class AccountModeApplication extends MainApplication {

    /**
     * Written into the settings; tests can compare against these values.
     */
    public static final String ACCOUNT_ID = "gdynia-test-account";
    public static final String INTEGRATOR_ID = "gdynia-test-integrator";

    private Resources _resources;

    @Override
    public Resources getResources() {
        // Built on the first call and reused, so every caller gets the same wrapper; it shares the
        // base's assets, display metrics and configuration.
        if (_resources == null) {
            Resources base = super.getResources();
            _resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    InputStream in = super.openRawResource(id);
                    // Only the settings resource is rewritten; any other id returns the base
                    // stream as it is.
                    return (id == R.raw.application_settings) ? withAccount(in) : in;
                }
            };
        }
        return _resources;
    }

    private static InputStream withAccount(InputStream in) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // transferTo reads to the end, so the whole file is in memory before it is changed;
            // the original stream is closed here because the caller gets a new one.
            in.transferTo(bytes);
            in.close();
            String settings = bytes.toString(StandardCharsets.UTF_8.name());
            // Replaces every empty element of each kind, and changes nothing if an element is not
            // empty or is written differently, such as with spaces or self-closing.
            String withIds = settings
                    .replace("<AccountId></AccountId>", "<AccountId>" + ACCOUNT_ID + "</AccountId>")
                    .replace("<IntegratorId></IntegratorId>", "<IntegratorId>" + INTEGRATOR_ID + "</IntegratorId>");
            if (!withIds.contains(ACCOUNT_ID) || !withIds.contains(INTEGRATOR_ID)) {
                throw new IllegalStateException("The settings have no empty AccountId and IntegratorId to fill in");
            }
            return new ByteArrayInputStream(withIds.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Wrapped because openRawResource declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
