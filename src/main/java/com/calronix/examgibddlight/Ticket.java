/*
 * Loads one quiz question and its answer counters from the SQLite "tickets" table into public
 * fields, builds ordered lists of (ticket, question) pairs for several quiz modes, and writes
 * progress counters back. Most list builders fill quests and then call loadQuestion on its first
 * entry, so the instance's fields always describe the current question. loadQuestion chooses its
 * query from the ticket number it is given: 41, 42, 43 and 137 are special lists, 100 and above
 * select a topic. The static Settings.category picks the ABCD row filter and whether the plain or
 * the "_cd" counter columns are read and written. loadAllTickets and saveAllTickets work as a pair
 * over the allTickets snapshot, and every database method closes the database before it returns or
 * rethrows.
 */
package com.calronix.examgibddlight;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Random;

public class Ticket implements Parcelable
{
    /**
     * Plain fields such as showQAll and rate belong to categories 1 and 3, the Cd fields to the
     * others. loadQuestion reads whichever column set matches Settings.category into the plain
     * fields, and only loadAllTickets fills both sets. valid is the 1-based number of the correct
     * answer (2 means answer2), variant holds the row's ABCD value, showQ counters are per
     * question and showT counters are per ticket.
     */
    public int ticket, question, valid, rate, rateCd, variant, showQAll, showQTrue, showTAll, showTTrue, showQAllCd, showQTrueCd, showTAllCd, showTTrueCd;

    /**
     * Defaults are empty strings, so display code sees "" rather than null before any question has
     * been loaded.
     */
    public String text = "", comment = "", comment2 = "", topic = "";
    public String answer1 = "", answer2 = "", answer3 = "", answer4 = "", answer5 = "", imageAlt = "", imageOrig = "", imageOrigCd = "", statistics; // statistics: entries answer;valid;time;imgId joined by '|'
    /**
     * Filled only by loadAllTickets and by unparcelling; loadQuestion reads the "statistics_cd"
     * column into statistics instead.
     */
    public String statisticsCd;

    public Context context;
    /**
     * The current run's questions in play order. Every builder (loadTicketQuests,
     * pickRandomTicket, generateRandomQuests and the list modes of loadQuestion) appends, and none
     * clears the list first.
     */
    public ArrayList<Quest> quests = new ArrayList<>();
    /**
     * Holds the five extra questions drawn by loadTopicQuests, each flagged as sample. That method
     * clears the list before drawing.
     */
    public ArrayList<Quest> sampleQuests = new ArrayList<>();
    /**
     * Snapshot used by loadAllTickets and saveAllTickets. Its 1884 slots must cover every row with
     * ticket up to 40.
     */
    public Ticket[] allTickets;

    /**
     * Turns a blob column into a string. The column name is passed as the second argument.
     */
    public Xor decryptor = new Xor();
    /**
     * Opened for each query and closed again at the end of each database method.
     */
    public DBHelper dbHelper;

    /**
     * The instance starts with no question loaded, so every field keeps its default until a loader
     * method runs.
     */
    public Ticket(Context context)
    {
        // The context is kept so later calls can build further Ticket and Tickets objects.
        this.context = context;
        dbHelper = new DBHelper(context);
    }

