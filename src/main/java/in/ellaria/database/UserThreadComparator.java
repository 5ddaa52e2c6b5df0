/*
 * Orders UserThreads by thread status ascending, then by date text ascending when the statuses
 * match. Dates compare lexicographically, so the order follows time only when the date format
 * sorts that way; a null date throws NullPointerException.
 */
package in.ellaria.database;

import in.ellaria.model.UserThread;

import java.util.Comparator;

public class UserThreadComparator implements Comparator<UserThread> {

    @Override
    public int compare(UserThread utf, UserThread uts) {

        Integer utfF = utf.getThreadStatus();
        Integer utsF = uts.getThreadStatus();

        int favorite = utfF.compareTo(utsF);

        if(favorite == 0) {

            String  utfDate = utf.getDate();
            String utsDate = uts.getDate();

            int date = utfDate.compareTo(utsDate);

            favorite = date;
        }

        return favorite;
    }


}
