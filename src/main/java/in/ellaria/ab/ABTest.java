package in.ellaria.ab;

import android.content.Context;

import in.ellaria.EllariaApplication;
import in.ellaria.utils.AsyncTask;

public class ABTest {


    private static ABTest instance = null;

    private Context mContext;

    private ABTest(Context context){
        mContext=context;
    }

    /**
     * The first call fixes the context. Later calls return the same instance and ignore their
     * argument.
     */
    public static ABTest with(Context context){
        if(instance==null)
            instance=new ABTest(context);
        return instance;
    }

    /**
     * This uses the application context when no instance exists yet, so the singleton does not
     * keep an activity alive.
     */
    public static ABTest with(){
        if(instance==null)
            instance=new ABTest(EllariaApplication.getInstance().getApplicationContext());
        return instance;
    }

    /**
     * Test certain action with integer
     * @param action name
     * @param fallback what to return if error or timeout
     * @param AB_Result callback,through which result sent
     */
    public void TestWithInt(String action, int fallback, boolean cache, ABTestCallback.IntegerResult AB_Result){
        new ABTestInstance(action, ABTestInstance.ResultType.AB_INTEGER,""+fallback,cache,mContext)
                .setIntegerResult(AB_Result);
    }

    public void TestWithString(String action,String fallback,boolean cache,ABTestCallback.StringResult AB_Result){
        new ABTestInstance(action, ABTestInstance.ResultType.AB_STRING,""+fallback,cache,mContext)
                .setStringResult(AB_Result);
    }

    public void TestWithBoolean(String action,boolean fallback,boolean cache,ABTestCallback.BooleanResult AB_Result){
        // The boolean fallback is sent as "1" or "0" because boolean results are parsed as
        // integers.
        new ABTestInstance(action, ABTestInstance.ResultType.AB_BOOLEAN,""+(fallback?1:0),cache,mContext)
                .setBooleanResult(AB_Result);
    }



    /**
     * Send analyze result
     * @param action test name
     * @param testResult what were given
     * @param userResult was user has converted or not
     */
    public void trackTestResult(String action,String testResult,boolean userResult){
        // Nothing is sent when action or testResult is null. A conversion is reported as "1", no
        // conversion as "0".
        if(action!=null && testResult!=null) {
            ABResult abResult = new ABResult();
            if(userResult) {

                abResult.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action, testResult, "1");
            }
            else {

                abResult.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action, testResult, "0");
            }
        }
    }
}
