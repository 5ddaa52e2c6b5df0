/*
 * Turns call-state callbacks from PhonecallReceiver into requests for WindowFloatingService. Each
 * incoming, answered, ended, outgoing and missed event builds a text message and starts the
 * service with it. The caller's contact name is looked up through the contacts provider when an
 * incoming call rings or an outgoing call starts. It is kept in a static field and reused by the
 * later callbacks of the call. Each start request carries the fixed userId, the message, the
 * stored name and room type 3.
 */
package in.ellaria.callHandler;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.utils.Utils;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {


    private static String contactName = null;
    /**
     * Sent unchanged as the userId extra with every event.
     */
    private long userId = 74537993796L;
    /**
     * Overwritten by each callback just before showOuter reads it, so no text carries from one
     * event to the next.
     */
    private String message = null;

    protected void onIncomingCallReceived(Context ctx, String number, Date start) {
         Utils.Log("Call", "Incoming call from: " + number);
        // contactName is looked up here and when an outgoing call starts. It is static because the
        // system makes a new receiver for each broadcast; the later callbacks of the call send it.
        contactName = contactExist(ctx, number);
        message = "Incoming call from: " + number;
        showOuter(ctx, userId, message, contactName, number);
    }

    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        Utils.Log("Call", "Incoming call answered: " + number);

        message = "Incoming call from: " + number + " answered";
        // Reuses the name found when the call rang; if that lookup matched no contact, userName is
        // null.
        showOuter(ctx, userId, message, contactName, number);
    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
         Utils.Log("Call", "Incoming ended: " + number);
        message = "Incoming call from: " + number + " ended";
        showOuter(ctx, userId, message, contactName, number);
    }

    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        Utils.Log("Call", "Outgoing call to: " + number + " started");
        contactName = contactExist(ctx, number);
        message = "Outgoing call to: " + number + " started";
        showOuter(ctx, userId, message, contactName, number);
    }

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
         Utils.Log("Call", "Outgoing call ended: " + number);
        message = "Outgoing call to: " + number + " ended";
        showOuter(ctx, userId, message, contactName, number);
    }

    protected void onMissedCall(Context ctx, String number, Date start) {
        Utils.Log("Call", "Missed call from: " + number);
        message = "Missed cal from: " + number;
        // No lookup happens here, so the name sent is whatever the last ring or outgoing start
        // stored. That may belong to an earlier call or be null.
        showOuter(ctx, userId, message, contactName, number);
    }

    // Looks up the contact's display name for the number, or null if it isn't a contact
    private String contactExist(Context ctx, String inNumber) {
        // Queries PhoneLookup's filter URI with the URL-encoded number and reads DISPLAY_NAME from
        // the first matching row only. A null cursor or an empty result leaves ret null.
        String ret = null;
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(inNumber));
        Cursor c =  ctx.getContentResolver().query(lookupUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                ret = c.getString(0);
            }
            // The cursor is closed only on the non-null path, the only one that holds one.
            c.close();
        }
        return ret;
    }

    private void showOuter(Context ctx,long userId,String message,String userName,String imageUrl){

          // startService on a service that is already running delivers this intent to the running
          // instance rather than creating a second one, so each call event reaches the same
          // floating window service.
          Intent windowService = new Intent(ctx,WindowFloatingService.class);
          windowService.putExtra("userId",userId);
          windowService.putExtra("message",message);
          windowService.putExtra("userName",userName);
          windowService.putExtra("roomType", 3);
        ctx.startService(windowService);
    }


}
