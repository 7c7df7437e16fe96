/*
 * Holds a summary of one ticket for display: its number and the attempt counts read from
 * Ticket.selectTicket. When modeT is non-zero it also works out whether the last logged attempt
 * passed. That check splits the statistics text on "|" and uses the same pass rules as
 * StatisticsAdapter's green colouring.
 */
package com.calronix.examgibddlight;

import android.content.Context;

import java.util.ArrayList;

public class Tickets
{
	public int number;
	public int tryFull;
	public int tryOk;
	public boolean lastOk;
	
	public Tickets(Context context, int numberT, int modeT)
	{
		number = numberT;
		
		Ticket ticket = new Ticket(context); 
		ticket.selectTicket(numberT, 1, modeT);
		
		tryFull = ticket.showTAll;
		tryOk =ticket.showTTrue;
		
		// With modeT 0 the log is not read, and lastOk keeps its default of false.
		if(modeT!=0)
		{		
			String currentStatistics;
			currentStatistics = ticket.statistics;
			if (currentStatistics == null)
				currentStatistics = "";
		
			ArrayList<String> statLogs = new ArrayList<String>();
			String substring = "";
			
			while (!currentStatistics.equals("")) 
			{
				if (currentStatistics.indexOf("|") != -1)
					substring = currentStatistics.substring(0, currentStatistics.indexOf("|") + 1);
				else
					substring = currentStatistics.substring(0, currentStatistics.length());
				
				currentStatistics = currentStatistics.substring(substring.length());
				substring = substring.replace("|", "");
				statLogs.add(substring);
			}			
			
			lastOk = false;			
			
			// the last attempt counts as passed if it had few mistakes and no time penalty
			if(statLogs.size()>0)
			{
				// The last entry's fields are split on ";": data[1] is the time text and data[2]
				// the mistake count. An entry with fewer than three fields throws
				// ArrayIndexOutOfBoundsException, and a non-numeric count throws
				// NumberFormatException. For example, "Ticket 5;12:30;1;18" gives a count of 1 and
				// a time with no marker, so lastOk becomes true.
				String[] data = statLogs.get(statLogs.size()-1).split(";");
				
					if(data[2].indexOf("дополнительных") == -1 && Integer.parseInt(data[2]) <= 2 && data[1].indexOf("20:00") == -1 && data[1].indexOf("(05:00") == -1 && data[1].indexOf("+05:00") == -1 )
						lastOk = true;
			}
			
		}	

	}	
	
	
}
