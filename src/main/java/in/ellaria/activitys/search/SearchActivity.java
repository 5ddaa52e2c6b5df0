/*
 * A search screen with a toolbar text field and three pager tabs: Popular, Suggested and Chat
 * Rooms. A search typed into the field, sent by the button or passed in as a "query" extra always
 * goes to the PeopleSearchFragment on the first tab, and the pager moves there. onCreate builds
 * the fragments before setupViews so the pager adapter can register them, then fills the
 * autocomplete dropdown with threads read through DatabaseManager. The pager's page listener keeps
 * selectedTab current, and performSearch reads it. Outgoing private messages are stored first
 * through DB_AddOutgoingMessageToDB, and this activity, as the DatabaseCallbacks, then starts
 * AsyncSendMessage for text messages.
 */
package in.ellaria.activitys.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.search.fragments.ChatRoomSearchFragment;
import in.ellaria.activitys.search.fragments.FeaturedSearchFragment;
import in.ellaria.activitys.search.fragments.PeopleSearchFragment;
import in.ellaria.activitys.search.utils.AutoCompleteCustomAdapter;
import in.ellaria.adapters.TabsPagerAdapter;
import in.ellaria.database.DB_AddOutgoingMessageToDB;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.Status;
import in.ellaria.im.AsyncSendMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SearchActivity extends BaseActivity implements DatabaseCallbacks {

    // widgets
    private CircularProgressView progressBar;
    private ImageView searchButton;
    public AutoCompleteTextView searchEditext;
    public ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Index of the pager page last reported by onPageSelected, and 0 before any page change.
     */
    private int selectedTab;

    private ArrayList<String> myUserList;

    // Local members
    public AutoCompleteCustomAdapter imageAdapter;
    public List<UserThread> localUsers;
    DatabaseManager databaseH;

    //new components
    public PeopleSearchFragment peopleSearchFragment;
    public FeaturedSearchFragment featuredSearchFragment;

    //new tabs
    public TabsPagerAdapter tabsPagerAdapter;

    public String[] item = {"Please search..."};
    /**
     * Holds the "query" extra so the delayed runnable in onCreate can read it.
     */
    public String query = "";
    private CoordinatorLayout coordinatorLayout;

    public SearchActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Slides this screen in from the right while the previous screen stays in place.
        overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);

        setContentView(R.layout.activity_search);

        coordinatorLayout = findViewById(R.id.main_content);

        // These must exist before setupViews, because setupViewPager adds them to the adapter, and
        // creating them later would register null fragments.
        peopleSearchFragment = new PeopleSearchFragment();
        featuredSearchFragment = new FeaturedSearchFragment();

        setupViews();

        try {
            // Any failure while loading the threads or building the adapter is printed and the
            // field keeps no adapter, so the screen still opens without dropdown suggestions.
            databaseH = DatabaseManager.getInstance(EllariaApplication.getAppContext());

            localUsers = databaseH.getThreadsForDropDown();

            imageAdapter = new AutoCompleteCustomAdapter(
                    this, localUsers, getScreenWidthPx(), this
            );
            searchEditext.setAdapter(imageAdapter);

        } catch (Exception e) {

            e.printStackTrace();

        }

        // With an intent the pager starts on Popular (index 0), and without one it starts on
        // Suggested (index 1).
        if (getIntent() != null) {

            viewPager.setCurrentItem(0);

            try {

                // getExtras() is null when the intent carries no extras, and the resulting
                // NullPointerException is caught below, so a launch without a query simply skips
                // the search. A missing key yields "".
                query = getIntent().getExtras().getString("query", "");
                if (!query.equals("")) {

                    // The search runs on the main thread 200 ms later, after the views built above
                    // are in place.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // then we search
                            Utils.Log("search", "***********search " + query);
                            searchEditext.setText(query.trim());
                            // Setting text on an AutoCompleteTextView can open its filtered
                            // dropdown, so it is closed again before the search.
                            searchEditext.dismissDropDown();
                            try {
                                // Moves the cursor to the end of the trimmed query, and an
                                // out-of-range index is caught instead of crashing the screen.
                                searchEditext.setSelection(query.trim().length());
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                            performSearch(query.trim());
                            // Swaps in an intent with no extras, so later reads of getIntent() no
                            // longer find the query.
                            setIntent(new Intent());
                        }
                    }, 200);

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        } else {

            viewPager.setCurrentItem(1);

        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        try {

            // Applies the same tinted up arrow as setupViews again after 200 ms each time the
            // screen resumes.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_svg);
                    // SRC_ATOP paints the accent colour only where the drawable has pixels, so the
                    // arrow shape and its transparency are kept.
                    upArrow.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);

                }
            }, 200);

        } catch (NullPointerException e) {

            e.printStackTrace();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // After going back, the call still falls through to the superclass result.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {

        this.setScreenHeightPx(getNetoScreenHeight(displayMetrics.heightPixels));

        // ActionBar stuff
        Toolbar toolbar = findViewById(R.id.toolbar);

        try {
            setSupportActionBar(toolbar);
            ActionBar bar = getSupportActionBar();
            // getSupportActionBar() can return null, and the Up button is only enabled when a bar
            // exists.
            if(bar != null) {
                bar.setHomeButtonEnabled(true);
                bar.setDisplayHomeAsUpEnabled(true);
            }

        }catch (NullPointerException | NoClassDefFoundError e){
            e.printStackTrace();
        }

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_svg);
        upArrow.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        searchEditext = findViewById(R.id.toolbar_search_textfield);
        searchEditext.setTypeface(ApplicationProperties.fontRobotoLight);

        searchButton = findViewById(R.id.toolbar_search);

        // The adapter must be set here, before tabLayout.setupWithViewPager, so the tabs take
        // their titles ("Popular", "Suggested", "Chat Rooms") from it.
        viewPager = findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupViewPager(viewPager);
        }

        progressBar = findViewById(R.id.progress_view);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        searchEditext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is handled, and returning false for other
                // actions leaves them to the default handling. Unlike the intent path, the text is
                // not trimmed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    performSearch(searchEditext.getText().toString());
                    searchEditext.dismissDropDown();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditext.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch(searchEditext.getText().toString());
                // Closes the keyboard through whichever view has focus, not through searchEditext
                // directly.
                hideKeyboard();
            }
        });

    }

    /**
     * Every branch sends the text to adapter item 0, which is cast to PeopleSearchFragment because
     * setupViewPager adds it first. Tabs 1 and 2 first move the pager to 0. For example, searching
     * "cats" on Chat Rooms (2) shows Popular and passes "cats" to the people fragment. Any index
     * other than 0 to 2 does nothing.
     */
    private void performSearch(String text) {

        switch (getSelectedTab()) {
            case 0:
                ((PeopleSearchFragment) tabsPagerAdapter.getItem(0)).setSearchText(text);
                break;
            case 1:
                viewPager.setCurrentItem(0);
                ((PeopleSearchFragment) tabsPagerAdapter.getItem(0)).setSearchText(text);
                break;
            case 2:
                viewPager.setCurrentItem(0);
                ((PeopleSearchFragment) tabsPagerAdapter.getItem(0)).setSearchText(text);
                break;

        }

    }

    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if it was forced open with SHOW_FORCED.
            // With no focused view nothing is hidden.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setupViewPager(ViewPager viewPager) {

        // The order of the addFragment calls fixes the tab indices 0, 1 and 2 that performSearch
        // relies on.
        tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        tabsPagerAdapter.addFragment(peopleSearchFragment, "Popular");
        tabsPagerAdapter.addFragment(featuredSearchFragment, "Suggested");
        tabsPagerAdapter.addFragment(new ChatRoomSearchFragment(), "Chat Rooms");

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setSelectedTab(position);
                // Keeps the highlighted tab matched to the page, including page changes made in
                // code through setCurrentItem.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setAdapter(tabsPagerAdapter);

    }

    /**
     * Returns false whenever myUserList has not been assigned, and otherwise checks for an exact,
     * case-sensitive match.
     */
    public boolean isUserExits(String username) {

        if (myUserList != null) {
            return myUserList.contains(username);
        }

        return false;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public void showProgressBar(boolean show) {

        if (show) {

            if (progressBar != null){
                progressBar.setVisibility(View.VISIBLE);
            }

        } else {

            if (progressBar != null){
                // INVISIBLE hides the spinner but keeps its space in the layout, so nothing around
                // it shifts.
                progressBar.setVisibility(View.INVISIBLE);
            }

        }

    }

    public void openPrivateMessage(
            String userName, long userID, int threadID, int threadType
    ) {

        Intent intent = new Intent(this, PrivateMessageActivity.class);
        // The four values go to PrivateMessageActivity as extras under these keys, with userID as
        // a long and both thread values as ints.
        intent.putExtra("userID", userID);
        intent.putExtra("userName", userName);
        intent.putExtra("threadID", threadID);
        intent.putExtra("threadType", threadType);
        startActivity(intent);

    }




    /**
     * Null, empty or whitespace-only messages are dropped. Other messages are trimmed and sent as
     * message type 1, stored in the database, with status 0.
     */
    public void sendUserMessage(String msg, long userId, String username) {

        if (msg != null) {

            msg = msg.trim();

            if (!msg.equals("")) {

                try {

                    // Encoding to UTF-8 and decoding back returns the same text for well-formed
                    // strings. UTF-8 is supported on every Java platform, so the catch block is
                    // only there because the exception is checked.
                    byte[] utf8Bytes = msg.getBytes("UTF-8");
                    msg = new String(utf8Bytes, "UTF-8");
                    sendUserMessage(msg, 1, true, 0 , userId, username);

                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();

                }

            }

        }

    }

    public void sendUserMessage(String parsedContent, int msgType, boolean addToDB, int status, long userId, String username) {

        Calendar c = Calendar.getInstance();
        // The timestamp uses 24-hour year-month-day hours:minutes:seconds in GMT, with Locale.US
        // so the digits do not depend on the device language.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String freshTime = df.format(c.getTime());
        // Bitwise OR adds the SENDING flag and keeps any bits already in status, so a status of 0
        // becomes exactly Status.SENDING.flag.
        int s1 = status | Status.SENDING.flag;

        PrivateMessage privateMessage = new PrivateMessage(
                (long)1,
                Long.parseLong(UserInstance.getInstance().getmUserId()),
                userId,
                UserInstance.getInstance().getmUsername(),
                msgType,
                s1,
                false,
                parsedContent,
                freshTime,
                -1
        );

        // Passing this as the callback makes the database task report back through
        // addMessageToDBDone.
        DB_AddOutgoingMessageToDB addOutgoingMessageToDB = new DB_AddOutgoingMessageToDB(
                EllariaApplication.getAppContext(), username, this, addToDB
        );

        addOutgoingMessageToDB.executeOnExecutor(
                AsyncTask.DB_SERIAL_EXECUTOR,
                privateMessage
        );

    }

    /**
     * This screen takes no action on these callback events, and the empty bodies only satisfy
     * DatabaseCallbacks.
     */
    @Override
    public void loadMessagesDone(boolean done, ArrayList<PrivateMessage> messages, int lastMessageId) {

    }

    @Override
    public void newMessagesArrived(boolean done, ArrayList<PrivateMessage> messages) {

    }

    @Override
    public void messageSendResponse(boolean done, PrivateMessage message) {

    }


    /**
     * A network send starts only when the store succeeded, addToDB was requested and the message
     * type is 1. Every other type is stored and left alone.
     */
    @Override
    public void addMessageToDBDone(boolean done, PrivateMessage message, boolean addToDB) {

        if (done) {

            if (addToDB) {

                switch (message.getType()) {

                    // text message
                    case 1:

                        AsyncSendMessage asyncSendMessage = new AsyncSendMessage(
                                this, EllariaApplication.getAppContext()
                        );

                        // AsyncSendMessage receives this activity, so the send result is delivered
                        // to messageSendResponse, which ignores it here.
                        asyncSendMessage.executeOnExecutor(
                                AsyncTask.SERIAL_EXECUTOR, message
                        );
                        break;

                }

            }

        }

    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    public void setCoordinatorLayout(CoordinatorLayout coordinatorLayout) {
        this.coordinatorLayout = coordinatorLayout;
    }

}