    /**
     * withContent is 1 here, so text, answers, comments and images are decrypted.
     */
    public Ticket(Context context, int ticket, int question)
    {
        this.context = context;
        dbHelper = new DBHelper(context);

        // Only upper bounds are checked. Above 20 or 40 nothing is loaded, and ticket and question
        // stay 0.
        if (question <= 20 && ticket <= 40)
        {
            this.ticket = ticket;
            this.question = question;
            loadQuestion(this.ticket, this.question, 1);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding a field means
     * changing both methods. context and dbHelper are not restored, so the database methods need
     * an instance made by one of the other constructors.
     */
    public Ticket(Parcel parcel)
    {
        ticket = parcel.readInt();
        question = parcel.readInt();
        valid = parcel.readInt();
        rate = parcel.readInt();
        rateCd = parcel.readInt();
        variant = parcel.readInt();
        showQAll = parcel.readInt();
        showQTrue = parcel.readInt();
        showTAll = parcel.readInt();
        showTTrue = parcel.readInt();
        showQAllCd = parcel.readInt();
        showQTrueCd = parcel.readInt();
        showTAllCd = parcel.readInt();
        showTTrueCd = parcel.readInt();
        text = parcel.readString();
        imageAlt = parcel.readString();
        imageOrig = parcel.readString();
        imageOrigCd = parcel.readString();
        answer1 = parcel.readString();
        answer2 = parcel.readString();
        answer3 = parcel.readString();
        answer4 = parcel.readString();
        answer5 = parcel.readString();
        comment = parcel.readString();
        comment2 = parcel.readString();
        topic = parcel.readString();
        statistics = parcel.readString();
        statisticsCd = parcel.readString();
        // sampleQuests comes before quests here, matching the order in writeToParcel.
        sampleQuests = parcel.createTypedArrayList(Quest.CREATOR);
        quests = parcel.createTypedArrayList(Quest.CREATOR);
    }

    /**
     * Parcelable requires this factory; createFromParcel rebuilds a ticket through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Ticket> CREATOR = new Parcelable.Creator<Ticket>()
    {
        @Override
        public Ticket createFromParcel(Parcel parcel)
        {
            return new Ticket(parcel);
        }

        @Override
        public Ticket[] newArray(int i)
        {
            return null;
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order here must stay the same as the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(ticket);
        parcel.writeInt(question);
        parcel.writeInt(valid);
        parcel.writeInt(rate);
        parcel.writeInt(rateCd);
        parcel.writeInt(variant);
        parcel.writeInt(showQAll);
        parcel.writeInt(showQTrue);
        parcel.writeInt(showTAll);
        parcel.writeInt(showTTrue);
        parcel.writeInt(showQAllCd);
        parcel.writeInt(showQTrueCd);
        parcel.writeInt(showTAllCd);
        parcel.writeInt(showTTrueCd);
        parcel.writeString(text);
        parcel.writeString(imageAlt);
        parcel.writeString(imageOrig);
        parcel.writeString(imageOrigCd);
        parcel.writeString(answer1);
        parcel.writeString(answer2);
        parcel.writeString(answer3);
        parcel.writeString(answer4);
        parcel.writeString(answer5);
        parcel.writeString(comment);
        parcel.writeString(comment2);
        parcel.writeString(topic);
        parcel.writeString(statistics);
        parcel.writeString(statisticsCd);
        parcel.writeTypedList(sampleQuests);
        parcel.writeTypedList(quests);
    }

    /**
     * Returns false without loading when the check fails. withContent 0 skips decryption of
     * images, text, answers and comments.
     */
    public boolean selectTicket(int ticket, int question, int withContent)
    {
        // Because ticket must be at most 40, the list numbers 41, 42, 43, 137 and 100 or more
        // can't be loaded through this method.
        if (question <= 20 && ticket <= 40)
        {
            this.ticket = ticket;
            this.question = question;
            loadQuestion(this.ticket, this.question, withContent);
            return true;
        }

        return false;
    }

    /**
     * Fills quests with wrongly answered questions in the active category, worst first, then loads
     * the first one with content. If none match, quests is left unchanged and only the image
     * fields are cleared.
     */
    public void loadWrongQuests()
    {
        // For list 41 the question argument is not used by the query.
        loadQuestion(41, 1, 1);

        if (quests.size() > 0)
        {
            loadQuestion(quests.get(0).ticket, quests.get(0).question, 1);
        }
    }

    /**
     * A list is built only for numbers where loadQuestion appends to quests (41, 43, 100 and
     * above, 137 included). For a plain ticket number the first call just loads question 1, and
     * quests is left as it was.
     */
    public void loadTicket(int ticket)
    {
        loadQuestion(ticket, 1, 1);

        if (quests.size() > 0)
        {
            loadQuestion(quests.get(0).ticket, quests.get(0).question, 1);
        }
    }

    /**
     * Appends questions 1 to 20 of the given ticket in order, then loads question 1 with content.
     */
    public void loadTicketQuests(int ticket)
    {
        for (int i = 0; i <=19; i++)
        {
            Quest quest = new Quest();
            quest.ticket = ticket;
            quest.question = i+1;
            quests.add(quest);
        }

        loadQuestion(quests.get(0).ticket, quests.get(0).question, 1);
    }

    /**
     * Draws five random questions from the given hyphen-separated topics within the active
     * category, leaving out the question at (ticket, question). Topics 36, 37 and 38 are removed
     * from the list first.
     */
    public void loadTopicQuests(int ticket, int question, String topics)
    {
        sampleQuests.clear();

        // Example: "-5-36-12-" becomes "-5-12-" here, then "5-12" after the trimming below, and it
        // splits into "5" and "12".
        String t = topics.replace("-36-", "-").
                replace("-37-", "-").
                replace("-38-", "-").
                replace("--", "-");

        // A lone "-" becomes empty. The split then yields one empty string, which adds no topic
        // clause.
        if (t.length() == 1) t = t.replace("-", "");
        // Removes the first and the last character, which are the hyphens that wrap the "-a-b-"
        // form.
        if (t.length() >= 1 && t.charAt(0) == '-') t = t.substring(1, t.length() - 1);

        String[] mTopicsFull = t.split("-");

        ArrayList<int[]> mQuests = new ArrayList<>();

        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // one LIKE condition per topic, joined with "or"
            String topicsWhere = "";
            // Hyphens on both sides of the number keep "-1-" from matching inside "-12-".
            for (int i = 0; i < mTopicsFull.length; i++)
            {
                if (!mTopicsFull[i].equals("")) topicsWhere = topicsWhere + " topic LIKE '%-" + mTopicsFull[i] + "-%'" + (i == mTopicsFull.length - 1 ? "" : " or ");
            }

            // Topic 37 is added to the pool when no topic is given, or when the single topic is
            // one of 4, 13, 16, 20, 21, 22, 32 or 35. Example: "13" gives "( topic LIKE '%-13-%'
            // or  topic LIKE '%-37-%')". The final clause drops only the row that is exactly the
            // given ticket and question.
            Cursor cursor = db.query("tickets", null, (Settings.category == 1 ? "(ABCD=1 or ABCD=3) and " :
                    (Settings.category == 3 ? "(ABCD=4 or ABCD=5) and " :
                            (Settings.category == 4 ? "(ABCD=4 or ABCD=6) and " : "(ABCD=2 or ABCD=3) and ")))+" ("+

                    (mTopicsFull.length == 0 || (mTopicsFull.length == 1 &&
                            (mTopicsFull[0].equals("") || mTopicsFull[0].equals("4") || mTopicsFull[0].equals("13") ||
                                    mTopicsFull[0].equals("16") || mTopicsFull[0].equals("20") || mTopicsFull[0].equals("21") || mTopicsFull[0].equals("22") ||
                                    mTopicsFull[0].equals("32") || mTopicsFull[0].equals("35") )) ? topicsWhere+(!topicsWhere.equals("") ? " or " : "")+" topic LIKE '%-37-%'" :  topicsWhere

                    )+") and (ticket<>"+ticket+" or question<>"+question+")", null, null, null, null);

            int ticketIndex = cursor.getColumnIndex("ticket");
            int questionIndex = cursor.getColumnIndex("question");

            if (cursor.moveToFirst())
            {
                do
                {
                    mQuests.add(new int[]{cursor.getInt(ticketIndex), cursor.getInt(questionIndex)});
                } while (cursor.moveToNext());
            }

            // The database is closed before the draw, which uses only the copied pairs.
            cursor.close();
            db.close();
            dbHelper.close();

            // Each pick removes its row, so the five samples are distinct. The pool must hold at
            // least five rows, because Random.nextInt throws IllegalArgumentException once the
            // list is empty.
            for (int i = 0; i < 5; i++)
            {
                Random random = new Random();
                int row = random.nextInt(mQuests.size());
                int[] currQuest = mQuests.get(row);
                mQuests.remove(row);

                Quest quest = new Quest();
                quest.ticket = currQuest[0];
                quest.question = currQuest[1];
                quest.sample = true;
                sampleQuests.add(quest);
            }

        }
        catch (SQLException e) {throw e;}
    }

    /**
     * Fields end up holding the last matching row, and the database is closed before returning.
     * withContent 0 skips all decryption.
     */
    public void loadQuestion(int ticket, int question, int withContent)
    {
        try
        {
            // Category filter used throughout: 1 gives ABCD 1 or 3, 3 gives 4 or 5, 4 gives 4 or
            // 6, and any other value gives 2 or 3. List 41 means the stored correct count is below
            // the shown count, and list 43 means a rate above 0. Example: ticket 105 matches
            // topics containing "-5-".
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // 41: questions answered wrong, 43: rated questions, 42: question without category filter,
            // >= 100: questions of topic (ticket - 100), 137: all questions of the category
            Cursor cursor = ticket == 41 ? db.query("tickets", null, (Settings.category != 1 && Settings.category != 3 ?
                    "(show_q_true_cd-show_q_all_cd)<0 and (ABCD="+ (Settings.category == 2 ? "2 or ABCD=3)" : "4 or ABCD=6)") :
                    "(show_q_true-show_q_all)<0 and (ABCD="+ (Settings.category == 1 ? "1 or ABCD=3)" : "4 or ABCD=5)")) , null, null, null, null) :

                    ticket == 43 ? db.query("tickets", null, (Settings.category != 1 && Settings.category != 3 ?
                    "rate_cd>0 and (ABCD="+ (Settings.category == 2 ? "2 or ABCD=3)" : "4 or ABCD=6)") :
                    "rate>0 and (ABCD="+ (Settings.category == 1 ? "1 or ABCD=3)" : "4 or ABCD=5)")) , null, null, null, null) :

                    ticket == 42 ? db.query("tickets", null, "ticket = "+ticket+" and question = "+question, null, null, null, null) :

                    ((ticket < 100 || ticket == 137) ? db.query("tickets", null, (Settings.category == 1 ? "(ABCD=1 or ABCD=3)" :
                            (Settings.category == 3 ? "(ABCD=4 or ABCD=5)" : (Settings.category == 4 ? "(ABCD=4 or ABCD=6)" : "(ABCD=2 or ABCD=3)"))) +
                            (ticket != 137 ? " and (ticket = "+ticket+" and question = "+question+")" : "" ), null, null, null, null) :
                            db.query("tickets", null, "("+ (Settings.category == 1 ? "ABCD=1 or ABCD=3" :
                            (Settings.category == 3 ? "ABCD=4 or ABCD=5" : (Settings.category == 4 ? "ABCD=4 or ABCD=6" : "ABCD=2 or ABCD=3"))) + ")" +
                            (" and (topic LIKE '%-" + (ticket-100) + "-%')"), null, null, null, null));

            // With no matching row only the image fields are reset. Text, answers and counters
            // keep their earlier values.
            if (cursor.moveToFirst())
            {
                int ticketIndex, questionIndex, rateIndex, showQAllIndex, showQTrueIndex, showTAllIndex, showTTrueIndex, imageAltIndex;
                int imageOrigIndex, imageOrigCdIndex, topicIndex, textIndex, answer1Index, answer2Index, answer3Index, answer4Index, answer5Index;
                int commentIndex, comment2Index, statisticsIndex, validIndex;

                ticketIndex = cursor.getColumnIndex("ticket");
                questionIndex = cursor.getColumnIndex("question");
                textIndex = cursor.getColumnIndex("text");
                imageAltIndex = cursor.getColumnIndex("image_alt");
                imageOrigIndex = cursor.getColumnIndex("image_orig");
                imageOrigCdIndex = cursor.getColumnIndex("image_orig_cd");
                topicIndex = cursor.getColumnIndex("topic");
                answer1Index = cursor.getColumnIndex("answer1");
                answer2Index = cursor.getColumnIndex("answer2");
                answer3Index = cursor.getColumnIndex("answer3");
                answer4Index = cursor.getColumnIndex("answer4");
                answer5Index = cursor.getColumnIndex("answer5");
                commentIndex = cursor.getColumnIndex("comment");
                comment2Index = cursor.getColumnIndex("comment2");
                // Categories other than 1 and 3 read the _cd columns into the plain fields, so
                // statistics, rate and the show counters always refer to the active category.
                statisticsIndex = (Settings.category != 1 && Settings.category != 3 ? cursor.getColumnIndex("statistics_cd") : cursor.getColumnIndex("statistics"));
                validIndex = cursor.getColumnIndex("valid");

                rateIndex = (Settings.category != 1 && Settings.category != 3 ? cursor.getColumnIndex("rate_cd") : cursor.getColumnIndex("rate"));

                showQAllIndex = (Settings.category != 1 && Settings.category != 3 ? cursor.getColumnIndex("show_q_all_cd") : cursor.getColumnIndex("show_q_all"));
                showQTrueIndex = (Settings.category != 1 && Settings.category != 3 ? cursor.getColumnIndex("show_q_true_cd") : cursor.getColumnIndex("show_q_true"));
                showTAllIndex = (Settings.category != 1 && Settings.category != 3 ? cursor.getColumnIndex("show_t_all_cd") : cursor.getColumnIndex("show_t_all"));
                showTTrueIndex = (Settings.category != 1 && Settings.category != 3 ? cursor.getColumnIndex("show_t_true_cd") : cursor.getColumnIndex("show_t_true"));

                do
                {
                    if (withContent != 0)
                    {
                        // A blob of one byte or less counts as no image and yields "".
                        imageAlt = (imageAltIndex != -1 && cursor.getBlob(imageAltIndex).length > 1 ? decryptor.decrypt(cursor.getBlob(imageAltIndex), "image_alt"): "");
                        imageOrig = (imageOrigIndex != -1 && cursor.getBlob(imageOrigIndex).length > 1 ? decryptor.decrypt(cursor.getBlob(imageOrigIndex), "image_orig") : "");
                        imageOrigCd = (imageOrigCdIndex != -1 && cursor.getBlob(imageOrigCdIndex).length > 1 ? decryptor.decrypt(cursor.getBlob(imageOrigCdIndex), "image_orig_cd") : "");
                    }

                    // Read in every mode, because the list 41 ratio below needs them.
                    showQAll = (showQAllIndex != -1 ? cursor.getInt(showQAllIndex) : 0);
                    showQTrue = (showQTrueIndex != -1 ? cursor.getInt(showQTrueIndex) : 0);

                    // The list modes (41, 42, 43 and 100 and above, 137 included) skip text,
                    // answers, comments, ticket counters, rate and valid, which keep their
                    // previous values.
                    if (!(ticket == 41 || ticket == 42 || ticket == 43 || ticket >= 100))
                    {
                        if (withContent != 0)
                        {
                            // Line breaks are stripped from the question and answer texts.
                            text = (textIndex != -1 ? decryptor.decrypt(cursor.getBlob(textIndex), "text").replace("\n", "") : "");
                            answer1 = (answer1Index != -1 ? decryptor.decrypt(cursor.getBlob(answer1Index), "answer1").replace("\n", "") : "");
                            answer2 = (answer2Index != -1 ? decryptor.decrypt(cursor.getBlob(answer2Index), "answer2").replace("\n", "") : "");
                            answer3 = (answer3Index != -1 ? decryptor.decrypt(cursor.getBlob(answer3Index), "answer3").replace("\n", "") : "");
                            answer4 = (answer4Index != -1 ? decryptor.decrypt(cursor.getBlob(answer4Index), "answer4").replace("\n", "") : "");
                            answer5 = (answer5Index != -1 ? decryptor.decrypt(cursor.getBlob(answer5Index), "answer5").replace("\n", "") : "");
                            // Statistics are stored as plain text and are not decrypted.
                            statistics = (statisticsIndex != -1 ? cursor.getString(statisticsIndex) : "");
                            comment = (commentIndex != -1 ? decryptor.decrypt(cursor.getBlob(commentIndex), "comment") : "");

                            // turn {...|...} references into links and images
                            while (comment.indexOf("{") > 0)
                            {
                                // code is the first "{...}" span including its braces, and the
                                // payload is the part between "|" and "}". String.replace swaps
                                // every copy of that span at once, so each pass removes one
                                // distinct code.
                                String code = comment.substring(comment.indexOf("{"), comment.indexOf("}") + 1);
                                String page = "", image = "";

                                // Later checks override earlier ones. "road_sign" also matches
                                // "road_sign_plate" codes, so those end up with page "znak" and a
                                // "z" image as well.
                                if (code.indexOf("adm_code") > 0) page = "koap";
                                if (code.indexOf("zakon") > 0) page = "zakon";
                                if (code.indexOf("ugl_code") > 0) page = "ugl";
                                if (code.indexOf("admission_list") > 0) page = "neispr";
                                if (code.indexOf("rekomend") > 0) page = "rekomend";
                                if (code.indexOf("sostav") > 0) page = "sostav";
                                if (code.indexOf("perechen") > 0) page = "perechen";
                                if (code.indexOf("dopusk_list") > 0) page = "dopusk";
                                if (code.indexOf("road_rule") > 0) page = "pdd";
                                // Example: "{road_marking|1.14}" gives image "r1.14.gif" and page
                                // "razm1.html_1.14".
                                if (code.indexOf("road_marking") > 0)
                                {
                                    image = "r" + code.substring(code.indexOf("|") + 1, code.indexOf("}")) + ".gif";
                                    page = "razm";
                                }
                                if (code.indexOf("road_sign_plate") > 0) page = "znak";
                                if (code.indexOf("road_sign") > 0)
                                {
                                    image = "z" + code.substring(code.indexOf("|") + 1, code.indexOf("}")) + ".png";
                                    page = "znak";
                                }
                                if (code.indexOf("road_o_sign") > 0)
                                {
                                    image = "o" + code.substring(code.indexOf("|") + 1, code.indexOf("}")) + ".png";
                                    page = "";
                                }
                                // Document kinds link to a single page plus "_" and the payload.
                                // The others put the payload, up to its first dot, into the page
                                // name. Example: "{road_sign|1.2}" gives image "z1.2.png" and page
                                // "znak1.html_1.2", shown as link text "1.2" followed by the
                                // image. "{adm_code|12.5}" gives "koap.html_12.5".
                                if ((page.equals("neispr") || page.equals("sostav") || page.equals("perechen") || page.equals("rekomend") || page.equals("koap") || page.equals("ugl") || page.equals("zakon") || page.equals("dopusk")))
                                {
                                    page = page + ".html";
                                }
                                else if (!page.equals("")) page = page + code.substring(code.indexOf("|") + 1, (code.indexOf(".") != -1 ? code.indexOf(".") : code.indexOf("}"))) + ".html";
                                if (!page.equals("")) page = page + "_" + code.substring(code.indexOf("|") + 1, code.indexOf("}"));

                                // road_o_sign codes have an empty page, so only the image remains.
                                // An empty payload gives "z.png", "r.gif" or "o.png", and no image
                                // is added for those. The link colour follows Settings.theme.
                                comment =
                                        comment.replace(
                                                code, (page.equals("") ? "" : "<font  color=\"" + (Settings.theme == 1 ? "#0077F5" : "#6a9892") + "\"><i><b><myhref_" + page + ">" +

                                                        code.substring(code.indexOf("|") + 1, code.indexOf("}")) +

                                                        "</myhref_" + page + "></b></i></font>") +
                                                                (image.equals("z.png") || image.equals("") || image.equals("r.gif") || image.equals("o.png") ? "" : " <img src=" +image+ ">"));
                            }

                            // Quoted words become bold italic. A quote after a space opens the
                            // tags, and a quote followed by a space, dot, closing bracket or comma
                            // closes them: ' the "Stop" sign' becomes ' the <b><i>"Stop"
                            // </b></i>sign'. Numbers are bolded only with a space on each side, so
                            // " 60 " changes but " 60," does not.
                            comment = comment.replace("{road_rule", "<font  color=\"#0077F5\"><i><b><myhref_pdd").
                                    replace("|1.", "1.html").
                                    replace("1}", "#1.1</myhref_pdd1.html#1.1></b></i></font>").
                                    replace(" \"", " <b><i>\"").
                                    replace("\" ", "\" </b></i>").
                                    replace("\".", "\". </b></i>").
                                    replace("\")", "\") </b></i>").
                                    replace("\",", "\", </b></i>").

                                    replace("ПДД", "<b>ПДД</b>").
                                    replace("ДТП", "<b>ДТП</b>").
                                    replace("Перечень мероприятий", "<b>Перечень мероприятий</b>").
                                    replace("Состав аптечки", "<b>Состав аптечки</b>").
                                    replace("Рекомендации", "<b>Рекомендации</b>").
                                    replace("Перечня мероприятий", "<b>Перечня мероприятий</b>").

                                    replace(" 300 ", "<b> 300 </b>").
                                    replace(" 150 ", "<b> 150 </b>").
                                    replace(" 50 ", "<b> 50 </b>").
                                    replace(" 110 ", "<b> 110 </b>").
                                    replace(" 80 ", "<b> 80 </b>").
                                    replace(" 90 ", "<b> 90 </b>").
                                    replace(" 60 ", "<b> 60 </b>").
                                    replace(" 100 ", "<b> 100 </b>").
                                    replace(" 70 ", "<b> 70 </b>").
                                    replace(" 40 ", "<b> 40 </b>").
                                    replace(" 120 ", "<b> 120 </b>");

                            // comment2 goes through the same link pass with fewer page kinds. The
                            // later chain bolds fewer words: here " 60 " and " 100 " stay plain.
                            comment2 = (comment2Index != -1 ? decryptor.decrypt(cursor.getBlob(comment2Index), "comment2") : "");

                            while (comment2.indexOf("{") > 0)
                            {
                                String code = comment2.substring(comment2.indexOf("{"), comment2.indexOf("}") + 1);
                                String page = "", image = "";

                                // rekomend, sostav and perechen codes are not recognised here.
                                // Such a code gets an empty page and image and is removed from
                                // comment2 without trace.
                                if (code.indexOf("adm_code") > 0) page = "koap";
                                if (code.indexOf("zakon") > 0) page = "zakon";
                                if (code.indexOf("ugl_code") > 0) page = "ugl";
                                if (code.indexOf("admission_list") > 0) page = "neispr";
                                if (code.indexOf("dopusk_list") > 0) page = "dopusk";
                                if (code.indexOf("road_rule") > 0) page = "pdd";
                                if (code.indexOf("road_marking") > 0)
                                {
                                    image = "r" + code.substring(code.indexOf("|") + 1, code.indexOf("}")) + ".gif";
                                    page = "razm";
                                }
                                if (code.indexOf("road_sign_plate") > 0) page = "znak";
                                if (code.indexOf("road_sign") > 0)
                                {
                                    image = "z" + code.substring(code.indexOf("|") + 1, code.indexOf("}")) + ".png";
                                    page = "znak";
                                }
                                if (code.indexOf("road_o_sign") > 0)
                                {
                                    image = "o" + code.substring(code.indexOf("|") + 1, code.indexOf("}")) + ".png";
                                    page = "";
                                }
                                if ((page.equals("neispr") || page.equals("koap") || page.equals("ugl") || page.equals("zakon") || page.equals("dopusk")))
                                {
                                    page = page + ".html";
                                }
                                else if (!page.equals("")) page = page + code.substring(code.indexOf("|") + 1, (code.indexOf(".") != -1 ? code.indexOf(".") : code.indexOf("}"))) + ".html";
                                if (!page.equals("")) page = page + "_" + code.substring(code.indexOf("|") + 1, code.indexOf("}"));

                                comment2 =
                                        comment2.replace(code, (page.equals("") ? "" : "<font  color=\"" + (Settings.theme == 1 ? "#0077F5" : "#6a9892") + "\"><i><b><myhref_" + page + ">" +
                                                code.substring(code.indexOf("|") + 1, code.indexOf("}")) +
                                                "</myhref_" + page + "></b></i></font>") +
                                                (image.equals("z.png") || image.equals("") || image.equals("r.gif") || image.equals("o.png") ? "" : " <img src=" +image+ ">"));
                            }

                            comment2 = comment2.replace("{road_rule", "<font  color=\"#0077F5\"><i><b><myhref_pdd").
                                    replace("|1.", "1.html").
                                    replace("1}", "#1.1</myhref_pdd1.html#1.1></b></i></font>").

                                    replace(" \"", " <b><i>\"").
                                    replace("\" ", "\" </b></i>").
                                    replace("\".", "\". </b></i>").
                                    replace("\")", "\") </b></i>").
                                    replace("\",", "\", </b></i>").

                                    replace("ПДД", "<b>ПДД</b>").
                                    replace(" 300 ", "<b> 300 </b>").
                                    replace(" 150 ", "<b> 150 </b>").
                                    replace(" 50 ", "<b> 50 </b>").
                                    replace(" 110 ", "<b> 110 </b>").
                                    replace(" 80 ", "<b> 80 </b>").
                                    replace(" 90 ", "<b> 90 </b>").
                                    replace(" 70 ", "<b> 70 </b>").
                                    replace(" 40 ", "<b> 40 </b>").
                                    replace(" 120 ", "<b> 120 </b>");
                        }

                        // The ticket counters, rate and valid are set only in single-question
                        // mode.
                        showTAll = (showTAllIndex != -1 ? cursor.getInt(showTAllIndex) : 0);
                        showTTrue = (showTTrueIndex != -1 ? cursor.getInt(showTTrueIndex) : 0);
                        rate = (rateIndex != -1 ? cursor.getInt(rateIndex) : 0);

                        // The decrypted text must be a whole number, otherwise Integer.parseInt
                        // throws NumberFormatException.
                        this.valid = (validIndex != -1 ? Integer.parseInt(decryptor.decrypt(cursor.getBlob(validIndex), "valid")) : 0);
                    }

                    // this.ticket is overwritten with the row's real ticket. The checks below use
                    // the parameter, which still holds the requested list number such as 41.
                    this.ticket = cursor.getInt(ticketIndex);
                    this.question = cursor.getInt(questionIndex);
                    // The topic is read as plain text and is not decrypted.
                    this.topic = cursor.getString(topicIndex);

                    if (ticket == 41)
                    {
                        Quest quest = new Quest();
                        quest.ticket = this.ticket;
                        quest.question = this.question;
                        // Share of correct answers in thousandths: 1 correct out of 4 shown gives
                        // 250. A question never shown gets 0.
                        quest.ratio = (showQAll == 0 ? 0 : (int) (((double) showQTrue / (double) showQAll) * 1000));
                        quests.add(quest);
                    }

                    if (ticket == 43)
                    {
                        Quest quest = new Quest();
                        quest.ticket = this.ticket;
                        quest.question = this.question;
                        quests.add(quest);
                    }

                    // Topic lists and list 137 collect every returned row in row order.
                    if (ticket >= 100)
                    {
                        Quest quest = new Quest();
                        quest.ticket = this.ticket;
                        quest.question = this.question;
                        quests.add(quest);
                    }
                } while (cursor.moveToNext());

                // order by share of correct answers, worst first
                if (ticket == 41)
                {
                    // Each position i takes the smallest remaining ratio by swapping. Example:
                    // ratios 500, 0, 250 become 0, 500, 250 and then 0, 250, 500. The index runs
                    // over cursor.getCount() entries from the start of quests.
                    for (int i = 0; i < cursor.getCount(); i++)
                    {
                        for (int j = i; j < cursor.getCount(); j++) if (quests.get(i).ratio > quests.get(j).ratio)
                        {
                            Quest quest = quests.get(i);
                            quests.set(i, quests.get(j));
                            quests.set(j, quest);
                        }
                    }
                }
            }
            else
            {
                // Only the image fields are cleared; other content stays from the previous load.
                imageAlt = "";
                imageOrig = "";
                imageOrigCd = "";
            }

            // The cursor, the database and the helper are closed on every call, so the next method
            // opens them again.
            cursor.close();
            db.close();
            dbHelper.close();
        }
        catch (SQLException e) {throw e;}
    }

    /**
     * Reads every row with ticket up to 40 for all categories, with both counter sets and the ABCD
     * value. This instance's own fields are used as scratch, so afterwards they hold the last
     * row's values.
     */
    public void loadAllTickets()
    {
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("tickets", null, "ticket<=40", null, null, null, null);

            // More than 1884 matching rows would run the index past the end of this array.
            allTickets = new Ticket[1884];

            if (cursor.moveToFirst())
            {
                int ticketIndex, questionIndex, showQAllIndex, showQTrueIndex, showTAllIndex, showTTrueIndex, rateIndex, statisticsIndex, showQAllCdIndex, showQTrueCdIndex, showTAllCdIndex, showTTrueCdIndex, statisticsCdIndex, rateCdIndex, variantIndex;

                ticketIndex = cursor.getColumnIndex("ticket");
                questionIndex = cursor.getColumnIndex("question");
                showQAllIndex = cursor.getColumnIndex("show_q_all");
                showQTrueIndex = cursor.getColumnIndex("show_q_true");
                showTAllIndex = cursor.getColumnIndex("show_t_all");
                showTTrueIndex = cursor.getColumnIndex("show_t_true");
                statisticsIndex = cursor.getColumnIndex("statistics");
                rateIndex = cursor.getColumnIndex("rate");
                showQAllCdIndex = cursor.getColumnIndex("show_q_all_cd");
                showQTrueCdIndex = cursor.getColumnIndex("show_q_true_cd");
                showTAllCdIndex = cursor.getColumnIndex("show_t_all_cd");
                showTTrueCdIndex = cursor.getColumnIndex("show_t_true_cd");
                statisticsCdIndex = cursor.getColumnIndex("statistics_cd");
                rateCdIndex = cursor.getColumnIndex("rate_cd");
                variantIndex = cursor.getColumnIndex("ABCD");

                int i = 0;
                do
                {
                    // Each entry gets its own helper through the context constructor. Only the
                    // numbers, counters, statistics and variant are set, and the content strings
                    // stay "".
                    allTickets[i] = new Ticket(context);

                    ticket = cursor.getInt(ticketIndex);
                    question = cursor.getInt(questionIndex);

                    showQAllCd = (showQAllCdIndex != -1 ? cursor.getInt(showQAllCdIndex) : 0);
                    showQTrueCd = (showQTrueCdIndex != -1 ? cursor.getInt(showQTrueCdIndex) : 0);
                    showTAllCd = (showTAllCdIndex != -1 ? cursor.getInt(showTAllCdIndex) : 0);
                    showTTrueCd = (showTTrueCdIndex != -1 ? cursor.getInt(showTTrueCdIndex) : 0);
                    // A NULL column becomes "", so saveAllTickets later writes an empty string
                    // rather than NULL.
                    statisticsCd = (statisticsCdIndex != -1 ? cursor.getString(statisticsCdIndex) : "") ; statisticsCd = (statisticsCd == null ? "" : statisticsCd);
                    rateCd = (rateCdIndex != -1 ? cursor.getInt(rateCdIndex) : 0);

                    showQAll = (showQAllIndex != -1 ? cursor.getInt(showQAllIndex) : 0);
                    showQTrue = (showQTrueIndex != -1 ? cursor.getInt(showQTrueIndex) : 0);
                    showTAll = (showTAllIndex != -1 ? cursor.getInt(showTAllIndex) : 0);
                    showTTrue = (showTTrueIndex != -1 ? cursor.getInt(showTTrueIndex) : 0);
                    statistics = (statisticsIndex != -1 ? cursor.getString(statisticsIndex) : ""); statistics = (statistics == null ? "" : statistics);
                    rate = (rateIndex != -1 ? cursor.getInt(rateIndex) : 0);
                    variant = (variantIndex != -1 ? cursor.getInt(variantIndex) : 0);

                    allTickets[i].ticket = ticket;
                    allTickets[i].question = question;
                    allTickets[i].variant = variant;
                    allTickets[i].showQAll = showQAll;
                    allTickets[i].showQTrue = showQTrue;
                    allTickets[i].showTAll = showTAll;
                    allTickets[i].showTTrue = showTTrue;
                    allTickets[i].rate = rate;
                    allTickets[i].statistics = statistics;

                    allTickets[i].showQAllCd = showQAllCd;
                    allTickets[i].showQTrueCd = showQTrueCd;
                    allTickets[i].showTAllCd = showTAllCd;
                    allTickets[i].showTTrueCd = showTTrueCd;
                    allTickets[i].rateCd = rateCd;
                    allTickets[i].statisticsCd = statisticsCd;

                    i++;
                } while (cursor.moveToNext());

                cursor.close();
                db.close();
                dbHelper.close();
            }
        }
        catch (SQLException e) {throw e;}
    }

