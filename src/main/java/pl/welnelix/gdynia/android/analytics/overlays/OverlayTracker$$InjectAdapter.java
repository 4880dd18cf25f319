/*
 * Fills the two injected fields of an OverlayTracker for Dagger member injection. attach looks up
 * the FolioViewUtils and TrackerService bindings by key through the Linker, getDependencies
 * reports both as member-injection dependencies, and injectMembers copies their current instances
 * into the target. attach must run before getDependencies or injectMembers, because both binding
 * fields stay null until then.
 */
package pl.welnelix.gdynia.android.analytics.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;

/**
 * A {@code dagger.MembersInjector} implementation for {@code pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker}.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker>
		implements MembersInjector<OverlayTracker> {
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<TrackerService> _trackerService;

	public OverlayTracker$$InjectAdapter()
	{
		// The null provide key and the members/ key make this binding inject fields only, without
		// constructing the object or keeping it as a singleton.
		super(null, "members/pl.welnelix.gdynia.android.analytics.overlays.OverlayTracker", false,
				OverlayTracker.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", OverlayTracker.class);
		_trackerService = (Binding<TrackerService>) linker.requestBinding("pl.welnelix.gdynia.android.analytics.TrackerService",
				OverlayTracker.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_trackerService);
	}

	@Override
	public void injectMembers(OverlayTracker object)
	{
		object._folioViewUtils = _folioViewUtils.get();
		object._trackerService = _trackerService.get();
	}

}
