/*
 * Displays bundled HTML rule pages from the app's assets in a WebView, styled by the saved theme,
 * zoom and font-size settings. The page to open comes from the launching intent's "tag" extra, or
 * is an index page when that extra is absent. Each time a page finishes loading, the inner client
 * matches its URL against known page names. This sets the shared sectionNumber and the action bar
 * title. It also shows or hides two menu items that open exam and education activities for that
 * section. Because the menu may be created before or after the first page finishes, both the menu
 * callback and the client store or check the shared menu-item fields.
 */
package com.calronix.examgibddlight;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PDDActivity extends ActionBarActivity {
    /**
     * Shared by onCreate, the back handling and the inner client; it is assigned in onCreate
     * before any page loads.
     */
    public WebView webView;
    /**
     * Kept so the inner client can retitle the bar after each page load.
     */
    public ActionBar actionBar;


    List<String> headers = new ArrayList<String>();
    List<String> links =  new ArrayList<String>();

    /**
     * Written only by onPageFinished and read by the menu code; 0 means the current page has no
     * linked exam or education screen.
     */
    public int sectionNumber = 0;

    /**
     * Both stay null until onCreateOptionsMenu runs, which is why onPageFinished checks them
     * before use.
     */
    public MenuItem examMenuItem;
    public MenuItem educMenuItem;

    /**
     * Asset path relative to assetUrlPrefix, possibly carrying a "#fragment"; in the dark theme it
     * is rewritten to the "_d" variant before loading.
     */
    public String pageTag;

    /**
     * True only when the intent's "showbutton" extra is exactly 1; a missing extra counts as 0, so
     * the exam and education items are never shown.
     */
    public boolean showbutton = false;


    /**
     * Prefix for asset URLs; shouldInterceptRequest also uses it to recognise which requests it
     * may serve itself.
     */
    public static String assetUrlPrefix = "file:///android_asset/";

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's page history; the activity closes only when there is no
        // earlier page.
        if (webView.canGoBack() == true){
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings must be loaded first because the theme chosen from them has to be applied
        // before super.onCreate and setContentView inflate any views.
        Settings.loadSettings(this);

        // theme 1 selects the light theme. The dark value 2 is also what selects the "_d" page
        // variants and the dark background colour below.
        if (Settings.theme == 1)
            setTheme(R.style.AppTheme);
        else
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdd);

        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setSubtitle(R.string.theory);

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_holo_light));

        // setStatusBarColor and setNavigationBarColor exist only from API 21, so older devices
        // keep the theme's bar colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#6E6E6E"));
            window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
        }

        webView = (WebView) findViewById(R.id.webPDD);
        // JavaScript is enabled for the pages in the WebView.
        webView.getSettings().setJavaScriptEnabled(true);

        // Only theme 2 gets the dark background; any other theme value gets the light one.
        if (Settings.theme == 2) webView.setBackgroundColor(Color.parseColor("#2d2c2d"));
        else webView.setBackgroundColor(Color.parseColor("#F7F7F7"));

        // Below API 16 this overrides the theme colour just set with an almost fully transparent
        // one (alpha 1 of 255). On API 11–15 the view is also moved to a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Cached copies are used whenever present, even if expired; the network is consulted only
        // on a cache miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // The zoom setting, when on, enables pinch zoom.
        if (Settings.zoomEnabled != 0) {
            //----- для масштабирования пальцами
            webView.getSettings().setBuiltInZoomControls(true);
        }

        // A value of 0, or any value outside 0–4 since there is no default case, leaves the
        // WebView's own default font size.
        switch (Settings.fontSize) {
            case  0: break;//---автоматический
            case  1: webView.getSettings().setDefaultFontSize(18); break; //--- мелкий
            case  2: webView.getSettings().setDefaultFontSize(22); break; //--- средний
            case  3: webView.getSettings().setDefaultFontSize(24); break; //--- большой
            case  4: webView.getSettings().setDefaultFontSize(27); break; //--- огромный
         }

        // The client is attached before any loadUrl call so that onPageFinished also sees the
        // first page.
        webView.setWebViewClient(new PageWebViewClient());

        Intent intent = getIntent();

        // May be null when the extra is absent, which selects the index page below.
        pageTag = intent.getStringExtra("tag");
        showbutton =  intent.getIntExtra("showbutton", 0) == 1;

        // Every ".html" in the tag is rewritten, for example "pdd6.html#p3" becomes
        // "pdd6_d.html#p3", so any fragment survives the change.
        if (Settings.theme == 2 && pageTag != null){
            pageTag = pageTag.replace(".html", "_d.html");
        }

        if (pageTag != null) {
            // The load is deferred by 400 ms; the runnable reads the pageTag field when it runs,
            // not when it is posted. The index page below, by contrast, loads immediately.
            webView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl(assetUrlPrefix + pageTag);
                                    }
                                }
                , 400);
        } else {
            // With no tag, theme 1 opens the light index page and any other theme opens the dark
            // one.
            if (Settings.theme == 1)
                webView.loadUrl(assetUrlPrefix + "index.html");
            else
                webView.loadUrl(assetUrlPrefix + "index_d.html");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A separate menu resource is used for each theme, chosen with the same theme == 1 test as
        // in onCreate.
        if (Settings.theme == 1)
            getMenuInflater().inflate(R.menu.pdd, menu);
        else
            getMenuInflater().inflate(R.menu.pdd_d, menu);


        // Stored so that onPageFinished can later toggle their visibility.
        examMenuItem = menu.findItem(R.id.menu_exam);
        educMenuItem = menu.findItem(R.id.menu_educ);

        // Hides both items unless a section page has already finished loading with showbutton on.
        // This covers the case where onPageFinished ran before the menu existed and could not
        // touch the items.
        if (sectionNumber == 0 || showbutton == false ){
            examMenuItem.setVisible(false);
            educMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button leaves the activity directly through the superclass, skipping the WebView
        // history that the overridden onBackPressed would walk.
        if (id == android.R.id.home){
            super.onBackPressed();
            return true;
        }

        // The test passes when a section is set or when showbutton is off; only sectionNumber 0
        // with showbutton on is refused. The items are visible only when both sectionNumber != 0
        // and showbutton hold, so a visible item always passes.
        if (id == R.id.menu_exam && ((sectionNumber != 0) || !showbutton) ) {
            Intent intent = new Intent(this, ExamActivityFrag.class);

            // The section is sent offset by 100; for example the "pdd13" page sets sectionNumber
            // 12, so the extra is 112.
            intent.putExtra("number", sectionNumber + 100);


            PDDActivity.this.startActivity(intent);
            return true;
        }

        // Same rule and the same offset number as the exam item, but this one opens
        // EducationActivity.
        if (id == R.id.menu_educ && ((sectionNumber != 0) || !showbutton) ) {
            Intent intent = new Intent(this, EducationActivity.class);

            intent.putExtra("number", sectionNumber + 100);


            PDDActivity.this.startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Runs on each navigation inside the WebView. It retitles the activity and updates the shared
     * section state, serves asset URLs that carry a fragment, and keeps every link inside the same
     * view.
     */
    public class PageWebViewClient extends  WebViewClient{
        /**
         * Notify the host application that the current page has finished loading.
         *
         * @param view WebView: The WebView that initiated the callback.
         * @param url  String: The url of the page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            // Stays empty when no known page name matches, which selects the generic title below.
            String newtitle = "";
            // Matches on a name followed by "." or "_d.", so "pdd1." cannot match "pdd10.html"
            // through "pdd19.html", where a digit follows "pdd1". The test is indexOf > 0, and any
            // asset URL has the prefix before the name, so the name is never at index 0.
            if (url.indexOf("pdd1.")>0 || url.indexOf("pdd1_d.")>0) {
                sectionNumber = 1;
                newtitle="1. Общие положения";
            } else if (url.indexOf("pdd2.")>0 || url.indexOf("pdd2_d.")>0) {
                sectionNumber = 2;
                newtitle="2. Общие обязанности водителей";
            } else if (url.indexOf("pdd3.")>0 || url.indexOf("pdd3_d.")>0) {
                sectionNumber = 3;
                newtitle="3. Применение специальных сигналов";
            } else if (url.indexOf("pdd4.")>0 || url.indexOf("pdd4_d.")>0) {
                sectionNumber = 4;
                newtitle="4. Обязанности пешеходов";
            } else if (url.indexOf("pdd5.")>0 || url.indexOf("pdd5_d.")>0) {
                // Chapter 5 maps to 0, so the later chapters are shifted by one: pdd6 gives 5 and
                // so on up to pdd23, which gives 22.
                sectionNumber = 0;
                newtitle="5. Обязанности пассажиров";
            } else if (url.indexOf("pdd6.")>0 || url.indexOf("pdd6_d.")>0) {
                sectionNumber = 5;
                newtitle="6. Сигналы светофора и регулировщика";
            } else if (url.indexOf("pdd7.")>0 || url.indexOf("pdd7_d.")>0) {
                sectionNumber = 6;
                newtitle="7. Применение аварийной сигнализации и знака аварийной остановки";
            } else if (url.indexOf("pdd8.")>0 || url.indexOf("pdd8_d.")>0) {
                sectionNumber = 7;
                newtitle="8. Начало движения, маневрирование";
            } else if (url.indexOf("pdd9.")>0 || url.indexOf("pdd9_d.")>0) {
                sectionNumber = 8;
                newtitle="9. Расположение транспортных средств на проезжей части";
            } else if (url.indexOf("pdd10.")>0 || url.indexOf("pdd10_d.")>0) {
                sectionNumber = 9;
                newtitle="10. Скорость движения";
            } else if (url.indexOf("pdd11.")>0 || url.indexOf("pdd11_d.")>0) {
                sectionNumber = 10;
                newtitle="11. Обгон, опережение, встречный разъезд";
            } else if (url.indexOf("pdd12.")>0 || url.indexOf("pdd12_d.")>0) {
                sectionNumber = 11;
                newtitle="12. Остановка и стоянка";
            } else if (url.indexOf("pdd13.")>0 || url.indexOf("pdd13_d.")>0) {
                sectionNumber = 12;
                newtitle="13. Проезд перекрестков";
            } else if (url.indexOf("pdd14.")>0 || url.indexOf("pdd14_d.")>0) {
                sectionNumber = 13;
                newtitle="14. Пешеходные переходы и места остановок маршрутных транспортных средств";
            } else if (url.indexOf("pdd15.")>0 || url.indexOf("pdd15_d.")>0) {
                sectionNumber = 14;
                newtitle="15. Движение через железнодорожные пути";
            } else if (url.indexOf("pdd16.")>0 || url.indexOf("pdd16_d.")>0) {
                sectionNumber = 15;
                newtitle="16. Движение по автомагистралям";
            } else if (url.indexOf("pdd17.")>0 || url.indexOf("pdd17_d.")>0) {
                sectionNumber = 16;
                newtitle="17. Движение в жилых зонах";
            } else if (url.indexOf("pdd18.")>0 || url.indexOf("pdd18_d.")>0) {
                sectionNumber = 17;
                newtitle="18. Приоритет маршрутных транспортных средств";
            } else if (url.indexOf("pdd19.")>0 || url.indexOf("pdd19_d.")>0) {
                sectionNumber = 18;
                newtitle="19. Пользование внешними световыми приборами и звуковыми сигналами";
            } else if (url.indexOf("pdd20.")>0 || url.indexOf("pdd20_d.")>0) {
                sectionNumber = 19;
                newtitle="20. Буксировка механических транспортных средств";
            } else if (url.indexOf("pdd21.")>0 || url.indexOf("pdd21_d.")>0) {
                sectionNumber = 20;
                newtitle="21. Учебная езда";
            } else if (url.indexOf("pdd22.")>0 || url.indexOf("pdd22_d.")>0) {
                sectionNumber = 21;
                newtitle="22. Перевозка людей";
            } else if (url.indexOf("pdd23.")>0 || url.indexOf("pdd23_d.")>0) {
                sectionNumber = 22;
                newtitle="23. Перевозка грузов";
            } else if (url.indexOf("pdd24.")>0 || url.indexOf("pdd24_d.")>0) {
                // Chapters 24–26 have no linked section; numbering resumes at 26 for the first
                // "znak" page.
                sectionNumber = 0;
                newtitle="24. Дополнительные требования к движению велосипедистов и водителей мопедов";
            } else if (url.indexOf("pdd25.")>0 || url.indexOf("pdd25_d.")>0) {
                sectionNumber = 0;
                newtitle="25. Дополнительные требования к движению гужевых повозок, а также к прогону животных";
            } else if (url.indexOf("pdd26.")>0 || url.indexOf("pdd26_d.")>0) {
                sectionNumber = 0;
                newtitle="26. Нормы времени управления транспортным средством и отдыха";
            } else if (url.indexOf("znak1.")>0 || url.indexOf("znak1_d.")>0) {
                // The eight "znak" pages map to 26–33 and the two "razm" pages to 34–35.
                sectionNumber = 26;
                newtitle="1. Предупреждающие знаки";
            } else if (url.indexOf("znak2.")>0 || url.indexOf("znak2_d.")>0) {
                sectionNumber = 27;
                newtitle="2. Знаки приоритета";
            } else if (url.indexOf("znak3.")>0 || url.indexOf("znak3_d.")>0) {
                sectionNumber = 28;
                newtitle="3. Запрещающие знаки";
            } else if (url.indexOf("znak4.")>0 || url.indexOf("znak4_d.")>0) {
                sectionNumber = 29;
                newtitle="4. Предписывающие знаки";
            } else if (url.indexOf("znak5.")>0 || url.indexOf("znak5_d.")>0) {
                sectionNumber = 30;
                newtitle="5. Знаки особых предписаний";
            } else if (url.indexOf("znak6.")>0 || url.indexOf("znak6_d.")>0) {
                sectionNumber = 31;
                newtitle="6. Информационные знаки";
            } else if (url.indexOf("znak7.")>0 || url.indexOf("znak7_d.")>0) {
                sectionNumber = 32;
                newtitle="7. Знаки сервиса";
            } else if (url.indexOf("znak8.")>0 || url.indexOf("znak8_d.")>0) {
                sectionNumber = 33;
                newtitle="8. Знаки дополнительной информации (таблички)";
            } else if (url.indexOf("razm1.")>0 || url.indexOf("razm1_d.")>0) {
                sectionNumber = 34;
                newtitle="1. Горизонтальная разметка";
            } else if (url.indexOf("razm2.")>0 || url.indexOf("razm2_d.")>0) {
                sectionNumber = 35;
                newtitle="2. Вертикальная разметка";
            } else if (url.indexOf("dopusk.")>0 || url.indexOf("dopusk_d.")>0) {
                // These remaining named pages get a title but no linked section.
                sectionNumber = 0;
                newtitle="Основные положения по допуску транспортных средств к эксплуатации и обязанности должностных лиц по обеспечению безопасности дорожного движения";
            } else if (url.indexOf("neispr.")>0 || url.indexOf("neispr_d.")>0) {
                sectionNumber = 0;
                newtitle="Перечень неисправностей и условий, при которых запрещается эксплуатация транспортных средств";
            } else if (url.indexOf("koap.")>0 || url.indexOf("koap_d.")>0) {
                sectionNumber = 0;
                newtitle="Выдержки из Кодекса РФ об административных правонарушениях (КоАП РФ)";
            } else if (url.indexOf("ugl.")>0 || url.indexOf("ugl_d.")>0) {
                sectionNumber = 0;
                newtitle="Выдержки из Уголовного кодекса РФ (УК РФ)";
            } else if (url.indexOf("zakon.")>0 || url.indexOf("zakon_d.")>0) {
                sectionNumber = 0;
                newtitle="Выдержки из Федерального закона \"О безопасности дорожного движения\"";
            } else if (url.indexOf("perechen.")>0 || url.indexOf("perechen_d.")>0) {
                sectionNumber = 0;
                newtitle="Перечень состояний, при которых оказывается первая помощь";
            } else if (url.indexOf("rekomend.")>0 || url.indexOf("rekomend_d.")>0) {
                sectionNumber = 0;
                newtitle="Рекомендации по применению аптечки первой помощи (автомобильной)";
            } else if (url.indexOf("sostav.")>0 || url.indexOf("sostav_d.")>0) {
                sectionNumber = 0;
                newtitle="Состав аптечки первой помощи (автомобильной)";
            } else {
                // Any other page, including both index pages, clears the section and leaves the
                // title empty.
                sectionNumber = 0;
            }

            // An unrecognised page gets the generic title with the theory subtitle; a recognised
            // one gets the theory title with the page's own name as subtitle.
            if (newtitle.equals(""))
            {
                actionBar.setTitle(R.string.pdd);
                actionBar.setSubtitle(R.string.theory);
            } else {
                actionBar.setTitle(R.string.theory);
                actionBar.setSubtitle(newtitle);
            }

            // The items are null if the menu has not been created yet; in that case
            // onCreateOptionsMenu applies its hiding rule when it runs.
            if (examMenuItem != null && educMenuItem != null) {
                // Both items are shown only for a nonzero section when the intent enabled the
                // buttons; every other case hides them.
                if ((sectionNumber != 0) && showbutton) {
                    examMenuItem.setVisible(true);
                    educMenuItem.setVisible(true);
                } else {
                    examMenuItem.setVisible(false);
                    educMenuItem.setVisible(false);
                }
            }

        }


        /**
         * Notify the host application of a resource request and allow the
         * application to return the data.  If the return value is null, the WebView
         * will continue to load the resource as usual.  Otherwise, the return
         * response and data will be used.
         *
         * @param view The {@link WebView} that is requesting the resource
         * @param url  The raw url of the resource
         * @return A {@link WebResourceResponse} containing the response information or null
         * if the WebView should load the resource itself
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            try {
                // Only asset URLs containing "#" are served here. Every other request falls
                // through to return null, and the WebView loads it as usual.
                if (url.startsWith(assetUrlPrefix) && url.contains("#")) {
                    String fileName = url.replace(assetUrlPrefix, "");

                    //----- что бы убрать #smth
                    InputStream in = getAssets().open(fileName.substring(0, fileName.indexOf("#")));
                    // The stream is labelled HTML in UTF-8 whatever the file's extension.
                    return new WebResourceResponse("text/html", "utf-8", in);
                }
            } catch (IOException e) {
                // An asset that cannot be opened is only logged; the method then returns null, so
                // the WebView tries the URL itself.
                Log.e("PDDActivity", "shouldInterceptRequest", e);
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every URL, including external links, is loaded in this same view. Returning true
            // stops the WebView from handling the request itself, and each page joins the history
            // that onBackPressed walks.
            view.loadUrl(url);

            return true;
        }

    };

}
