/*
 * Drives MainActivity under Robolectric through the entry points a device uses: the launch intent,
 * the WebView's clients, the JavaScript bridges AndroidBackup and AndroidApp, and activity
 * results. It then checks what the activity starts, shows or sends to the page. Most tests begin
 * with launch, which also reports the page as started, and reach the bridges through call, which
 * invokes a method by reflection. Where work may be posted, idle or lastScript drain the main
 * looper before anything is read. Backup tests need a picked folder first, which chooseFolder
 * supplies by answering the app's own picker request with a tree URI for a temporary folder.
 */
package ch.jaldanex.itvaktija;

import static ch.jaldanex.itvaktija.Start.launch;
import static ch.jaldanex.itvaktija.Start.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.ShadowFileChooserParams;
import stubs.TreeDocumentsProvider;

/**
 * Robolectric runs the Android framework on the JVM; shadowOf reaches the simulated state, such as
 * loaded URLs, started intents, permission requests and dialogs, that the assertions read.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The bundled page as an asset URL; tests compare loaded and current URLs with it and feed it
     * to the WebView client as the app's own page.
     */
    private static final String PAGE = "file:///android_asset/www/it-vaktija.html";
    /**
     * Authority of the device's external storage documents provider; chooseFolder registers
     * TreeDocumentsProvider under it so the tree and document URIs built here resolve in the test.
     */
    private static final String DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * JUnit makes this folder before each test and deletes it afterwards, so every picked backup
     * folder starts empty, which the dir.list checks in the backup test rely on.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Calls a bridge's method as the page's JavaScript does. */
    private static Object call(Activity activity, String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(webView(activity)).getJavascriptInterface(bridge);
        // getMethods lists public methods only, inherited ones included, and the first whose name
        // matches is invoked, so overloads are not told apart by their arguments.
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method)) {
                // Needed when the bridge object's class is not itself public, such as a private
                // nested or anonymous class, where reflective calls from this class are otherwise
                // refused.
                candidate.setAccessible(true);
                // Primitive results come back boxed, so tests compare them with true, false or a
                // String; an exception thrown by the bridge arrives wrapped in
                // InvocationTargetException.
                return candidate.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * With Robolectric's paused looper, posted tasks wait in the queue; this runs every task that
     * is due, so work the activity posts rather than does inline has happened before the next
     * check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the most recent script is returned, so each check must follow directly on the call that
     * sends it; idling first covers a script sent from posted work.
     */
    private static String lastScript(Activity activity) {
        idle();
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** Picks a folder through the app's own picker request; the documents stand-in serves it from dir. */
    private File chooseFolder(Activity activity) throws Exception {
        File dir = temp.newFolder();
        // Registered before the picker is answered, so anything the activity does with the tree
        // URI when the result arrives already reaches this provider.
        Robolectric.buildContentProvider(TreeDocumentsProvider.class).create(DOCUMENTS);
        call(activity, "AndroidBackup", "chooseBackupFolder");
        // Takes the request the bridge just started, so the answer below carries its intent and
        // request code.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The folder's absolute path serves as the tree's document id, which TreeDocumentsProvider
        // reads back as a file path; the grant flags are those a picker returns with a tree.
        Intent result = new Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCUMENTS, dir.getPath()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // receiveResult matches the intent against the recorded request and delivers the result to
        // the activity with that request's code.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        return dir;
    }

    @Test
    public void startShowsTheBundledPageWithItsBridges() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        // Tests the keep-screen-on bit in the window flags; other flags may be set too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("AndroidBackup"));
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("AndroidApp"));
        assertFalse(webView(activity).getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
        // Reading the asset confirms the page itself refers to the AndroidBackup bridge by that
        // name, so renaming it on only one side fails here.
        try (InputStream page = activity.getAssets().open("www/it-vaktija.html")) {
            assertTrue(new String(page.readAllBytes()).contains("AndroidBackup"));
        }
    }

    @Test
    public void systemBarInsetsBecomeThePageMargins() throws Exception {
        Activity activity = launch();
        // The insets go to the WebView's parent, whose dispatch also reaches its children, so the
        // test fixes the result, margins of 1, 2, 3, 4 as left, top, right, bottom, and not which
        // view applies them.
        View root = (View) webView(activity).getParent();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) webView(activity).getLayoutParams();
        assertArrayEquals(new int[]{1, 2, 3, 4},
                new int[]{margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin});
    }

    @Test
    public void linksToTheMakerAndOtherSchemesLeaveTheWebView() throws Exception {
        Activity activity = launch();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The app page and a plain https site must stay in the WebView; the URL containing maker
        // and the mailto link must be overridden and started as ACTION_VIEW with that URL.
        for (String url : new String[]{PAGE, "https://example.org/", "https://maker-site.example/x", "mailto:a@b.ba"}) {
            // Every method of the proxy returns the parsed URL, so only getUrl gives a usable
            // answer.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
            boolean leaves = url.contains("maker") || url.startsWith("mailto");
            assertEquals(url, leaves, client.shouldOverrideUrlLoading(view, request));
            // getNextStartedActivity removes what it returns, so each pass sees only what its own
            // URL started, and null for the two that stay.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, leaves ? url : null, started == null ? null : started.getDataString());
            if (leaves) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
            }
        }
    }

    @Test
    public void locationPromptAsksForPermissionAndPassesTheAnswerOn() throws Exception {
        Activity activity = launch();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Grant codes 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; each pass prompts,
        // then answers request 401 for both location permissions with that code, so the page
        // should hear true, then false.
        for (int grant : new int[]{0, -1}) {
            chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> answers.add(origin + allow));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(401, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
            activity.onRequestPermissionsResult(401, request.requestedPermissions, new int[]{grant, grant});
        }
        // With fine location already granted, the third prompt must answer true at once, as no
        // permission result follows it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> answers.add(origin + allow));
        // Each answer is the origin joined to the allow flag, in call order.
        assertEquals(List.of("file://true", "file://false", "file://true"), answers);
    }

    @Test
    public void backGoesBackThenAsksBeforeClosing() throws Exception {
        Activity activity = launch();
        // Two history entries give the WebView somewhere to go back to, so the first press goes
        // back and shows no dialog.
        shadowOf(webView(activity)).pushEntryToHistory(PAGE);
        shadowOf(webView(activity)).pushEntryToHistory(PAGE + "#settings");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The later presses find no history left and ask before closing: the negative button must
        // leave the activity running, and only the positive one finishes it.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            activity.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Želite li zatvoriti aplikaciju?", shadowOf(dialog).getMessage().toString());
            assertFalse(activity.isFinishing());
            dialog.getButton(button).performClick();
            // Lets the click's handling run before the next press or the final check.
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewStateSurvivesRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(webView(controller.get())).pushEntryToHistory(PAGE + "#settings");
        // recreate saves the instance state and builds a new activity from it; loading the page
        // afresh would give PAGE, so seeing the settings URL shows the WebView's own state was
        // carried over.
        controller.recreate();
        assertEquals(PAGE + "#settings", webView(controller.get()).getUrl());
    }

    @Test
    public void closeAppFinishesTheActivity() throws Exception {
        Activity activity = launch();
        // Finishing follows directly from the bridge call, with no confirmation dialog as on back.
        call(activity, "AndroidApp", "closeApp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheTextAndTheAppIcon() throws Exception {
        Activity activity = launch();
        // Arguments are title, text and link; the shared text must be the text, a newline, then
        // the link.
        call(activity, "AndroidApp", "shareApp", "Naslov", "Tekst", "https://maker-site.example/");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Naslov", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The send intent rides inside the chooser as EXTRA_INTENT; the title appears both as the
        // chooser's title and as the send intent's subject.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Naslov", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Tekst\nhttps://maker-site.example/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", send.getType());
        // The stream URI must resolve through ShareProvider: the resolver reports image/png and
        // the first four bytes are the PNG file signature.
        Uri icon = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("image/png", activity.getContentResolver().getType(icon));
        try (InputStream png = activity.getContentResolver().openInputStream(icon)) {
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, png.readNBytes(4));
        }
    }

    @Test
    public void choosingABackupFolderKeepsItOnlyWhenPicked() throws Exception {
        Activity activity = launch();
        call(activity, "AndroidBackup", "chooseBackupFolder");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // A canceled pick without data must tell the page false and keep no folder; the second
        // attempt picks one and must tell it true.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.backupFolderReady(false)", lastScript(activity));
        assertEquals(false, call(activity, "AndroidBackup", "hasBackupFolder"));
        chooseFolder(activity);
        assertEquals("window.backupFolderReady(true)", lastScript(activity));
        assertEquals(true, call(activity, "AndroidBackup", "hasBackupFolder"));
    }

    @Test
    public void backupIsSavedToTheFolderAndLoadedBack() throws Exception {
        Activity activity = launch();
        // Without a picked folder, saving reports false and loading gives the empty string.
        assertEquals(false, call(activity, "AndroidBackup", "saveBackup", "{}"));
        assertEquals("", call(activity, "AndroidBackup", "loadBackup"));
        File dir = chooseFolder(activity);
        // The longer value, with non-ASCII text, is written first, so the later save of {} checks
        // the file is replaced in full, with no old bytes left after the new ones.
        String longer = "{\"grad\":\"Sarajevo – Čaršija\",\"lat\":43.8563}";
        assertEquals(true, call(activity, "AndroidBackup", "saveBackup", longer));
        // The backup lands two folders below the picked folder, made by the app through the
        // provider's createDocument.
        File file = new File(dir, "iT-Apps/iT-Vaktija/iT-Vaktija-AutoBackup.json");
        assertEquals(longer, Files.readString(file.toPath()));
        assertEquals(longer, call(activity, "AndroidBackup", "loadBackup"));
        assertEquals(true, call(activity, "AndroidBackup", "saveBackup", "{}"));
        assertEquals("{}", call(activity, "AndroidBackup", "loadBackup"));
        // One entry at each level after three saves: later saves reused the folders and file made
        // the first time.
        assertArrayEquals(new String[]{"iT-Apps"}, dir.list());
        assertArrayEquals(new String[]{"iT-Vaktija"}, new File(dir, "iT-Apps").list());
    }

    @Test
    public void backupIsRefusedToPagesThatAreNotTheApps() throws Exception {
        Activity activity = launch();
        chooseFolder(activity);
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // An outside URL reported as started makes the current page not the app's, so saving is
        // refused even with a folder picked.
        client.onPageStarted(view, "https://example.org/", null);
        assertEquals(false, call(activity, "AndroidBackup", "saveBackup", "{}"));
        // Visited history updates the current page too: back on PAGE saving works again, while
        // after an outside URL saving, loading, the folder check and the picker request are all
        // refused.
        client.doUpdateVisitedHistory(view, PAGE, false);
        assertEquals(true, call(activity, "AndroidBackup", "saveBackup", "{}"));
        client.doUpdateVisitedHistory(view, "https://example.org/", false);
        assertEquals(false, call(activity, "AndroidBackup", "saveBackup", "{}"));
        assertEquals("", call(activity, "AndroidBackup", "loadBackup"));
        assertEquals(false, call(activity, "AndroidBackup", "hasBackupFolder"));
        call(activity, "AndroidBackup", "chooseBackupFolder");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * ShadowFileChooserParams supplies parseResult, turning an OK result with data into a
     * one-element array and anything else into null.
     */
    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        Activity activity = launch();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        // Describes a single JSON file pick; only createIntent gives something the chooser can
        // start.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("application/json");
            }
            public int getMode() {
                return MODE_OPEN;
            }
            public String[] getAcceptTypes() {
                return new String[]{"application/json"};
            }
            public boolean isCaptureEnabled() {
                return false;
            }
            public CharSequence getTitle() {
                return null;
            }
            public String getFilenameHint() {
                return null;
            }
        };
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        Uri picked = Uri.parse("content://files/backup.json");
        // Two rounds, each answered with request code 301: a picked file reaches the page as a
        // one-element array, then a canceled pick reaches it as null.
        for (Intent result : new Intent[]{new Intent().setData(picked), null}) {
            assertTrue(chrome.onShowFileChooser(webView(activity), page, params));
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(301, chooser.requestCode);
            shadowOf(activity).receiveResult(chooser.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        // Two opens with no result between them: the second must answer the first's still waiting
        // callback with null, giving three answers in all, the last two null.
        assertTrue(chrome.onShowFileChooser(webView(activity), page, params));
        assertTrue(chrome.onShowFileChooser(webView(activity), page, params));
        assertEquals(3, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        assertNull(answers.get(1));
        assertNull(answers.get(2));
    }
}
