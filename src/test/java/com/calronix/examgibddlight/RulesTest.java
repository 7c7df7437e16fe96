/*
 * Robolectric tests of the rules reader and the full-screen picture viewer. Robolectric's WebView
 * loads and renders nothing, so the tests drive it by calling its WebViewClient callbacks
 * directly, and open imitates a link tap in three steps. The assertions then read the action bar,
 * the menu items and the intents the activity started. The dark-theme test stores the theme before
 * the screen starts, so the value is in place when the screen reads its settings.
 */
package com.calronix.examgibddlight;

import static com.calronix.examgibddlight.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import uk.co.senab.photoview.PhotoView;

/** The rules text in the WebView, and the full-screen picture. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    public Context context;

    @Before
    public void setUp() {
        // Runs before each test so that AsyncTask work is synchronous and the bundled database
        // exists before any screen queries it.
        context = app();
    }

    /**
     * Imitates following a link to page. The override callback gets the URL first, as a real tap
     * would. The URL is then added to the shadow's history, so a later back press has somewhere to
     * go. onPageFinished comes last, and the tests expect the titles and the menu to change there.
     */
    public static void open(WebView web, String page) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, PDDActivity.assetUrlPrefix + page);
        shadowOf(web).pushEntryToHistory(PDDActivity.assetUrlPrefix + page);
        client.onPageFinished(web, PDDActivity.assetUrlPrefix + page);
    }

    @Test
    public void indexPagesTitlesHistoryAndSectionMenu() throws Exception {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnPDD).performClick();
        PDDActivity rules = follow(main, PDDActivity.class);
        WebView web = (WebView) rules.findViewById(R.id.webPDD);
        // The index page is the first one loaded, and the exam menu item starts hidden on it.
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(rules.examMenuItem.isVisible());

        // The index URL is pushed into history by hand, because recording the last loaded URL adds
        // no history entry. With this entry and the one open adds, the first back press goes back
        // and the second finishes the screen.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        open(web, "pdd1.html");
        // Section 1 is expected to send topic number 101 from both the exam menu item and the
        // education menu item.
        assertEquals("Правила дорожного движения", rules.getSupportActionBar().getTitle());
        assertEquals("1. Общие положения", rules.getSupportActionBar().getSubtitle());
        assertTrue(rules.examMenuItem.isVisible());
        shadowOf(rules).clickMenuItem(R.id.menu_exam);
        Intent exam = shadowOf(rules).getNextStartedActivity();
        assertEquals(ExamActivityFrag.class.getName(), exam.getComponent().getClassName());
        assertEquals(101, exam.getIntExtra("number", 0));
        shadowOf(rules).clickMenuItem(R.id.menu_educ);
        assertEquals(101, shadowOf(rules).getNextStartedActivity().getIntExtra("number", 0));

        // An anchored URL must still be served from the page's asset file, so the body has to
        // contain the element id that the fragment points at.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "file:///android_asset/pdd1.html#1.2");
        assertTrue(read(page.getData()).contains("id=\"1.2\""));

        rules.onBackPressed();
        assertFalse(rules.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        rules.onBackPressed();
        assertTrue(rules.isFinishing());
    }

    @Test
    public void commentLinkOpensItsPageInTheDarkTheme() {
        // Theme value 2 is expected to turn the koap.html link into koap_d.html while keeping the
        // #12.5 anchor.
        setting("tema", 2);
        PDDActivity rules = start(PDDActivity.class, new Intent(context, PDDActivity.class).putExtra("tag", "koap.html#12.5"));
        // The page load is posted with a delay, so the main looper is advanced 500 ms before the
        // URL is checked.
        after(500);
        WebView web = (WebView) rules.findViewById(R.id.webPDD);
        assertEquals("file:///android_asset/koap_d.html#12.5", shadowOf(web).getLastLoadedUrl());
        // onPageFinished is called by hand because the shadow WebView never reaches it on its own;
        // the subtitle is set there.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("Выдержки из Кодекса РФ об административных правонарушениях (КоАП РФ)", rules.getSupportActionBar().getSubtitle());
        assertFalse(rules.examMenuItem.isVisible());
    }

    @Test
    public void fullScreenPicture() {
        // The src extra is passed as a name; the test expects a drawable to be shown with zoom
        // enabled.
        FullScreenActivity full = start(FullScreenActivity.class, new Intent(context, FullScreenActivity.class).putExtra("src", "pic_alt"));
        PhotoView photo = (PhotoView) full.findViewById(R.id.iv_photo);
        assertNotNull(photo.getDrawable());
        assertTrue(photo.canZoom());
        assertEquals("Изображение", full.getSupportActionBar().getTitle());
    }

    /**
     * Drains the stream into memory and decodes it as UTF-8, so Cyrillic page text compares
     * correctly; the stream is not closed here.
     */
    public static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
