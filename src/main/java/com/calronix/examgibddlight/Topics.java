/*
 * Maps a list position from 1 to 47 to the Russian title of a study topic and keeps both, so one
 * instance can back one row of the topic list. The constructor does all the work in one switch.
 * Titles for positions 38 and 39 also depend on the static Settings.category, so that field must
 * be set before instances are built, and instances made before a category change keep their old
 * titles.
 */
package com.calronix.examgibddlight;

import android.content.Context;

/**
 * Plain holder whose two public fields are read directly by TopicsAdapter: number keys the stored
 * results and is passed on when a topic is opened.
 */
public class Topics {
    public static final String APP_PREFERENCES = "settings";
    /**
     * number is the list position given to the constructor, not the rule section number in the
     * title; topic stays null whenever no case below sets it.
     */
    public int number; public String topic;

    /**
     * Any num outside 1 to 47 is still stored in number but matches no case, which leaves topic
     * null.
     */
    public Topics(Context context, int num) {

        this.number = num;

        switch (num) {
            case 1:
                topic = "п.1 Общие положения"; break;

             case 2:
                topic = "п.2 Общие обязанности водителей"; break;

             case 3:
                topic = "п.3 Применение специальных сигналов"; break;

             case 4:
                topic = "п.4 Обязанности пешеходов"; break;

             case 5:
                // From here on, positions run one behind the section numbers, so case 5 carries
                // section 6, and no case carries section 5.
                topic = "п.6 Сигналы светофора и регулировщика"; break;

             case 6:
                topic = "п.7 Применение аварийной сигнализации и знака аварийной остановки"; break;

             case 7:
                topic = "п.8 Начало движения, маневрирование"; break;

             case 8:
                topic = "п.9 Расположение ТС на проезжей части"; break;

             case 9:
                topic = "п.10 Скорость движения"; break;

             case 10:
                topic = "п.11 Обгон, опережение, встречный разъезд"; break;

             case 11:
                topic = "п.12 Остановка и стоянка"; break;

             case 12:
                topic = "п.13 Проезд перекрестков"; break;

             case 13:
                topic = "п.14 Пешеходные переходы и места остановки маршрутных ТС"; break;

             case 14:
                topic = "п.15 Движение через ж/д пути"; break;

             case 15:
                topic = "п.16 Движение по автомагистралям"; break;

             case 16:
                topic = "п.17 Движение в жилых зонах"; break;

             case 17:
                topic = "п.18 Приоритет маршрутных ТС"; break;

             case 18:
                topic = "п.19 Пользование внешними световыми приборами и звуковыми сигналами"; break;

             case 19:
                topic = "п.20 Буксировка механических ТС"; break;

            case 20:
                topic = "п.21 Учебная езда"; break;
            case 21:
                topic = "п.22 Перевозка людей"; break;
            case 22:
                topic = "п.23 Перевозка грузов"; break;
            case 23:
                topic = "Медицина"; break;

           case 24:
               topic = "Административная ответственность"; break;

           case 25:
               topic = "Основы безопасности"; break;

           case 26:
               topic = "1.Предупреждающие знаки"; break;

           case 27:
               topic = "2.Знаки приоритета"; break;

           case 28:
               topic = "3.Запрещающие знаки"; break;

           case 29:
               topic = "4.Предписывающие знаки"; break;

           case 30:
               topic = "5.Знаки особых предписаний"; break;

           case 31:
               topic = "6. Информационные знаки"; break;


           case 32:
               topic = "7. Знаки сервиса"; break;


           case 33:
               topic = "8. Знаки дополнительной информации (таблички)"; break;


           case 34:
               topic = "1. Горизонтальная разметка"; break;


           case 35:
               topic = "2. Вертикальная разметка"; break;


           case 36:
               topic = "100 самых сложных вопросов"; break;


           case 37:
               topic = "Марафон, 800 вопросов подряд"; break;

           // Topics 38 and 39 depend on the selected category
           case 38:
               // Category 1 or 2 gives the first title and category 3 or 4 the second; any other
               // category value leaves topic null for position 38.
               if (Settings.category == 1 || Settings.category == 2) {
                   topic = "Изменения от 1 июля 2015";

               }
               if (Settings.category == 3 || Settings.category == 4) {
                   topic = "Новые вопросы в билетах от 01.09.2016 г.";

               }
               break;

           case 39:
               // Categories 1 and 3 get the section 24 title and categories 2 and 4 the
               // question-set title; as with position 38, other values leave topic null.
               if (Settings.category == 1 || Settings.category == 3) {
                   topic = "п.24 Дополнительные требования к движению велосипедистов и водителей мопедов";

               }

               if (Settings.category == 2 || Settings.category == 4) {
                   topic = "Вопросы, не встречающиеся в категории ABM(A1B1)";

               }
               break;

           case 40:
               // Positions 40 to 47 each name a dated set of revised questions and do not depend
               // on the category.
               topic = "Вопросы с изменениями от 04.04.2017 г.";
                break;

           case 41:
                topic = "Вопросы с изменениями от 12.07.2017 г.";
                break;
           case 42:
                topic = "Вопросы с изменениями от 08.11.2017 г.";
                 break;

            case 43:
                topic = "Вопросы с изменениями от 03.01.2018 г.";
                break;
            case 44:
                topic = "Вопросы с изменениями от 18.03.2018 г.";
                break;
            case 45:
                topic = "Вопросы с изменениями от 10.04.2018 г.";
                break;
            case 46:
                topic = "Вопросы с изменениями от 21.12.2018 г.";
                break;


            case 47:
                topic = "Вопросы с изменениями от 02.01.2020 г.";
                break;
       }
   }
}
