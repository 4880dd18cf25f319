/*
 * Supplies the dependencies of a LoadPreview to Dagger's linker and writes them into an existing
 * instance. attach() first resolves one binding per injected field plus the members binding of
 * Operation. getDependencies() reports them all as field injections. injectMembers() then copies
 * each resolved value into the object and hands it to the Operation binding so the inherited
 * fields are filled as well. attach() has to run before injectMembers(), since the binding fields
 * stay null until then.
 */
package pl.welnelix.gdynia.android.library.operation;

import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.library.model.LibraryModel;

/**
 * A {@code dagger.internal.Binding<T>} implementation which injects fields of
 * {@code LoadPreview} which are annotated with {@code @Inject}.
 */
public final class LoadPreview$$InjectAdapter extends
	Binding<LoadPreview> implements MembersInjector<LoadPreview>
{
	
	private Binding<ImageLoader> _imageloader;
	private Binding<DistributionService> _distributionService;
	private Binding<LibraryModel> _libraryModel;
	private Binding<FolioViewUtils> _folioViewUtils;
	
	private Binding<Operation> supertype;
	
	public LoadPreview$$InjectAdapter()
	{
		// No provide key is given, so this binding can only inject members of an existing
		// LoadPreview and never creates one; it is not a singleton.
		super(null, "members/pl.welnelix.gdynia.android.library.operation.LoadPreview", false, LoadPreview.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		_imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding("pl.welnelix.gdynia.android.distribution.DistributionService", LoadPreview.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.welnelix.gdynia.android.library.model.LibraryModel", LoadPreview.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils", LoadPreview.class);
		// Links to Operation's members binding so the inherited fields are injected through it
		// instead of being repeated here.
		supertype = (Binding<Operation>) linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.Operation", LoadPreview.class, false, true);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectedBindings)
	{
		injectedBindings.add(_imageloader);
		injectedBindings.add(_distributionService);
		injectedBindings.add(_libraryModel);
		injectedBindings.add(_folioViewUtils);
		injectedBindings.add(supertype);
	}
	
	@Override
	public void injectMembers(LoadPreview object)
	{
		object._imageloader = _imageloader.get();
		object._distributionService = _distributionService.get();
		object._libraryModel = _libraryModel.get();
		object._folioViewUtils = _folioViewUtils.get();
		supertype.injectMembers(object);
	}
	
}
