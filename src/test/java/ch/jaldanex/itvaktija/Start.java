package ch.jaldanex.itvaktija;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a device would and prints what it shows: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The activity's WebView, found in its view tree as the app puts it there. */
    static WebView webView(Activity activity) {
        // Assumes the root container is content's first child and the WebView is its first child;
        // another layout breaks this cast.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Launches the app through its launch intent and reports its page as started, as the WebView does. */
    static Activity launch() throws Exception {
        // Uses the manifest's launcher entry, so the test starts whichever activity the device
        // would.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ch.jaldanex.itvaktija");
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        WebView view = webView(activity);
        // Robolectric's WebView calls no client on load, so the start is reported here with the
        // loaded URL, which the backup bridge checks.
        shadowOf(view).getWebViewClient().onPageStarted(view, view.getUrl(), null);
        return activity;
    }

    @Test
    public void start() throws Exception {
        ShadowWebView web = shadowOf(webView(launch()));
        System.out.println("page: " + web.getLastLoadedUrl());
        for (String name : new String[]{"AndroidBackup", "AndroidApp"}) {
            System.out.println("interface " + name + ": " + web.getJavascriptInterface(name));
        }
    }
}
