/*
 * Builds each kind of library operation the same way: construct it with its arguments, set its id
 * where the method takes one, inject it from the application ObjectGraph, then call postConstruct.
 * Some kinds then get their target folio or section set last. Every create method uses
 * _applicationGraph, so the factory must be injected before any of them is called. Overloads
 * without an id pass null. OperationManager.registerOperation generates an id for any operation
 * whose getId() is null when it is registered.
 */
package pl.welnelix.gdynia.android.library.operation;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioPart;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.model.Section;
import pl.welnelix.gdynia.android.purchasing.PurchasingActivity;
import pl.welnelix.gdynia.android.purchasing.PurchasingService;
import pl.welnelix.gdynia.android.purchasing.Receipt;

@Singleton
@SuppressWarnings("UnusedDeclaration")
public class OperationFactory {

    /**
     * Graph that each created operation is injected from. OperationFactory$$InjectAdapter fills
     * it, and it is null until then.
     */
    @Inject ObjectGraph _applicationGraph;

    @Inject
    public OperationFactory() {
    }

    public LibraryUpdate createUpdate(LibraryModel a_model) {
        return createUpdate(null, a_model);
    }

    /**
     * The id is set before inject and postConstruct, so both already see it; a null id stays null
     * here.
     */
    public LibraryUpdate createUpdate(String a_operationId, LibraryModel a_model) {
        LibraryUpdate newUpdate = new LibraryUpdate(a_model);
        newUpdate.setId(a_operationId);
        // inject runs before postConstruct, so fields filled by the graph are already set when
        // postConstruct runs.
        _applicationGraph.inject(newUpdate);
        newUpdate.postConstruct();

        return newUpdate;
    }

    public GetFolioInfo createGetFolioInfo(String a_operationId, String a_folioId, LibraryModel a_libraryModel) {
        GetFolioInfo getInfoOperation = new GetFolioInfo(a_libraryModel, a_folioId);
        getInfoOperation.setId(a_operationId);
        _applicationGraph.inject(getInfoOperation);
        getInfoOperation.postConstruct();

        return getInfoOperation;
    }

    public SignIn createSignIn(String a_username, String a_password, String a_domain) {
        return createSignIn(null, a_username, a_password, a_domain);
    }

    public SignIn createSignIn(String a_id, String a_username, String a_password, String a_domain) {
        SignIn signIn = new SignIn(a_username, a_password, a_domain);
        signIn.setId(a_id);
        _applicationGraph.inject(signIn);
        signIn.postConstruct();

        return signIn;
    }

    public SignOut createSignOut() {
        return createSignOut(null);
    }

    public SignOut createSignOut(String a_id) {
        SignOut signOut = new SignOut();
        signOut.setId(a_id);
        _applicationGraph.inject(signOut);
        signOut.postConstruct();

        return signOut;
    }

    /**
     * No id is set here, so Subscribe keeps whatever id its own constructor leaves.
     */
    public Subscribe createSubscribe(LibraryModel a_libraryModel, String a_articleId, PurchasingService.PurchaseResponse a_response) {
        Subscribe subscribe = new Subscribe(a_libraryModel, a_articleId, a_response);
        _applicationGraph.inject(subscribe);
        subscribe.postConstruct();

        return subscribe;
    }

    public FolioDownload createFolioDownload(Folio a_target) {
        return createFolioDownload(null, a_target);
    }

    public FolioDownload createFolioDownload(String a_operationId, Folio a_target) {
        FolioDownload folioDownload = new FolioDownload();
        folioDownload.setId(a_operationId);
        _applicationGraph.inject(folioDownload);
        folioDownload.postConstruct();

        // setFolio comes only after postConstruct, so postConstruct runs before this operation has
        // its target folio.
        folioDownload.setFolio(a_target);

        return folioDownload;
    }

    public FolioUpdate createFolioUpdate(Folio a_target) {
        return createFolioUpdate(null, a_target);
    }

    public FolioUpdate createFolioUpdate(String a_operationId, Folio a_target) {
        FolioUpdate folioUpdate = new FolioUpdate();
        folioUpdate.setId(a_operationId);
        _applicationGraph.inject(folioUpdate);
        folioUpdate.postConstruct();

        folioUpdate.setFolio(a_target);

        return folioUpdate;
    }

