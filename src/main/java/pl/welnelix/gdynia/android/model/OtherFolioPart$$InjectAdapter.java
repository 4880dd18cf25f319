/*
 * Creates and injects OtherFolioPart instances for Dagger, but injects no field itself: member
 * injection passes wholly to FolioPart's members binding, which also covers ContentImpl.
 */
package pl.welnelix.gdynia.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger provider and members injector for OtherFolioPart; delegates member
 * injection to the FolioPart binding.
 */
public final class OtherFolioPart$$InjectAdapter extends Binding<OtherFolioPart>
	implements MembersInjector<OtherFolioPart>, Provider<OtherFolioPart> {

	private Binding<FolioPart> folioPartBinding;

	public OtherFolioPart$$InjectAdapter() {
		super("pl.welnelix.gdynia.android.model.OtherFolioPart",
			"members/pl.welnelix.gdynia.android.model.OtherFolioPart", false, OtherFolioPart.class);
	}

	@Override
	public void attach(Linker linker) {
		folioPartBinding = (Binding<FolioPart>)linker.requestBinding(
			"members/pl.welnelix.gdynia.android.model.FolioPart", OtherFolioPart.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(folioPartBinding);
	}

	@Override
	public OtherFolioPart get()
	{
		// Built with the package-private no-argument constructor, so the result is not yet tied to
		// a folio. Injection runs before it is returned, so FileUtils is already set.
		OtherFolioPart result = new OtherFolioPart();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(OtherFolioPart object)
	{
		folioPartBinding.injectMembers(object);
	}
}
