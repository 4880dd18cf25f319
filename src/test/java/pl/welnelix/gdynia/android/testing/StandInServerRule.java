/*
 * Before each use of the rule, it copies the bundled content folder and accounts file into a new
 * temporary folder, then starts a StandInServer on those copies, retrying while the port is taken.
 * after() stops the server and deletes the folder. Each before() makes a fresh copy, so what a
 * test writes into getContentDir() never reaches the classpath resources or the next run of the
 * rule.
 */
package pl.welnelix.gdynia.android.testing;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import pl.welnelix.gdynia.stubs.server.StandInServer;

/**
 * Runs the servers' stand-in (stubs/.../StandInServer) in-process on 127.0.0.1:8642, the address
 * the app's settings (res/raw/application_settings) point at, serving a fresh copy of the test
 * content (src/test/resources/content: "testfolio", paid, with an overlay of each kind, and
 * "plainfolio", free) and the account of src/test/resources/accounts.txt
 * ({@link #EMAIL} / {@link #PASSWORD}, holding {@link #PAID_PRODUCT_ID}).
 *
 * <p>Use as {@code @Rule} or {@code @ClassRule}. A test may change its copy of the content
 * ({@link #getContentDir()}); the server reads it again on every call. Another test run may hold
 * the port for a while: binding is retried for up to 60 seconds.
 */
public class StandInServerRule extends ExternalResource {

    public static final int PORT = 8642;
    public static final String EMAIL = "reader@example.com";
    public static final String PASSWORD = "secret";
    public static final String PAID_FOLIO_ID = "testfolio";
    public static final String PAID_PRODUCT_ID = "gdynia.testfolio";
    public static final String FREE_FOLIO_ID = "plainfolio";
    public static final String FREE_PRODUCT_ID = "gdynia.plainfolio";

    private static final long BIND_TIMEOUT_MILLIS = 60000;

    private final TemporaryFolder _temp = new TemporaryFolder();
    private File _contentDir;
    private StandInServer _server;

    @Override
    protected void before() throws Throwable {
        // The TemporaryFolder is a plain field, not a rule of its own, so it is created here and
        // deleted in after(). Nothing else would do either.
        _temp.create();
        _contentDir = _temp.newFolder("content");
        copyTree(resource("content"), _contentDir.toPath());
        File accounts = new File(_temp.getRoot(), "accounts.txt");
        Files.copy(resource("accounts.txt"), accounts.toPath());

        // With 250 ms between tries, a port held for the full 60 seconds costs roughly 240
        // attempts before the last BindException is rethrown.
        long deadline = System.currentTimeMillis() + BIND_TIMEOUT_MILLIS;
        while (true) {
            StandInServer server = new StandInServer(PORT, _contentDir, accounts);
            try {
                server.start();
                // _server is set only once start() succeeds, so after() never stops a server that
                // failed to start.
                _server = server;
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    @Override
    protected void after() {
        if (_server != null) {
            _server.stop();
            _server = null;
        }
        _temp.delete();
    }

    public StandInServer getServer() {
        return _server;
    }

    /** The server's copy of the content folder (one folder per folio). */
    public File getContentDir() {
        return _contentDir;
    }

    private static Path resource(String name) throws URISyntaxException {
        // The leading slash makes the name absolute on the classpath. A missing resource gives
        // null and so a NullPointerException. The URI must name a plain file, not an entry inside
        // a jar.
        return new File(StandInServerRule.class.getResource("/" + name).toURI()).toPath();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        // Files.walk lists a folder before anything inside it, so each target folder exists before
        // its files are copied. The starting folder relativizes to an empty path and maps to the
        // existing target, which createDirectories accepts.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