    /**
     * Writes both counter sets of each filled snapshot entry back to its row. An entry whose
     * counters are all zero is skipped, so this method never zeroes a row; resetStats does that.
     */
    public void saveAllTickets()
    {
        try
        {
            ContentValues contentValues = new ContentValues();
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            for (int i=0; i<=1883; i++)
            {
                if (allTickets[i] != null && (allTickets[i].showQAll != 0 || allTickets[i].showQTrue != 0 || allTickets[i].showTAll != 0 || allTickets[i].showTTrue != 0 || allTickets[i].rate != 0 ||
                        allTickets[i].showQAllCd != 0 || allTickets[i].showQTrueCd != 0 || allTickets[i].showTAllCd != 0 || allTickets[i].showTTrueCd != 0 || allTickets[i].rateCd != 0))
                {
                            // One ContentValues object is reused, so clearing it keeps values from
                            // carrying over between entries.
                            contentValues.clear();

                            contentValues.put("show_q_all", allTickets[i].showQAll);
                            contentValues.put("show_q_true", allTickets[i].showQTrue);
                            contentValues.put("show_t_all", allTickets[i].showTAll);
                            contentValues.put("show_t_true", allTickets[i].showTTrue);
                            contentValues.put("rate", allTickets[i].rate);
                            contentValues.put("statistics", allTickets[i].statistics);
                            contentValues.put("show_q_all_cd", allTickets[i].showQAllCd);
                            contentValues.put("show_q_true_cd", allTickets[i].showQTrueCd);
                            contentValues.put("show_t_all_cd", allTickets[i].showTAllCd);
                            contentValues.put("show_t_true_cd", allTickets[i].showTTrueCd);
                            contentValues.put("rate_cd", allTickets[i].rateCd);
                            contentValues.put("statistics_cd", allTickets[i].statisticsCd);

                            // The row is matched by variant: 0 means ABCD 1 or 3, 4 means ABCD 4
                            // or 5, and any other value must match exactly. Example: variant 2 on
                            // ticket 7, question 3 gives "(ABCD=2) and (ticket = 7 and question =
                            // 3)".
                            db.update("tickets", contentValues, (allTickets[i].variant == 0 ? "(ABCD=1 or ABCD=3)" : (allTickets[i].variant == 4 ? "(ABCD=4 or ABCD=5)" : "(ABCD="+ allTickets[i].variant + ")")) + " and (ticket = " + allTickets[i].ticket + " and question = " + allTickets[i].question + ")",null);
                }
            }

            db.close();
            dbHelper.close();
        }
        catch (SQLException e) {throw e;}
    }

