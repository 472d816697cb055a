/*
 * Hosts a bundled HTML page in a full-window WebView and gives its script two bridges: one to
 * close or share the app, and one to read and write a JSON backup inside a folder the user picks
 * through the storage access framework. Navigation callbacks keep appPageLoaded in step with the
 * current URL, and every bridge method checks it before doing any work. Asynchronous answers
 * travel through paired fields and request codes: fileCallback with FILE_CHOOSER, geoCallback and
 * geoOrigin with 401, and the picked tree with BACKUP_FOLDER. That tree's URI is stored in
 * preferences and reused by the backup methods, which work on
 * iT-Apps/iT-Vaktija/iT-Vaktija-AutoBackup.json.
 */
package ch.jaldanex.itvaktija;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class MainActivity extends Activity {
    private WebView webView;
    /**
     * Pending upload callback from the page. It is answered with the picker result in
     * onActivityResult, or with null when a newer chooser request replaces it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Geolocation prompt held while the runtime permission dialog is open, and cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Volatile because the navigation callbacks write it on the UI thread, while
     * JavascriptInterface methods read it on a WebView background thread.
     */
    private volatile boolean appPageLoaded;
    /**
     * Request codes that tell the two activity results apart in onActivityResult.
     */
    private static final int FILE_CHOOSER = 301;
    private static final int BACKUP_FOLDER = 302;
    /**
     * Preferences file and key holding the persisted tree URI string. An empty or missing value
     * means no backup folder has been chosen.
     */
    private static final String PREFS = "it_vaktija_backup";
    private static final String BACKUP_URI = "backup_uri";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.rgb(2, 10, 22));
        getWindow().setNavigationBarColor(Color.rgb(2, 10, 22));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(2, 10, 22));
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Applies the system bar and cutout insets as margins on the WebView, so page content
        // stays clear of the bars and the root background fills the margin area.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                int left;
                int right;
                int top;
                int bottom;
                // API 30 and later use typed insets that include the display cutout, while older
                // releases fall back to the system window insets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    left = systemBars.left;
                    top = systemBars.top;
                    right = systemBars.right;
                    bottom = systemBars.bottom;
                } else {
                    left = insets.getSystemWindowInsetLeft();
                    top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight();
                    bottom = insets.getSystemWindowInsetBottom();
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(left, top, right, bottom);
                webView.setLayoutParams(params);
                // Returns the insets unconsumed, so normal dispatch continues.
                return insets;
            }
        });
        setContentView(root);
        // Asks for an inset pass right away, so the margins are set for the first layout.
        root.requestApplyInsets();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // File URLs may not read other file URLs or cross-origin content, even though asset files
        // stay loadable.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Both bridges are exposed to the page's script as window.AndroidBackup and
        // window.AndroidApp.
        webView.addJavascriptInterface(new AndroidBackupBridge(), "AndroidBackup");
        webView.addJavascriptInterface(new AndroidAppBridge(), "AndroidApp");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The flag is recomputed at every page start and every history update, so it
                // follows the current URL, including back navigation.
                MainActivity.this.appPageLoaded = isAppPage(url);
                super.onPageStarted(view, url, favicon);
            }

            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                MainActivity.this.appPageLoaded = isAppPage(url);
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String scheme = url.getScheme();
                // Pages under the bundled www asset folder stay inside the WebView.
                if ("file".equals(scheme) && url.toString().startsWith("file:///android_asset/www/")) {
                    return false;
                }
                // Any scheme other than http and https goes to an external app. If no app can
                // handle it, the exception is ignored, and the navigation is still cancelled by
                // returning true.
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                // Links to this one host open externally rather than in the WebView.
                if ("maker-site.example".equals(url.getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                    return true;
                }
                // All other http and https pages load in the WebView itself.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // If permission is already granted, the origin is allowed without being retained
                // (the third argument is false), so the WebView asks again next session.
                if (MainActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                MainActivity.this.geoOrigin = origin;
                MainActivity.this.geoCallback = callback;
                // Requests fine and coarse location together. Only the first result, for fine
                // location, decides the answer.
                MainActivity.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 401);
            }

            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A still-pending callback is answered with null before it is replaced, so the
                // earlier request on the page is settled.
                if (MainActivity.this.fileCallback != null) {
                    MainActivity.this.fileCallback.onReceiveValue(null);
                }
                MainActivity.this.fileCallback = filePathCallback;
                try {
                    MainActivity.this.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER);
                    return true;
                } catch (Exception e) {
                    MainActivity.this.fileCallback = null;
                    return false;
                }
            }
        });
        // A fresh start loads the entry page. A recreated activity restores the WebView history
        // saved in onSaveInstanceState instead.
        if (savedInstanceState == null) {
            webView.loadUrl("file:///android_asset/www/it-vaktija.html");
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 401 && this.geoCallback != null) {
            // An empty result array, as on a cancelled request, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER && this.fileCallback != null) {
            // parseResult yields null on cancel, which the page receives as no files selected.
            this.fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            this.fileCallback = null;
        } else if (requestCode == BACKUP_FOLDER) {
            boolean ok = false;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri tree = data.getData();
                // Only the read and write bits of the returned flags are kept, because
                // takePersistableUriPermission accepts just those.
                int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    // Persisting the grant lets saveBackup and loadBackup reach the tree after a
                    // restart. If this throws, the previously stored URI stays as it was.
                    getContentResolver().takePersistableUriPermission(tree, flags);
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(BACKUP_URI, tree.toString()).apply();
                    ok = true;
                } catch (Exception ignored) {
                    ok = false;
                }
            }
            final boolean result = ok;
            // The page is always notified through window.backupFolderReady(true|false), including
            // on cancel. It is posted so it runs on the WebView's thread after the result is
            // handled.
            webView.post(new Runnable() {
                public void run() {
                    webView.evaluateJavascript("window.backupFolderReady(" + result + ")", null);
                }
            });
        }
    }

    private static boolean isAppPage(String url) {
        return url != null && url.startsWith("file:///android_asset/www/");
    }

    /**
     * Returns an existing child found by display name, otherwise creates a directory. A null from
     * createDocument becomes an exception that aborts saveBackup, which then returns false.
     */
    private Uri findOrCreateDirectory(Uri parent, String name) throws Exception {
        Uri child = findChild(parent, name);
        if (child != null) {
            return child;
        }
        child = DocumentsContract.createDocument(getContentResolver(), parent, DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (child != null) {
            return child;
        }
        throw new IllegalStateException("Directory could not be created");
    }

    /**
     * Looks for the first child of a tree document whose display name equals name. It returns null
     * when there is no match, when the query returns no cursor, or on any exception.
     */
    private Uri findChild(Uri parent, String name) {
        // parent must be a document URI built from a tree, because the children URI is derived
        // from its document id.
        String parentId = DocumentsContract.getDocumentId(parent);
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parent, parentId);
        String[] projection = new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        try {
            Cursor cursor = getContentResolver().query(childrenUri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            Uri childUri = null;
            try {
                while (cursor.moveToNext()) {
                    if (name.equals(cursor.getString(1))) {
                        childUri = DocumentsContract.buildDocumentUriUsingTree(parent, cursor.getString(0));
                        break;
                    }
                }
            } catch (Throwable error) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            cursor.close();
            return childUri;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Back steps through web history first. With no history left, a confirmation dialog is shown,
     * and its negative button only dismisses it.
     */
    public void onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            new AlertDialog.Builder(this).setTitle("iT-Vaktija").setMessage("Želite li zatvoriti aplikaciju?").setPositiveButton("DA", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            }).setNegativeButton("NE", null).show();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        // WebView state goes into the bundle that onCreate later hands to restoreState.
        this.webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    protected void onDestroy() {
        if (this.webView != null) {
            // Null check covers a destroy that happens before onCreate finished creating the view.
            this.webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Script-facing methods run on a background thread, so each one posts its UI work with
     * runOnUiThread.
     */
    private final class AndroidAppBridge {
        private AndroidAppBridge() {
        }

        @android.webkit.JavascriptInterface
        public void closeApp() {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Finishes the activity and also removes its task from the recent apps list.
                    MainActivity.this.finishAndRemoveTask();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void shareApp(final String title, final String text, final String url) {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    // Text and link are joined with a newline. A null argument becomes the text
                    // "null" through string concatenation.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
                    Uri iconUri = Uri.parse("content://ch.jaldanex.itvaktija.share/icon.png");
                    // The earlier text/plain type is overwritten, so the intent sends the text
                    // extras together with the icon as an image stream.
                    sendIntent.setType("image/png");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, iconUri);
                    // ClipData plus the read grant lets the receiving app open the content URI for
                    // the icon.
                    sendIntent.setClipData(ClipData.newRawUri("iT-Vaktija", iconUri));
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    MainActivity.this.startActivity(Intent.createChooser(sendIntent, title));
                }
            });
        }
    }

    private final class AndroidBackupBridge {
        private AndroidBackupBridge() {
        }

        @android.webkit.JavascriptInterface
        public String loadBackup() {
            if (!MainActivity.this.appPageLoaded) {
                return "";
            }
            try {
                String encoded = MainActivity.this.getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).getString(MainActivity.BACKUP_URI, "");
                if (encoded.isEmpty()) {
                    return "";
                }
                Uri tree = Uri.parse(encoded);
                // Turns the stored tree URI into the document URI of its root, which findChild
                // needs as a parent.
                Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                Uri itApps = MainActivity.this.findChild(root, "iT-Apps");
                if (itApps == null) {
                    return "";
                }
                Uri folder = MainActivity.this.findChild(itApps, "iT-Vaktija");
                if (folder == null) {
                    return "";
                }
                Uri file = MainActivity.this.findChild(folder, "iT-Vaktija-AutoBackup.json");
                if (file == null) {
                    return "";
                }
                InputStream input = MainActivity.this.getContentResolver().openInputStream(file);
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    if (input == null) {
                        output.close();
                        return "";
                    }
                    // Copies the stream in 8 KB chunks until read returns -1, then decodes the
                    // whole content as UTF-8.
                    byte[] buffer = new byte[8192];
                    int r;
                    while ((r = input.read(buffer)) != -1) {
                        output.write(buffer, 0, r);
                    }
                    String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
                    output.close();
                    input.close();
                    return text;
                } catch (Throwable error) {
                    try {
                        input.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            } catch (Exception e) {
                return "";
            }
        }

        @android.webkit.JavascriptInterface
        public boolean saveBackup(String json) {
            if (!MainActivity.this.appPageLoaded) {
                return false;
            }
            String encoded = MainActivity.this.getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).getString(MainActivity.BACKUP_URI, "");
            if (encoded.isEmpty()) {
                return false;
            }
            try {
                Uri tree = Uri.parse(encoded);
                Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                folder = MainActivity.this.findOrCreateDirectory(folder, "iT-Apps");
                folder = MainActivity.this.findOrCreateDirectory(folder, "iT-Vaktija");
                Uri file = MainActivity.this.findChild(folder, "iT-Vaktija-AutoBackup.json");
                if (file == null) {
                    file = DocumentsContract.createDocument(MainActivity.this.getContentResolver(), folder, "application/json", "iT-Vaktija-AutoBackup.json");
                }
                if (file == null) {
                    return false;
                }
                // Mode "wt" truncates the file, so a shorter JSON leaves no trailing bytes from an
                // older backup.
                OutputStream output = MainActivity.this.getContentResolver().openOutputStream(file, "wt");
                if (output != null) {
                    try {
                        // A null json throws NullPointerException here, which is rethrown and
                        // turned into false by the outer catch.
                        output.write(json.getBytes(StandardCharsets.UTF_8));
                    } catch (Throwable error) {
                        try {
                            output.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                    output.close();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        @android.webkit.JavascriptInterface
        public boolean hasBackupFolder() {
            if (!MainActivity.this.appPageLoaded) {
                return false;
            }
            return !MainActivity.this.getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).getString(MainActivity.BACKUP_URI, "").isEmpty();
        }

        @android.webkit.JavascriptInterface
        public void chooseBackupFolder() {
            if (!MainActivity.this.appPageLoaded) {
                return;
            }
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // Read, write, persistable and prefix grants are requested so the chosen tree
                    // can be persisted and its descendants accessed.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    MainActivity.this.startActivityForResult(intent, MainActivity.BACKUP_FOLDER);
                }
            });
        }
    }
}