    public FolioPurchase createFolioPurchase(Folio a_target, PurchasingActivity a_purchaser) {
        return createFolioPurchase(null, a_target, a_purchaser);
    }

    public FolioPurchase createFolioPurchase(String a_operationId, Folio a_target, PurchasingActivity a_purchaser) {
        FolioPurchase folioPurchase = new FolioPurchase(a_target, a_purchaser);
        folioPurchase.setId(a_operationId);
        _applicationGraph.inject(folioPurchase);
        folioPurchase.postConstruct();

        return folioPurchase;
    }

    /**
     * RegisterReceipt has no id overload, so its id is only what its constructor leaves.
     */
    public RegisterReceipt createRegisterReceipt(Folio a_target, Receipt a_receipt) {
        RegisterReceipt registerOperation = new RegisterReceipt(a_target, a_receipt);
        _applicationGraph.inject(registerOperation);
        registerOperation.postConstruct();

        return registerOperation;
    }

    public FolioArchive createFolioArchive(Folio a_target) {
        return createFolioArchive(null, a_target);
    }

    public FolioArchive createFolioArchive(String a_operationId, Folio a_target) {
        FolioArchive folioArchive = new FolioArchive();
        folioArchive.setId(a_operationId);
        _applicationGraph.inject(folioArchive);
        folioArchive.postConstruct();

        folioArchive.setFolio(a_target);

        return folioArchive;
    }

    /**
     * Target width and height are passed to the LoadPreview constructor unchanged, without range
     * checks.
     */
    public LoadPreview createLoadPreview(String a_operationId, Folio a_folio, Orientation a_orientation, int a_targetWidth, int a_targetHeight) {
        LoadPreview loadPreview = new LoadPreview(a_folio, a_orientation, a_targetWidth, a_targetHeight);
        loadPreview.setId(a_operationId);
        _applicationGraph.inject(loadPreview);
        loadPreview.postConstruct();

        return loadPreview;
    }

    public ViewFolio createViewFolio(String a_operationId, Folio a_folio) {
        ViewFolio viewFolio = new ViewFolio(a_folio);
        viewFolio.setId(a_operationId);
        _applicationGraph.inject(viewFolio);
        viewFolio.postConstruct();

        return viewFolio;
    }

    /**
     * No id is set, and the section is set only after postConstruct, the same order as the folio
     * setters above.
     */
    public SectionDownload createSectionDownload(Section a_section) {
        SectionDownload downloadOperation = new SectionDownload();
        _applicationGraph.inject(downloadOperation);
        downloadOperation.postConstruct();

        downloadOperation.setSection(a_section);
        return downloadOperation;
    }

    public SectionUpdate createSectionUpdate(Section a_section) {
        SectionUpdate sectionUpdate = new SectionUpdate();
        _applicationGraph.inject(sectionUpdate);
        sectionUpdate.postConstruct();

        sectionUpdate.setSection(a_section);
        return sectionUpdate;
    }

    /**
     * PartDownload gets its part through the constructor, so the part is already set when
     * postConstruct runs, unlike the section operations.
     */
    public PartDownload createPartDownload(FolioPart<?> a_folioPart) {
        PartDownload partDownloadOperation = new PartDownload(a_folioPart);
        _applicationGraph.inject(partDownloadOperation);
        partDownloadOperation.postConstruct();

        return partDownloadOperation;
    }

    /**
     * The orientation flags are passed to FolioParse unchanged, and no id is set.
     */
    public FolioParse createFolioParse(Folio a_folio, int a_targetOrientationFlags) {
        FolioParse parser = new FolioParse(a_folio, a_targetOrientationFlags);
        _applicationGraph.inject(parser);
        parser.postConstruct();

        return parser;
    }

    public ArticleParse createArticleParse(Article a_article, boolean a_saveToDisk) {
        ArticleParse articleParse = new ArticleParse(a_article, a_saveToDisk);
        _applicationGraph.inject(articleParse);
        articleParse.postConstruct();

        return articleParse;
    }

}
