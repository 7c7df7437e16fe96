/*
 * Shows a menu panel at a screen point passed in through the launching intent, with buttons that
 * open the education, statistics and exam screens. onCreate reads the point and ticket number,
 * binds the views, picks theme icons, registers this activity as the touch listener and calls
 * positionPanel. positionPanel centres the inner layout on the point after a short delay and only
 * then reveals the outer layout. onTouch sends the ticket number to the chosen screen, and a touch
 * anywhere else clears the saved ticket and closes the menu.
 */
package com.calronix.examgibddlight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Активити меню
 */
public class SelectActivity extends ActionBarActivity implements View.OnTouchListener{
    /**
     * Name of the preferences file that onTouch opens to write the "number_ticket" key.
     */
    public static final String APP_PREFERENCES = "settings";
    public SharedPreferences preferences;

    // Переменные для работы с логотипом
    public int ticketNumber;
    public RelativeLayout  selectLayout;
    public ImageView statisticsButton;
    public ImageView examButton;
    public ImageView educateButton;
    public ImageView topButton;
    /**
     * Inner layout holding the buttons; it is shifted onto the point, while selectLayout fills the
     * rest and catches touches outside it.
     */
    public RelativeLayout movingLayout;

    // При смене конфигурации меню закрывается
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        finish();
    }

    // Позиционирование строки выбора на позиции логотипа
    public final void positionPanel(final int x, final int y){

        // The delay lets the layout pass assign positions first, since getLeft, getTop and
        // getWidth read before layout would give unusable offsets.
        movingLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Moves the panel so the horizontal middle of the span from educateButton's
                    // left edge to examButton's right edge lands on x; e.g. educate left 10, exam
                    // left 110 and width 50 give a span of 150, so x = 200 yields (200 - 10) - 75
                    // = 115.
                    movingLayout.setTranslationX((x - educateButton.getLeft()) - ((examButton.getLeft() + examButton.getWidth() - educateButton.getLeft())/2));
                    // Vertical offset is y minus half the height from statisticsButton's top to
                    // topButton's bottom; e.g. both tops 0 and top height 40 give half 20, so y =
                    // 300 yields 280.
                    movingLayout.setTranslationY((y - (topButton.getTop() + topButton.getHeight()- statisticsButton.getTop())/2));
                }
                else{
                    // Translation setters need Honeycomb, so older versions move the layout bounds
                    // directly with the same offsets.
                    movingLayout.offsetTopAndBottom(y - (topButton.getTop() + topButton.getHeight()- statisticsButton.getTop())/2 );
                    movingLayout.offsetLeftAndRight((x - educateButton.getLeft()) - ((examButton.getLeft() + examButton.getWidth() - educateButton.getLeft())/2));
                }
                // Revealed only after the move, so the panel does not appear at its default spot
                // first.
                selectLayout.setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        // Получение координат логотипа
        int x = getIntent().getIntExtra("X", 0);
        int y = getIntent().getIntExtra("Y", 0);
        // Ticket number defaults to 1 when absent, and X and Y default to 0.
        ticketNumber = getIntent().getIntExtra("number", 1);

        selectLayout = (RelativeLayout) findViewById(R.id.loSelect);
        movingLayout = (RelativeLayout) findViewById(R.id.loSelect2);
        educateButton = (ImageView) findViewById(R.id.button4);
        examButton = (ImageView) findViewById(R.id.button3);
        statisticsButton = (ImageView) findViewById(R.id.btnLoad);
        topButton = (ImageView) findViewById(R.id.button2);

        // В зависимости от темы назначаем нужные иконки
        if(Settings.theme==2){
            statisticsButton.setImageDrawable(getResources().getDrawable(R.drawable.statistics_b_d));
            educateButton.setImageDrawable(getResources().getDrawable(R.drawable.educate_b_d));
            examButton.setImageDrawable(getResources().getDrawable(R.drawable.exam_b_d));
        }

        selectLayout.setOnTouchListener(this);
        movingLayout.setOnTouchListener(this);
        statisticsButton.setOnTouchListener(this);
        examButton.setOnTouchListener(this);
        educateButton.setOnTouchListener(this);

        // Установка цвета строки состояния и панели навигации
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#6E6E6E"));
            window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
        }

        // Called last, once every view used in the offset arithmetic has been bound.
        positionPanel(x, y);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Fetched on each touch so the editors below always write to the "settings" file.
        preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        Intent intent;
        SharedPreferences.Editor editor;
        switch (v.getId()){
            case R.id.button4:

                intent = new Intent(this, EducationActivity.class);
                intent.putExtra("number", ticketNumber);
                editor = preferences.edit();
                // -1 is written before opening education or statistics; the exam branch leaves the
                // key unchanged and passes showDop as false.
                editor.putInt("number_ticket", -1);
                editor.apply();
                startActivity(intent);
                break;

            case R.id.btnLoad:
                intent = new Intent(this, StatisticsActivity.class);
                intent.putExtra("number", ticketNumber);
                editor = preferences.edit();
                editor.putInt("number_ticket", -1);
                editor.apply();
                startActivity(intent);
                break;

            case R.id.button3:

                intent = new Intent(this, ExamActivityFrag.class);
                intent.putExtra("number", ticketNumber);
                intent.putExtra("showDop", false);
                startActivity(intent);
                break;

            // Reached for touches on selectLayout or movingLayout, that is, outside the three
            // buttons.
            default:
                editor = preferences.edit();
                editor.putInt("number_ticket", -1);
                editor.apply();
                finish();
                break;
        }

        // Returning false leaves the event unconsumed by this listener.
        return false;
    }
}
