/*
 * Injects fields into ArticleParse objects that are constructed elsewhere with their own
 * arguments; it cannot create them itself. attach requests four field bindings plus a members
 * binding for Operation, and getDependencies reports all five as member dependencies.
 * injectMembers sets the four fields and then hands the object to the Operation binding, so
 * superclass fields are filled as well.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;

/**
 * Dagger Adapter for {@link ArticleParse}.
 *
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse>
        implements MembersInjector<ArticleParse> {
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<StreamFactory> _streamFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<Operation> supertype;

    public ArticleParse$$InjectAdapter() {
        // A null provide key means this binding offers no get(); the false flag means it is not a
        // singleton.
        super(null, "members/" + ArticleParse.class.getCanonicalName(), false, ArticleParse.class);
    }

    @Override
    public void attach(final Linker linker) {
        _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader", ArticleParse.class);
        _streamFactory = (Binding<StreamFactory>)linker.requestBinding("pl.welnelix.gdynia.android.utils.factories.StreamFactory", ArticleParse.class);
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("pl.welnelix.gdynia.android.utils.FileUtils", ArticleParse.class);
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("pl.welnelix.gdynia.android.persistence.PersistenceManager", ArticleParse.class);

        // The "members/" prefix asks for Operation's field injector rather than for an Operation
        // instance.
        supertype = (Binding<Operation>)linker.requestBinding("members/pl.welnelix.gdynia.android.library.operation.Operation", ArticleParse.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_persistenceManager);

        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(final ArticleParse object) {
        object._folioXmlReader = _folioXmlReader.get();
        object._streamFactory = _streamFactory.get();
        object._fileUtils = _fileUtils.get();
        object._persistenceManager = _persistenceManager.get();

        // Runs after the subclass fields, so by the time it returns both levels are populated.
        supertype.injectMembers(object);
    }

}