    /**
     * Same flow as loadWrongQuests, but it lists questions with a rate above 0 in row order, with
     * no sorting.
     */
    public void loadRatedQuests()
    {
        loadQuestion(43, 1, 1);

        if (quests.size() > 0)
        {
            loadQuestion(quests.get(0).ticket, quests.get(0).question, 1);
        }
    }

    /**
     * Up to three separate updates run, one for each non-zero argument among showQAll, showTAll
     * and rate. They use this.ticket and this.question, so the question being answered must
     * already be loaded.
     */
    public void saveProgress(int showQAll, int showQTrue, int showTAll, int showTTrue, String answer, String valid, String time, int imgId, int rate)
    {
        try
        {
            SQLiteDatabase db;
            // Same category-to-ABCD mapping as loadQuestion, with a trailing "and" so the row
            // condition can follow.
            String category = (Settings.category == 1 ? "(ABCD=1 or ABCD=3) and " :
                    (Settings.category == 3 ? "(ABCD=4 or ABCD=5) and " : (Settings.category == 4 ? "(ABCD=4 or ABCD=6) and " : "(ABCD=2 or ABCD=3) and ")));

            if (showQAll != 0)
            {
                db = dbHelper.getWritableDatabase();

                String where = category+"(ticket = "+ticket+" and question = "+this.question+")";
                ContentValues contentValues = new ContentValues();

                // When showQTrue is -1, the shown count grows by showQAll and the correct count is
                // set equal to it, both in the row and in the fields. Otherwise the stored values
                // plus the arguments are written.
                if (showQTrue == -1)
                {
                    contentValues.put(Settings.category == 1 || Settings.category == 3 ? "show_q_all" : "show_q_all_cd", this.showQAll += showQAll);
                    contentValues.put(Settings.category == 1 || Settings.category == 3 ? "show_q_true" : "show_q_true_cd", this.showQTrue = this.showQAll);
                }
                else
                {
                    contentValues.put(Settings.category == 1 || Settings.category == 3 ? "show_q_all" : "show_q_all_cd", this.showQAll + showQAll);
                    contentValues.put(Settings.category == 1 || Settings.category == 3 ? "show_q_true" : "show_q_true_cd", this.showQTrue + showQTrue);
                }

                db.update("tickets", contentValues, where, null);
                db.close();
                dbHelper.close();
            }

            if (showTAll != 0)
            {
                db = dbHelper.getWritableDatabase();

                // Matches every row of the ticket in the category, so all its questions get the
                // same ticket counters and statistics.
                String where = category+"(ticket = "+ticket+")";
                ContentValues contentValues = new ContentValues();

                contentValues.put(Settings.category == 1 || Settings.category == 3 ? "show_t_all" : "show_t_all_cd", this.showTAll += showTAll);
                contentValues.put(Settings.category == 1 || Settings.category == 3 ? "show_t_true" : "show_t_true_cd", this.showTTrue += showTTrue);
                // Appends one "answer;valid;time;imgId" entry, with "|" only when entries already
                // exist. Example: "" with 2, 1, 15, 0 gives "2;1;15;0", and a next call adds
                // "|3;3;9;0".
                contentValues.put(Settings.category == 1 || Settings.category == 3 ? "statistics" : "statistics_cd", statistics = statistics != null && !statistics.equals("") ? statistics+"|"+answer+";"+valid+";"+time+";"+imgId: answer+";"+valid+";"+time+";"+imgId);

                db.update("tickets", contentValues, where, null);
                db.close();
                dbHelper.close();
            }

            if (rate != 0)
            {
                db = dbHelper.getWritableDatabase();

                String where = category+"(ticket = "+ticket+" and question = "+this.question+")";
                ContentValues contentValues = new ContentValues();

                // A rate of -1 clears the mark to 0, and any other non-zero value sets it to 1.
                if (rate == -1)
                {
                    contentValues.put(Settings.category == 1 || Settings.category == 3 ? "rate" : "rate_cd", 0);
                }
                else
                {
                    contentValues.put(Settings.category == 1 || Settings.category == 3 ? "rate" : "rate_cd", 1);
                }

                db.update("tickets", contentValues, where, null);
                db.close();
                dbHelper.close();
            }
        }
        catch (SQLException e) {throw e;}
    }

