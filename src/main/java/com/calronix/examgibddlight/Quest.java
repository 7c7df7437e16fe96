/*
 * Describes one question as ticket and question numbers plus its answer state. It turns into a
 * Parcel and back, so queues of questions can be handed between Android components.
 */
package com.calronix.examgibddlight;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One queued question of a Ticket: its place in the bank and, during an exam, how it was
 * answered. Every field travels through the parcel, in the same order both ways.
 */
public class Quest implements Parcelable
{
    public int ticket, question;
    // share of right answers in thousandths, set by Ticket.loadQuestion mode 41
    public int ratio;
    // true for the five additional questions of Ticket.loadTopicQuests
    public boolean sample;
    // -1 unanswered, 0 wrong, 1 right
    public int status = -1;
    public String selectedAnswer = "";

    public Quest()
    {
    }

    public Quest(Parcel parcel)
    {
        ticket = parcel.readInt();
        question = parcel.readInt();
        ratio = parcel.readInt();
        // The boolean is stored as an int, 1 for true, matching writeToParcel.
        sample = parcel.readInt() != 0;
        status = parcel.readInt();
        selectedAnswer = parcel.readString();
    }

    /**
     * Android finds this field by the name CREATOR to rebuild Quest objects from a Parcel.
     */
    public static final Parcelable.Creator<Quest> CREATOR = new Parcelable.Creator<Quest>()
    {
        @Override
        public Quest createFromParcel(Parcel parcel)
        {
            return new Quest(parcel);
        }

        @Override
        public Quest[] newArray(int size)
        {
            return new Quest[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Six values in the order the Parcel constructor reads them; a new field must be added at
        // the same place in both.
        parcel.writeInt(ticket);
        parcel.writeInt(question);
        parcel.writeInt(ratio);
        parcel.writeInt(sample ? 1 : 0);
        parcel.writeInt(status);
        parcel.writeString(selectedAnswer);
    }
}
