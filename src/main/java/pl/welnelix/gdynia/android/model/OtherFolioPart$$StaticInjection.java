/*
 * Fills OtherFolioPart's static PersistenceManager: attach requests the binding and inject stores
 * its instance in the static field, which must happen before OtherFolioPart.getDao first creates
 * its DAO.
 */
package pl.welnelix.gdynia.android.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.welnelix.gdynia.android.persistence.PersistenceManager;

/**
 * Dagger static injection of the PersistenceManager into OtherFolioPart.
 */
public final class OtherFolioPart$$StaticInjection extends StaticInjection
{
	private Binding<PersistenceManager> _persistenceManager;

	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>)linker.requestBinding(
			"pl.welnelix.gdynia.android.persistence.PersistenceManager", OtherFolioPart.class);
	}

	@Override
	public void inject()
	{
		OtherFolioPart._persistenceManager = _persistenceManager.get();
	}
}