    /**
     * Picks at random one of the tickets 1 to 40 with the lowest tryFull, then appends its 20
     * questions and loads the first one with content.
     */
    public void pickRandomTicket()
    {
        Tickets[] tickets = new Tickets[40];
        int current;
        int rand;
        int i;

        for (i = 0; i <=39; i++) tickets[i] = new Tickets(context, i+1, 0);

        current = tickets[0].tryFull;
        ArrayList<Integer> least_tries = new ArrayList<>();

        // Starting from ticket 1's value, a new minimum empties the candidate list and every tie
        // is kept. Example: values 2, 0, 0 leave tickets 2 and 3.
        for (i = 0; i <=39; i++)
        {
            if (tickets[i].tryFull < current)
            {
                current = tickets[i].tryFull;
                least_tries.clear();
            }

            if (tickets[i].tryFull == current) least_tries.add(tickets[i].number);
        }

        Random random = new Random();
        rand = random.nextInt(least_tries.size());
        ticket = least_tries.get(rand);

        for (i = 0; i <=19; i++)
        {
            Quest quest = new Quest();
            quest.ticket = ticket;
            quest.question = i+1;
            quests.add(quest);
        }

        loadQuestion(quests.get(0).ticket, quests.get(0).question, 1);
    }

    /**
     * Appends 20 distinct random pairs from tickets 1 to 40 and questions 1 to 20, then loads the
     * first one with content.
     */
    public void generateRandomQuests()
    {
        Random random = new Random();
        boolean can_add;
        int i, j;

        for (i = 0; i <=19; i++)
        {
            Quest quest = new Quest();
            quest.ticket = random.nextInt(40)+1;
            quest.question = random.nextInt(20)+1;

            // On a duplicate, i is decremented so the same slot is drawn again. With 800 possible
            // pairs, 20 distinct ones are always reachable.
            for (j = 0, can_add = true; j < i; j++) if (quests.get(j).ticket == quest.ticket && quests.get(j).question == quest.question)
            {
                can_add = false;
                i--;
                break;
            }

            if (can_add) quests.add(quest);
        }

        loadQuestion(quests.get(0).ticket, quests.get(0).question, 1);
    }

