/*
 * Fetches one A/B test value for a named action and delivers it once to a typed callback. A
 * set...Result call stores the callback and calls run(), which arms a fallback timer. run() then
 * either parses a value stored under the action in the "AB_Test" preferences or posts the action
 * to the server on a background task, retrying failed requests. The server answer, a server error,
 * the final failure and the timeout all funnel into parseResult. The resultSent flag lets only the
 * first of these reach the callback and, when caching is on, the preferences.
 */
package in.ellaria.ab;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ABTestInstance {


    private String action;
    private boolean cache;
    private SharedPreferences cachePreferences;

    /**
     * Counts attempts across every ABTestCall task of this instance and is never reset. With
     * CONNECTIONS_TRY at 3, a request is tried at most three times before the fallback is
     * delivered.
     */
    private int connectionsCounter = 0;
    private static final int CONNECTIONS_TRY=3;

    private ResultType expectedResult;
    /**
     * Milliseconds after run() starts before onTimeOut delivers the fallback. The timer spans the
     * whole exchange, retries included, so if slow attempts outlast it, the fallback wins and
     * later answers are dropped.
     */
    private static final int ANSWER_TIMEOUT=3000;

    private ABTestCallback.BooleanResult booleanResult;
    private ABTestCallback.IntegerResult integerResult;
    private ABTestCallback.DoubleResult doubleResult;
    private ABTestCallback.StringResult stringResult;
    private ABTestCallback.FloatResult floatResult;
    private ABTestCallback.LongResult longResult;
    private ABTestCallback.ObjectResult objectResult;

    private Handler mHandler;

    /**
     * Set by the first post...Result call. Every later post for this instance is ignored, which
     * keeps the timeout and a late answer from delivering twice.
     */
    private boolean resultSent;

    private String fallback;

    public enum ResultType{
        AB_BOOLEAN,AB_STRING,AB_INTEGER,AB_LONG,AB_FLOAT,AB_DOUBLE
    }

    private Context mContext;

    /**
     * Only stores state; nothing runs until a set...Result call. new Handler() binds to the
     * calling thread's Looper, so the instance must be built on a thread that has one, and the
     * timeout and retries run there.
     */
    public ABTestInstance(String name, ResultType expectedResult, String fallback, boolean cache, Context context) {
        action=name;
        this.cache=cache;
        this.expectedResult=expectedResult;
        resultSent=false;
        mHandler=new Handler();
        this.fallback=fallback;
        cachePreferences=context.getSharedPreferences("AB_Test", Context.MODE_PRIVATE);
        mContext=context;
    }

    /**
     * Runs task with the given action name
     */
    private void run(){

        mHandler.postDelayed(onTimeOut,ANSWER_TIMEOUT);
        if(!cache) {
            new ABTestCall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,action);
        }
        else{
            if(cachePreferences.getString(action,"NO_VALUE").equals("NO_VALUE"))
                new ABTestCall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,action);
            else {
                // A cached value is parsed synchronously, so the callback can fire before the
                // set...Result call returns.
                parseResult(cachePreferences.getString(action, ""),null);
            }
        }

    }

    private void reRunTask(){
        new ABTestCall().execute(action);
    }
    /**
     * Check what user waited and parse result
     * @param result to parse
     * @param error to call result if needed
     */
    private void parseResult(String result,Error error)  {
        // Chooses the parse by the expected type. Booleans are read as integers: "1" or "2" gives
        // true and "0" or "-3" gives false. Text such as "yes" fails to parse and is delivered as
        // unsuccessful with false.
        switch (expectedResult){
            case AB_BOOLEAN:
                try {
                    postBooleanResult(true ,error,Integer.parseInt(result));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    error=new Error(e.getMessage());
                    postBooleanResult(false,error,0);
                }
                break;
            case AB_INTEGER:
                try{
                    postIntegerResult(true,error,Integer.parseInt(result));
                }catch (NumberFormatException e){
                    // An unparsable integer such as "abc" is delivered as unsuccessful with -1,
                    // and the incoming error is replaced by one carrying the parse message.
                    error=new Error(e.getMessage());
                    postIntegerResult(false,error,-1);
                }
                break;
            case AB_DOUBLE:
                try{
                    Double.parseDouble(result);
                }catch (NumberFormatException e){
                    error=new Error(e.getMessage());
                }
                break;
            case AB_STRING:
                if(result==null || result.equals(""))
                    postStringResult(false,error,null);
                else
                    postStringResult(true,error,result);

                break;
            case AB_FLOAT:
                try{
                    Float.parseFloat(result);
                }catch (NumberFormatException e){
                    error=new Error(e.getMessage());
                }
                break;
            case AB_LONG:
                try{
                    Long.parseLong(result);
                }catch (NumberFormatException e){
                    error=new Error(e.getMessage());
                }
                break;
        }
    }

    private void postIntegerResult(boolean result, Error error, Integer data){
        // The first post wins, and later timeouts or late server answers are dropped. With cache
        // on, whatever is delivered first is stored, even a fallback, except a null string.
        if(!resultSent) {
            resultSent = true;
            if(cache) {
                SharedPreferences.Editor editor=cachePreferences.edit();
                editor.putString(action,""+data);
                editor.apply();
            }
            mHandler.removeCallbacks(onTimeOut);
            integerResult.result(result,error,data);
        }
    }
    private void postStringResult(boolean result, Error error, String data){
        if(!resultSent) {
            resultSent = true;
            if(cache && data != null) {
                SharedPreferences.Editor editor = cachePreferences.edit();
                editor.putString(action, "" + data);
                editor.apply();
            }
            mHandler.removeCallbacks(onTimeOut);
            stringResult.result(result,error,data);
        }
    }

    /**
     * The value stays an int so it can be cached as number text that Integer.parseInt reads back
     * on the next run. The callback gets true only for values above zero.
     */
    private void postBooleanResult(boolean result, Error error, int data){
        if(!resultSent) {
            resultSent = true;
            if(cache) {
                SharedPreferences.Editor editor = cachePreferences.edit();
                editor.putString(action, "" + data);
                editor.apply();
            }
            mHandler.removeCallbacks(onTimeOut);
            booleanResult.result(result,error,data<=0?false:true);
        }
    }

    Runnable onTimeOut=new Runnable() {
        @Override
        public void run() {
          // A timeout passes a null error, so a parsable fallback arrives as successful. For
          // example, fallback "1" on a boolean test makes the callback receive (true, null, true).
          parseResult(fallback,null);
        }
    };

    /**
     * One request attempt. It returns the extracted result text, the marker "error" when the
     * server reports one, or null on any caught failure; onPostExecute turns that into a retry or
     * a delivery.
     */
    private class ABTestCall extends AsyncTask<String, Void, String> {

        private final String TAG = "ABTestCall";

        private final String serverUrl="https://app.service.example/deploy/2.7/cmd/";
        private final String COMMENT_CMD = "ABTestRequest.php";

        private final OkHttpClient client;

        private ABTestCall(){
            client = Utils.getDefaultClient();
        }

        @Override
        protected String doInBackground(String... params) {

            String result = null;
            try {
                connectionsCounter++;
                Utils.Log(TAG, "Start request");

                URL url = new URL(serverUrl + COMMENT_CMD);


                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

                if (UserInstance.getInstance().getmUserId() != null) {

                    formEncodingBuilder.add("userId", UserInstance.getInstance().getmUserId());
                }

                if (UserInstance.getInstance().getmBirthday() != null) {

                    formEncodingBuilder.add("birthday", UserInstance.getInstance().getmBirthday());
                }

                if (UserInstance.getInstance().getmGender() != null) {

                    formEncodingBuilder.add("gender", UserInstance.getInstance().getmGender());
                }

                String country_code = Utils.getUserCountry();

                if (country_code != null) {

                    formEncodingBuilder.add("country_code", country_code);
                    Utils.Log(TAG, country_code);
                }



                if (params.length > 0 && params[0] != null) {
                    action=params[0];
                    formEncodingBuilder.add("action", params[0]);
                }

                Request request = new Request.Builder()
                        .url(url)
                        .post(formEncodingBuilder.build()).build();

                Response response = client.newCall(request).execute();
                // A non-2xx status closes the body and throws, which lands in the IOException
                // catch and makes this attempt return null.
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                }

                result = response.body().string();

                Utils.Log(TAG, "Result=" + result);
                if (result != null) {

                    // Expects a "data" object. {"data":{"result":"B"}} yields "B", and a "data"
                    // holding "error" yields "error". A body without a "data" object throws
                    // JSONException and yields null; if "data" has neither key, the raw body text
                    // stays as the result.
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject = jsonObject.getJSONObject("data");

                    if(jsonObject.has("result"))
                        result=jsonObject.getString("result");
                    else if (jsonObject.has("error"))
                        result="error";
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = null;
            } catch (ProtocolException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = null;
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // With CONNECTIONS_TRY at 3, a failure of attempt 1 or 2 leaves the counter below 3,
            // so a retry is posted 300 ms later. After attempt 3 fails, the fallback is parsed
            // with a connection error; a server-reported error is never retried.
            if(s==null && connectionsCounter<CONNECTIONS_TRY)
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reRunTask();
                    }
                },300);
            else if(s==null && connectionsCounter>=CONNECTIONS_TRY) {
               Error error=new Error("Connection Failed, Result is Null");
               parseResult(fallback,error);
           }
            else if(s.equals("error")){
                // The fallback is delivered with an error naming the action, and it is still
                // flagged successful if it parses.
                Error error=new Error("No such action "+action);
                parseResult(fallback, error);
            }
            else {
                parseResult(s, null);
            }
        }
    }

    /**
     * The callback is stored before run() because a cached value is delivered inside run(). Each
     * setter below follows this order and starts its own run.
     */
    public void setIntegerResult(ABTestCallback.IntegerResult result){
        integerResult=result;
        run();
    }

    public void setBooleanResult(ABTestCallback.BooleanResult result) {
        booleanResult=result;
        run();
    }

    public void setDoubleResult(ABTestCallback.DoubleResult result) {
        this.doubleResult=result;
        run();
    }

    public void setStringResult(ABTestCallback.StringResult result) {
        this.stringResult=result;
        run();
    }

    public void setFloatResult(ABTestCallback.FloatResult result) {
        floatResult=result;
        run();
    }

    public void setLongResult(ABTestCallback.LongResult result) {
        longResult=result;
        run();
    }

    public void setObjectResult(ABTestCallback.ObjectResult result){
        objectResult=result;
        run();
    }
}
