package app.backup;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

public class DateFormatHelper {

    public static String formatDate(Context context, Calendar cal){
        // day of month, abbreviated month name, year
      return String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
    }
} // DateFormatHelper
