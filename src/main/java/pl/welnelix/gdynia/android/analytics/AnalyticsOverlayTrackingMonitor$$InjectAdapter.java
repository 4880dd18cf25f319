/*
 * Dagger binding that builds AnalyticsOverlayTrackingMonitor through its no-argument constructor.
 * The class has no injected fields, so there is no attach or injectMembers step.
 */
package pl.welnelix.gdynia.android.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * {@link dagger.internal.Binding} implementation for {@code pl.welnelix.gdynia.android.analytics.AnalyticsOverlayTrackingMonitor}.
 */
public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor>
        implements Provider<AnalyticsOverlayTrackingMonitor> {

    public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
        // The third argument marks the binding as a singleton, matching the class's @Singleton
        // annotation.
        super("pl.welnelix.gdynia.android.analytics.AnalyticsOverlayTrackingMonitor", "members/pl.welnelix.gdynia.android.analytics.AnalyticsOverlayTrackingMonitor", true,
                AnalyticsOverlayTrackingMonitor.class);
    }

    /**
     * Returns a fully-injected instance of {@code pl.welnelix.gdynia.android.analytics.AnalyticsOverlayTrackingMonitor}.
     */
    @Override
    public AnalyticsOverlayTrackingMonitor get() {
        AnalyticsOverlayTrackingMonitor result = new AnalyticsOverlayTrackingMonitor();
        return result;
    }

}
