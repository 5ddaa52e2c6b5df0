/*
 * Keeps one shared table that maps a sticker name to suggested reply sticker names, created on the
 * first getInstance call. getResponseOptions delivers replies through a Handler: when no data has
 * been set it first starts AsyncStickerResponsds, and then looks the name up. getAnswers does the
 * same lookup synchronously without loading. A missing or unreadable entry yields "_sticker_okay"
 * plus two random picks from autoAnswers at distinct indices.
 */
package in.ellaria.stickers;

import android.content.Context;
import android.os.Handler;

import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the suggested sticker replies per sticker name, with random
 * default answers when none are known.
 */
public class StickersResponse {

    private static StickersResponse instance;
    /**
     * Maps a sticker name to a JSON array of reply sticker names; null until setData is called.
     */
    private JSONObject dataArray;


    public static StickersResponse getInstance() {
        if (null == instance) {
            instance = new StickersResponse();
        }

        return instance;
    }

    public boolean hasData() {
        // length() counts top-level keys, so 9 known sticker names give false and 10 give true.
        return (dataArray != null && dataArray.length() >= 10);
    }


    /**
     * Unparsable input leaves an empty object, not null. getResponseOptions then starts no further
     * load, and every lookup falls back to defaults.
     */
    public void setData(String string) {
        try {
            this.dataArray = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
            this.dataArray = new JSONObject();
        }

    }

    public void getResponseOptions(String s, final Context c, final Handler handle, final Callback cb) {


        // A load starts only when no data was ever set. Its done flag is ignored and the lookup
        // runs either way, giving defaults if the data is still absent.
        if (dataArray == null) {
            AsyncStickerResponsds async = new AsyncStickerResponsds(c, new AsyncStickerResponsds.Result() {
                @Override
                public void done(boolean result) {
                    checkIfHas(s, cb, handle);
                }
            });

            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{UserInstance.getInstance().getmUserId()});

        } else {
            checkIfHas(s, cb, handle);
        }

    }

    /**
     * Copies the array into a list before posting, so the callback gets plain strings on the
     * handler's thread. A missing name or a value that is not an array of strings yields the
     * defaults instead.
     */
    private void checkIfHas(final String s, final Callback cb, Handler handle) {
        if (dataArray != null && dataArray.has(s)) {
            try {
                final ArrayList<String> list = new ArrayList<>();
                JSONArray array = dataArray.getJSONArray(s);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(list);
                    }
                };
                handle.post(r);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                defaultAnswers(cb, handle);
            }

        } else {
            defaultAnswers(cb, handle);
        }
    }

    private void defaultAnswers(final Callback cb, Handler handle) {
        // The random picks are made inside the runnable, so they happen on the handler's thread
        // just before the callback.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ArrayList<String> list = new ArrayList<>();
                list.add("_sticker_okay");
                Random rand = new Random();
                int rigth = rand.nextInt(autoAnswers.length);
                int center = rand.nextInt(autoAnswers.length);
                // Redraws until the two indices differ; for example right 4 and center 17 give
                // "_sticker_okay", "_sticker_girl1_laugh", "_sticker_Cat10".
                while (center == rigth) {
                    center = rand.nextInt(autoAnswers.length);
                }

                list.add(autoAnswers[rigth]);
                list.add(autoAnswers[center]);
                cb.onResult(list);
            }
        };
        handle.post(r);
    }


    /**
     * Pool for the two random default replies; the loops above need at least two entries to end.
     */
    private String[] autoAnswers = {
            "_sticker_sheep11",
            "_sticker_sheep15",
            "_sticker_girl1_cheeky",
            "_sticker_girl1_fingers_crossed",
            "_sticker_girl1_laugh",
            "_sticker_Dog5",
            "_sticker_Dog8",
            "_sticker_Dog13",
            "_sticker_girl1_sad",
            "_sticker_girl1_star",
            "_sticker_Dog15",
            "_sticker_sheep3",
            "_sticker_sheep6",
            "_sticker_panda14",
            "_sticker_lol",
            "_sticker_oh_realy",
            "_sticker_girl17-01",
            "_sticker_Cat10",
            "_sticker_Cat3",
            "_sticker_Cat17",
            "_sticker_Dog24",
            "_sticker_panda1",
            "_sticker_girl1_cool",
            "_sticker_Dog10",
            "_sticker_Cat8",
            "_sticker_sheep13",
            "_sticker_girl1_like",
            "_sticker_rabbit",
            "_sticker_panda5",
            "_sticker_panda6",
            "_sticker_panda7",
            "_sticker_girl1_blushing",
            "_sticker_girl1_in_love",
            "_sticker_girl1_in_love",
            "_sticker_Cat18",
            "_sticker_Cat31",
            "_sticker_Love16-01",
            "_sticker_love_you",
            "_sticker_girl1_wait",
            "_sticker_girl1_wondering",
            "_sticker_Dog15",
            "_sticker_Dog18",
            "_sticker_panda11",
            "_sticker_panda13",
            "_sticker_sheep5",
            "_sticker_sheep7",
            "_sticker_Cat12",
            "_sticker_sheep13",
            "_sticker_Cat23",
            "_sticker_Love7-01"
    };


    /**
     * Synchronous form of getResponseOptions: it never starts a load and returns on the caller's
     * thread, with defaults when the name is missing or its array is unreadable.
     */
    public ArrayList<String> getAnswers(String s) {
        if (dataArray != null && dataArray.has(s)) {
            try {
                ArrayList<String> list = new ArrayList<>();
                JSONArray array = dataArray.getJSONArray(s);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }

                return list;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return defaultAns();
    }

    /**
     * Same selection as defaultAnswers, but returned directly instead of posted to a Handler.
     */
    private ArrayList<String> defaultAns() {
        ArrayList<String> list = new ArrayList<>();
        list.add("_sticker_okay");
        Random rand = new Random();
        int rigth = rand.nextInt(autoAnswers.length);
        int center = rand.nextInt(autoAnswers.length);
        while (center == rigth) {
            center = rand.nextInt(autoAnswers.length);
        }

        list.add(autoAnswers[rigth]);
        list.add(autoAnswers[center]);
        return list;
    }


    /**
     * Receives the reply sticker names on the Handler's thread; the default case always supplies
     * three.
     */
    public interface Callback {
        void onResult(ArrayList<String> list);
    }

}