    /**
     * Fisher-Yates shuffle over the first count answers, with valid renumbered so it still points
     * to the correct text. The non-empty answers must come first, since only positions 0 to
     * count-1 are shuffled.
     */
    public void shuffleAnswers()
    {
        String[] answers = {answer1, answer2, answer3, answer4, answer5};

        int count = 0;
        int rand, i;

        // Null or empty answers are not counted, so with three answers only answer1 to answer3
        // move.
        for (i=0; i<5; i++) if (answers[i] != null && !answers[i].equals("")) count++;

        Random random = new Random();

        for (i = count-1; i>0; i--)
        {
            rand = random.nextInt(i+1);

            String x = answers[rand];
            answers[rand] = answers[i];
            answers[i] = x;

            // Example: answers A, B, C with valid 2. With i 2 and rand 1 the order becomes A, C, B
            // and valid becomes 3; with i 1 and rand 0 it becomes C, A, B and valid stays 3. When
            // rand equals i, valid is unchanged.
            if (this.valid == rand+1) valid = i+1;
            else if (this.valid == i+1) valid = rand+1;
        }

        this.answer1 = answers[0];
        this.answer2 = answers[1];
        this.answer3 = answers[2];
        this.answer4 = answers[3];
        this.answer5 = answers[4];
    }

