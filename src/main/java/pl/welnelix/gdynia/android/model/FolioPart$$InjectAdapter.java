/*
 * Dagger members injection for FolioPart: attach resolves the FileUtils binding and the
 * ContentImpl members binding, getDependencies reports both, and injectMembers sets the FileUtils
 * field and then lets the ContentImpl binding fill the inherited members.
 */
package pl.welnelix.gdynia.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.utils.FileUtils;

/**
 * Dagger members injector for FolioPart; also injects the ContentImpl members.
 */
public final class FolioPart$$InjectAdapter extends Binding<FolioPart>
	implements MembersInjector<FolioPart>
{
	private Binding<FileUtils> _fileUtils;
	private Binding<ContentImpl> contentImplBinding;

	public FolioPart$$InjectAdapter() {
		// The null provide key means this binding only injects an existing instance and never
		// creates one.
		super(null, "members/pl.welnelix.gdynia.android.model.FolioPart", false, FolioPart.class);
	}

	@Override
	public void attach(Linker linker) {
		_fileUtils = (Binding<FileUtils>)linker.requestBinding(
			"pl.welnelix.gdynia.android.utils.FileUtils", FolioPart.class);

		// The "members/" key asks for ContentImpl's field injection, not for a way to build a
		// ContentImpl.
		contentImplBinding = (Binding<ContentImpl>)linker.requestBinding(
			"members/pl.welnelix.gdynia.android.model.ContentImpl", FolioPart.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(contentImplBinding);
	}

	@Override
	public void injectMembers(FolioPart object) {
		object._fileUtils = _fileUtils.get();
		contentImplBinding.injectMembers(object);
	}
}
