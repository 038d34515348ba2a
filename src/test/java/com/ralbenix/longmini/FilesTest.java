/*
 * Drives MainActivity's file features through its JavaScript bridges and message listeners, then
 * checks what reaches the page, the system and storage. Before each test, setUp starts an HTTPS
 * server on port 16667 for files.app.example and registers two StoredFiles providers, one as the
 * media store and one for picked documents, and then launches the app. Calls go in through call or
 * post. The app answers in two ways: by evaluating scripts, which the tests find by marker with
 * awaitScript or lastScript, and by starting activities, which nextStarted collects. The server
 * reads delaySeconds on each request, so a test can slow later responses.
 */
package com.ralbenix.longmini;

import static com.ralbenix.longmini.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import standins.FileServer;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Origin of the file server; its port must match the one given to Https.serve in setUp.
     */
    private static final String FILES = "https://files.app.example:16667";
    /**
     * The app echoes this key as the id in its progress and done scripts, and the knowledge tests
     * match their markers on it.
     */
    private static final String KEY = "knowledge-0123abcd-0000-1111-2222-0123456789ab";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MockWebServer server;
    /**
     * Volatile because the server's dispatcher thread reads it per request while a test thread
     * changes it mid-test.
     */
    private volatile long delaySeconds;
    /**
     * Registered under the authority media, so the app's gallery and Downloads saves become rows
     * and files here that the tests read back.
     */
    private StoredFiles media;
    /**
     * Registered under documents.stand.in; document() inserts rows here to answer picker and
     * create-document dialogs.
     */
    private StoredFiles documents;
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        FileServer files = new FileServer(folder.getRoot());
        // Requests whose Host is files.app.example go to FileServer, and each response's headers
        // are held back by the delaySeconds in force at that moment.
        server = Https.serve(16667, Collections.singletonMap("files.app.example", new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return files.dispatch(request).setHeadersDelay(delaySeconds, TimeUnit.SECONDS);
            }
        }));
        media = Robolectric.setupContentProvider(StoredFiles.class, "media");
        documents = Robolectric.setupContentProvider(StoredFiles.class, "documents.stand.in");
        // web is read after launch has replayed the page-load callbacks, so it is the main WebView
        // the bridges are attached to.
        app = launch();
        activity = app.get();
        web = mainWebView(activity);
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down frees port 16667 for the next test's setUp.
        server.shutdown();
    }

    /**
     * Writes the bytes at path under the temporary folder given to FileServer, creating nested
     * folders such as device/files, and returns them for later comparison.
     */
    private byte[] serve(String path, byte[] content) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return content;
    }

    /**
     * Inserts a row with a display name and MIME type and returns its content URI, which tests
     * hand back as the result of a picker or create-document dialog.
     */
    private Uri document(String name, String mime) {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("mime_type", mime);
        return documents.insert(Uri.parse("content://documents.stand.in/document"), values);
    }

    /**
     * Pumps the main looper until the activity starts something; the one-element array lets the
     * lambda pass the intent out, since a lambda cannot assign a local.
     */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Reads through the content resolver, so FileProvider URIs and document URIs both work.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    @Test
    public void saveTextWritesThePickedDocumentAndRefusesBadNames() throws Exception {
        // A CSV starts with one UTF-8 byte-order mark, also when the page's text has it already.
        String[] texts = {"日期,金额\n1,2", "\uFEFF日期,金额\n1,2"};
        // For each text, the test answers the create-document dialog with a new document and waits
        // for the resolve script carrying that request id.
        for (int i = 0; i < texts.length; i++) {
            call(activity, "AndroidSaveText", "save", "s-" + i, "report.csv", texts[i]);
            Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
            assertEquals("text/csv", dialog.getType());
            Uri target = document("report.csv", "text/csv");
            shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(target));
            String reply = awaitScript(web, "__nativeSaveText__.resolve(\"s-" + i);
            assertTrue(reply, reply.contains("\"s-" + i + "\",{\"cancelled\":false,\"name\":\"report.csv\"}"));
            assertEquals("\uFEFF日期,金额\n1,2", new String(documents.content(target), StandardCharsets.UTF_8));
        }

        // A reserved device name, a slash, a colon and a non-CSV extension are each refused with
        // the same rejection text, and no dialog is answered.
        for (String bad : new String[]{"con.csv", "a/b.csv", "a:b.csv", "notes.doc"}) {
            call(activity, "AndroidSaveText", "save", "s-2", bad, "x");
            assertTrue(bad, lastScript(web, "__nativeSaveText__.reject(").contains("导出文件名或内容无效"));
            web = mainWebView(activity);
        }
        // The name ends in .jpg, yet the payload is plain text, so the refusal below comes from
        // the bytes, not the name.
        call(activity, "AndroidSaveText", "saveCameraSnapshot", "s-3", "snap.jpg",
                Base64.encodeToString("PNG not jpeg".getBytes(), Base64.NO_WRAP));
        assertTrue(lastScript(web, "__nativeSaveText__.reject(").contains("快照不是有效的 JPEG 图片"));
    }

    @Test
    public void shareFetchesIntoTheCacheAndOffersAFileProviderUri() throws Exception {
        // The request URL spells the served file name in percent-encoding; the shared URI's last
        // segment must be the decoded name.
        byte[] content = serve("device/files/报告.pdf", "%PDF-1.4 report".getBytes());
        call(activity, "AndroidFile", "request", "share", FILES + "/device/files/%E6%8A%A5%E5%91%8A.pdf", "");
        Intent chooser = nextStarted();
        // The chooser wraps the real send intent in EXTRA_INTENT, and the stream URI sits inside
        // that.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralbenix.longmini.fileprovider", shared.getAuthority());
        assertTrue(shared.toString(), shared.getLastPathSegment().equals("报告.pdf"));
        assertEquals("application/pdf", send.getType());
        assertArrayEquals(content, read(shared));
    }

    @Test
    public void officeFilesFromThePageReachChooserAndViewerAndBadSignaturesAreRefused() throws Exception {
        // The same seven bytes are accepted as .docx, while .txt and .doc names are refused, so
        // the name decides.
        byte[] docx = {0x50, 0x4B, 0x03, 0x04, 1, 2, 3};
        String payload = Base64.encodeToString(docx, Base64.NO_WRAP);
        // requestCached returns false at once for the .txt name, and no chooser follows.
        assertEquals(false, call(activity, "AndroidFile", "requestCached", "share", payload, "plan.txt"));
        assertEquals(true, call(activity, "AndroidFile", "requestCached", "share", payload, "plan.docx"));
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(docx, read(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        assertEquals(true, call(activity, "AndroidFile", "previewKnowledgeOffice", payload, "plan.docx"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertArrayEquals(docx, read(view.getData()));

        // old.doc still returns true; its refusal arrives later as a toast, and no activity is
        // started.
        assertEquals(true, call(activity, "AndroidFile", "previewKnowledgeOffice", payload, "old.doc"));
        await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("原文件格式无效"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadEnqueuesWithCookieReportsProgressAndPutsImagesInTheGallery() throws Exception {
        String url = FILES + "/device/photo.png";
        // The cookie is set for the download URL so the app can copy it into the request's Cookie
        // header.
        CookieManager.getInstance().setCookie(url, "sid=abc");
        call(activity, "AndroidDownload", "download", url, "photo.png", "dl-1");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("photo.png", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getRequestHeaders().contains(android.util.Pair.create("Cookie", "sid=abc")));
        assertTrue(shadowOf(request).getRequestHeaders().stream().anyMatch(header -> header.first.equals("User-Agent")));
        // Reports 100 of 200 bytes as running; after a second of looper time the page gets
        // progress 50, that is 100 × 100 / 200.
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(100);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        await(() -> lastScript(web, "__androidDownload__.progress(\"dl-1\",50)") != null);

        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 9, 9};
        // Writes the file where the request was told to save it and marks it successful; the app
        // then puts the PNG in the media store under Pictures/LongBuddy.
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), image);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        String done = awaitScript(web, "__androidDownload__.done(\"dl-1\"");
        assertTrue(done, done.contains("true,\"已保存到相册：photo.png\""));
        // Only one row exists here, so the first row and file are the saved image.
        ContentValues row = media.rows.values().iterator().next();
        assertEquals("Pictures/LongBuddy", row.getAsString("relative_path"));
        assertArrayEquals(image, Files.readAllBytes(media.files.values().iterator().next().toPath()));
    }

    /**
     * Builds the message the page posts to the knowledge listener; action is download or cancel,
     * and expectedBytes is what the saved size is checked against.
     */
    private String knowledge(String action, long expectedBytes) throws Exception {
        return new JSONObject().put("action", action).put("key", KEY).put("name", "方案.pdf")
                .put("expectedBytes", expectedBytes)
                .put("url", FILES + "/p/acct/api/knowledge/documents/doc-1/file?expectedAccountUuid=acct&download=1")
                .toString();
    }

    @Test
    public void knowledgeOriginalIsSavedUnderDownloadsWithProgress() throws Exception {
        // The 150 000-byte body matches expectedBytes, so the save completes with is_pending
        // cleared to 0. The done text shows the slash escaped as \/.
        byte[] content = serve("p/acct/api/knowledge/documents/doc-1/file", new byte[150_000]);
        post(activity, "__longworkKnowledgeDownloadNative", knowledge("download", content.length));
        String done = awaitScript(web, "__androidDownload__.done(\"" + KEY + "\"");
        assertTrue(done, done.contains("true,\"已保存到下载\\/LongBuddy：方案.pdf\""));
        assertNotNull(lastScript(web, "__androidDownload__.progress(\"" + KEY + "\","));
        ContentValues row = media.rows.values().iterator().next();
        assertEquals("Download/LongBuddy", row.getAsString("relative_path"));
        assertEquals(0, (int) row.getAsInteger("is_pending"));
        assertArrayEquals(content, Files.readAllBytes(media.files.values().iterator().next().toPath()));
    }

    @Test
    public void knowledgeImageAndReportComeWithTheirTypesAndLandWhereTheirKindGoes() throws Exception {
        byte[] image = serve("p/acct/api/knowledge/media/img-1/file/photo.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        byte[] report = serve("p/acct/api/knowledge/organizer/library/report/report.md", "# 报告".getBytes(StandardCharsets.UTF_8));
        // mediaKind image sends this file to Pictures/LongBuddy, while the report below, which has
        // no mediaKind, goes to Download/LongBuddy.
        post(activity, "__longworkKnowledgeDownloadNative", new JSONObject(knowledge("download", image.length))
                .put("mediaKind", "image").put("name", "photo.jpg")
                .put("url", FILES + "/p/acct/api/knowledge/media/img-1/file?expectedAccountUuid=acct&download=1").toString());
        String first = awaitScript(web, "__androidDownload__.done(");
        assertTrue(first, first.contains("true,\"已保存到相册：photo.jpg\""));
        // expectedBytes 0 still succeeds with a non-empty body, unlike the one-byte mismatch in
        // the next test.
        post(activity, "__longworkKnowledgeDownloadNative", new JSONObject(knowledge("download", 0)).put("name", "report.md")
                .put("url", FILES + "/p/acct/api/knowledge/organizer/library/report?expectedAccountUuid=acct&download=1").toString());
        // Both downloads use the same key, so the second done script is found by waiting until the
        // last match differs from the first.
        await(() -> !first.equals(lastScript(web, "__androidDownload__.done(")));
        String second = lastScript(web, "__androidDownload__.done(");
        assertTrue(second, second.contains("true,\"已保存到下载\\/LongBuddy：report.md\""));
        java.util.Map<String, byte[]> saved = new java.util.HashMap<>();
        for (Long id : media.rows.keySet()) {
            saved.put(media.rows.get(id).getAsString("relative_path"), Files.readAllBytes(media.files.get(id).toPath()));
        }
        // Two distinct relative paths prove that the two files landed in different folders.
        assertEquals(2, saved.size());
        assertArrayEquals(image, saved.get("Pictures/LongBuddy"));
        assertArrayEquals(report, saved.get("Download/LongBuddy"));
    }

    @Test
    public void knowledgeSizeMismatchAndCancelEndInFailure() throws Exception {
        serve("p/acct/api/knowledge/documents/doc-1/file", new byte[1000]);
        // A body of 1000 bytes against an expectation of 999 ends in a false done script, and no
        // media row is kept.
        post(activity, "__longworkKnowledgeDownloadNative", knowledge("download", 999));
        assertTrue(awaitScript(web, "__androidDownload__.done(").contains(",false,"));
        assertTrue(media.rows.isEmpty());

        // A three-second header delay keeps the download in flight while the cancel message is
        // posted.
        delaySeconds = 3;
        // Only scripts evaluated after this count are searched, so the earlier failure's done
        // script cannot satisfy the wait.
        int before = scripts(web).size();
        post(activity, "__longworkKnowledgeDownloadNative", knowledge("download", 1000));
        post(activity, "__longworkKnowledgeDownloadNative", knowledge("cancel", 1000));
        await(() -> scripts(web).subList(before, scripts(web).size()).stream()
                .anyMatch(x -> x.contains("__androidDownload__.done(\"" + KEY + "\",false,\"\")")));
    }

    @Test
    public void pickedLocalVideoOpensTheShareChooserOnResumeAndOtherTypesAreRefused() {
        assertEquals(true, call(activity, "AndroidFile", "canShareLocalVideo"));
        assertTrue(navigate(web, "longwork://share-local-video", true));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Drains the picker from the plain started-activity queue too, so nextStarted returns the
        // chooser and the last assertNull sees only later starts.
        shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", picker.getType());
        // The result arrives while paused, and the chooser or refusal appears only once the
        // activity resumes.
        app.pause();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document("clip.mp4", "video/mp4")));
        app.resume();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());

        assertTrue(navigate(web, "longwork://share-local-video", true));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        app.pause();
        // An image picked instead of a video brings the cannot-confirm-format toast, and nothing
        // is started.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document("p.png", "image/png")));
        app.resume();
        await(() -> "无法确认视频格式，请选择可读取的本地视频".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
