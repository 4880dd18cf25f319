/*
 * Fills the injected fields of an already-constructed AssetView through Dagger's runtime binding
 * API. attach looks up a binding for each of the four dependency types by fully qualified
 * class-name key. getDependencies reports those bindings as members-injection dependencies so the
 * graph can link and check them. injectMembers then copies each binding's value into the matching
 * package-visible field. attach must run before the other two methods, because the binding fields
 * stay null until then.
 */
package pl.welnelix.gdynia.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.utils.BitmapUtils;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

/**
 * Adapter to inject Android native views that don't have a blank constructor.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView>
{
	private Binding<ThreadUtils> _threadUtils;
	private Binding<MemoryManager> _memoryManager;
	private Binding<BitmapUtils> _bitmapUtils;
	private Binding<FolioViewModel> _folioViewModel;

	public AssetView$$InjectAdapter()
	{
		// The null provide key means this binding only injects members into an existing view and
		// never constructs one; false marks it as not a singleton.
		super (null, "members/pl.welnelix.gdynia.android.content.AssetView", false, AssetView.class);
	}

	@Override
	public void attach (Linker linker)
	{
		// AssetView.class is passed as the requester of each binding.
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding ("pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils", AssetView.class);
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding ("pl.welnelix.gdynia.android.content.MemoryManager", AssetView.class);
		_bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding ("pl.welnelix.gdynia.android.utils.BitmapUtils", AssetView.class);
		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding ("pl.welnelix.gdynia.android.folioview.model.FolioViewModel", AssetView.class);
	}

	@Override
	public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add (_threadUtils);
		injectMembersBindings.add (_memoryManager);
		injectMembersBindings.add (_bitmapUtils);
		injectMembersBindings.add (_folioViewModel);
	}

	@Override
	public void injectMembers (AssetView object)
	{
		object._threadUtils = _threadUtils.get();
		object._memoryManager = _memoryManager.get();
		object._bitmapUtils = _bitmapUtils.get();
		object._folioViewModel = _folioViewModel.get();
	}
}
