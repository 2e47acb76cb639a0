/*
 * Robolectric tests, run under AppTestRunner, for checks and network helpers the app's shared
 * classes provide: mail and furigana validation with their error texts, the own-site URL check,
 * access-log and point requests reaching the server, HttpManager raising IOException on failed
 * responses, and ImageManager releasing its file. Rows on the server are read through
 * StartTest.row, after Waits.until has polled for them to appear.
 */
package jp.co.valvario.rbcapp;

import static jp.co.valvario.rbcapp.StartTest.row;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import mylib.HttpManager;
import mylib.ImageManager;

/** Issue 3: the rules the base classes carry. */
@RunWith(AppTestRunner.class)
public class BaseRulesTest {

    @Test
    public void mailAndFuriganaChecks() {
        // One-slot array used as an out parameter: each check writes its error text into err[0].
        String[] err = new String[1];
        assertTrue(AppModel.isValidMailAddress("taro.y+radio@mail.broadcaster.example", err));
        // Cases: no domain, no local part, a domain without a dot, and a space inside the local
        // part.
        for (String bad : new String[]{"taro@", "@b.example", "taro@broadcaster", "ta ro@b.example"}) {
            // Reset before each case so the assertion shows that this case wrote the message.
            err[0] = null;
            assertFalse(bad, AppModel.isValidMailAddress(bad, err));
            assertEquals("メールアドレスの形式が正しくありません。", err[0]);
        }
        assertTrue(AppModel.isValidFurigana("ヤマダ　タロウ", err));
        // Hiragana, kanji and half-width katakana are all rejected; the accepted example is
        // full-width katakana with a full-width space.
        for (String bad : new String[]{"やまだ", "山田", "ﾔﾏﾀﾞ"}) {
            err[0] = null;
            assertFalse(bad, AppModel.isValidFurigana(bad, err));
            assertEquals("フリガナは全角カタカナで入力してください。", err[0]);
        }
    }

    @Test
    public void rbcDomainIsTheStationsOwnSite() {
        assertTrue(AppModel.isRbcDomain("https://www.broadcaster.example/news/1.html"));
        // Scheme and host case don't matter, and a path or query string is allowed.
        assertTrue(AppModel.isRbcDomain("http://WWW.Broadcaster.Example/a?b=c"));
        // The host must match exactly: a longer name, the name followed by another domain, or the
        // name inside a query string is not enough; "-" and null give false.
        assertFalse(AppModel.isRbcDomain("https://evilbroadcaster.example/"));
        assertFalse(AppModel.isRbcDomain("https://broadcaster.example.other.example/"));
        assertFalse(AppModel.isRbcDomain("https://other.example/?u=broadcaster.example"));
        assertFalse(AppModel.isRbcDomain("-"));
        assertFalse(AppModel.isRbcDomain(null));
    }

    @Test
    public void accessLogAndPointsReachTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        // A random uuid keeps this test's rows apart from others in the server's tables.
        String id = "base-" + UUID.randomUUID();
        // commit writes the preferences synchronously, so they are stored before the requests
        // below read them.
        SpAppPref.getPref(app).edit().putString(SpAppPref.SP_KEY_USER_ID, id)
                .putString(SpAppPref.SP_KEY_POINT_USER_NAME, "taro").commit();

        // a Japanese label and a URL with & and = come through whole
        new AccessInfo(app).callAccessLogApiWithParam("PUSH通知", "https://www.broadcaster.example/?a=1&b=2");
        // Waits for the row to exist before its fields are read.
        Waits.until(() -> row("access_log", "uuid", id) != null);
        Map<String, String> log = row("access_log", "uuid", id);
        assertEquals("PUSH通知", log.get("action"));
        assertEquals("https://www.broadcaster.example/?a=1&b=2", log.get("param"));

        // callPointAddApiWithType is an instance method, so an activity is built and set up to
        // call it.
        BaseAppCompatActivity screen = Robolectric.buildActivity(BaseAppCompatActivity.class).setup().get();
        // Type and id go in as the strings "4" and "12"; the user name is expected from the stored
        // preference.
        screen.callPointAddApiWithType("4", "12");
        Waits.until(() -> row("point", "uuid", id) != null);
        Map<String, String> point = row("point", "uuid", id);
        assertEquals("taro", point.get("user_name"));
        assertEquals("4", point.get("type"));
        assertEquals("12", point.get("id"));
    }

    @Test
    public void failedResponsesThrowIOExceptionAndEmptyParamsPost() throws Exception {
        // Port 0 picks a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // an error status with no body
        server.createContext("/empty", ex -> {
            ex.getRequestBody().readAllBytes();
            // A response length of -1 means no body is sent.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        // the connection drops in the middle of the body
        server.createContext("/cut", ex -> {
            ex.getRequestBody().readAllBytes();
            // Length 0 selects chunked mode; throwing after a partial write ends the exchange with
            // the body cut short.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("{\"status\":".getBytes());
            ex.getResponseBody().flush();
            throw new IOException("cut");
        });
        server.createContext("/ok", ex -> {
            // Echoes the request body's length so the test can see how many bytes the POST
            // carried.
            byte[] body = ("{\"length\":" + ex.getRequestBody().readAllBytes().length + "}").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpManager http = new HttpManager();
            assertThrows(IOException.class, () -> http.doGet(base + "/empty"));
            for (String path : new String[]{"/empty", "/cut"}) {
                // Both the post and the upload are checked against each failing path.
                assertThrows(path, IOException.class, () -> http.doPost(base + path, new byte[1], "UTF-8"));
                assertThrows(path, IOException.class, () -> http.doFileUpload(base + path, "CT", "data.txt", new byte[1]));
            }
            Map<String, String> params = new HashMap<>();
            // An empty map posts an empty body.
            assertEquals("{\"length\":0}", http.doPost(base + "/ok", params, "UTF-8"));
            params.put("data", null);
            // A null value also posts nothing rather than throwing.
            assertEquals("{\"length\":0}", http.doPost(base + "/ok", params, "UTF-8"));
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void imageDownloadClosesItsStream() throws Exception {
        File image = File.createTempFile("thumb", ".png");
        // Not image data; the test only checks that the file is released once the task ends.
        Files.write(image.toPath(), "not an image".getBytes());
        // The real path is used because the /proc/self/fd links name resolved paths, e.g. when the
        // temp directory sits behind a symlink.
        Path real = image.toPath().toRealPath();
        ImageManager task = new ImageManager(new ImageView(RuntimeEnvironment.getApplication()));
        task.execute(image.toURI().toString());
        Waits.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Linux only: each entry is an open descriptor of this process whose link names its file.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path fd : (Iterable<Path>) fds::iterator) {
                Path target;
                try {
                    // A descriptor can close between listing and reading, including the one
                    // Files.list itself uses; those are skipped.
                    target = Files.readSymbolicLink(fd);
                } catch (IOException gone) {
                    continue;
                }
                // No open descriptor may still point at the image after the task has finished.
                assertNotEquals(real, target);
            }
        } finally {
            // Deleted in finally so the temp file is removed even when an assertion fails.
            image.delete();
        }
    }
}