    /**
     * List 42 selects ticket 42, question 1 without a category filter. As a list mode it sets only
     * the images, the showQ counters, ticket, question and topic.
     */
    public void resetCurrent()
    {
        ticket = 42;
        question = 1;
        topic = "";
        loadQuestion(ticket, question, 1);
    }

    /**
     * Zeroes the chosen counter groups in the active category's columns on every row of its ABCD
     * group. With all three flags false nothing is written, though the database is still opened
     * and closed.
     */
    public void resetStats(boolean questions, boolean rate, boolean tickets)
    {
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            if (questions)
            {
                contentValues.put(Settings.category == 1 || Settings.category == 3 ? "show_q_all" : "show_q_all_cd", 0);
                contentValues.put(Settings.category == 1 || Settings.category == 3 ? "show_q_true" : "show_q_true_cd", 0);
            }
            if (tickets)
            {
                contentValues.put(Settings.category == 1 || Settings.category == 3 ? "show_t_all" : "show_t_all_cd", 0);
                contentValues.put(Settings.category == 1 || Settings.category == 3 ? "show_t_true" : "show_t_true_cd", 0);
                contentValues.put(Settings.category == 1 || Settings.category == 3 ? "statistics" : "statistics_cd", "");
            }
            if (rate)
            {
                contentValues.put(Settings.category == 1 || Settings.category == 3 ? "rate" : "rate_cd", 0);
            }
            if (questions || tickets || rate)
            {
                // Categories 3 and 4 share ABCD 4 to 6 and all others share 1 to 3. The plain or
                // _cd columns chosen above keep each category's counters separate within its
                // group.
                String where = (Settings.category != 3 && Settings.category != 4 ? "ABCD=1 or ABCD=2 or ABCD=3" : "ABCD=4 or ABCD=5 or ABCD=6");
                db.update("tickets", contentValues, where, null);
            }
            db.close();
            dbHelper.close();
        }
        catch (SQLException e) {throw e;}
    }
}
