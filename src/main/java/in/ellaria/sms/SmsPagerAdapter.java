/*
 * Supplies the four pages of a pager in fixed order (category, messages, contacts, chosen message)
 * and passes a pick made on one page to the fragment of the next. The fields are filled eagerly,
 * but instantiateItem overwrites each one with the instance the FragmentManager actually attached,
 * which can be a restored one. That way onCategoryPicked and onMessagePicked reach the fragment
 * that is on screen.
 */
package in.ellaria.sms;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import in.ellaria.utils.Utils;

import java.util.ArrayList;

public class SmsPagerAdapter extends FragmentPagerAdapter {

    /**
     * One field per page; getItem hands out these instances and recreates any that are null, so
     * positions 0 to 3 keep returning the same fragment objects.
     */
    private SmsCategoryFragment smsCategoryFragment = new SmsCategoryFragment();
    private SmsMessagesFragment smsMessagesFragment = new SmsMessagesFragment();
    private SmsChosenMessageFragment smsChosenMessageFragment = new SmsChosenMessageFragment();
    private SmsContactsFragment smsContactsFragment = new SmsContactsFragment();


    public SmsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                if(smsCategoryFragment==null){
                    smsCategoryFragment = new SmsCategoryFragment();
                }
                fragment = smsCategoryFragment;
                break;
            case 1:
                if (smsMessagesFragment == null) {
                    smsMessagesFragment = new SmsMessagesFragment();
                }
                fragment = smsMessagesFragment;
                break;
            case 2:
                if (smsContactsFragment == null) {
                    smsContactsFragment = new SmsContactsFragment();
                }
                fragment = smsContactsFragment;
                break;
            case 3:
                if (smsChosenMessageFragment==null) {
                    smsChosenMessageFragment = new SmsChosenMessageFragment();
                }
                fragment = smsChosenMessageFragment;
                break;
        }
        return fragment;
    }

    /**
     * The superclass can return a fragment it already holds instead of calling getItem, so the
     * field for the position is re-pointed at whatever comes back; the casts rely on positions
     * matching the getItem order.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                smsCategoryFragment = (SmsCategoryFragment) fragment;
                break;
            case 1:
                smsMessagesFragment = (SmsMessagesFragment) fragment;
                break;
            case 2:
                smsContactsFragment = (SmsContactsFragment) fragment;
                break;
            case 3:
                smsChosenMessageFragment = (SmsChosenMessageFragment) fragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the four cases in getItem, instantiateItem and getPageTitle; any other
        // position gets null from them.
        return 4;
    }

    /**
     * POSITION_NONE makes the pager treat every page as changed whenever notifyDataSetChanged is
     * called, so pages are rebuilt rather than kept.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The adapter saves no state of its own.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 2 and 3 share the title SEND; a position outside 0 to 3 gives a null title.
        String title = null;
        switch (position) {
            case 0:
                title = "Category";
                break;
            case 1:
                title = "Message";
                break;
            case 2:
                title = "SEND";
                break;
            case 3:
                title = "SEND";
                break;
        }
        return title;
    }

    /**
     * Only the message list reaches the messages page; nothing happens while that field is null.
     */
    public void onCategoryPicked(String CategoryName, ArrayList<String> messages) {
        if (smsMessagesFragment!=null)
            smsMessagesFragment.setMessages(messages);
    }

    /**
     * Logs the picked text, then shows it on the chosen-message page if that fragment exists.
     */
    public void onMessagePicked(String msg){
        Utils.Log("test","Picked "+msg);
        if (smsChosenMessageFragment!=null)
            smsChosenMessageFragment.setMessage(msg);
    }
}
