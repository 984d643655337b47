/*
 * Static helpers that answer a task, named by its taskId, with a failure result through
 * CallbackPayload. The sendErrorCase variants send a one-item list holding a placeholder OwnedItem
 * through the normal owned-item message, and sendEmptyCallback sends an empty list the same way.
 * sendErrorCallback passes an error code through ErrorResultCallback.result and uses the separate
 * error message instead.
 */
package kr.co.sysavan.unitywrapper;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.Result;

public class ErrorManager {
    private static String LOGTAG = "ErrorManager";
    public static void sendErrorCase(String taskId,Result.Error error) {
        Log.d(LOGTAG,"sendErrorCase tostring " + error.toString());
        Log.d(LOGTAG,"sendErrorCase geterror " + error.getError());
        Log.d(LOGTAG,"sendErrorCase getcode " + error.getError().getCode());
        // The placeholder has the text "null" in its string fields and zero or false in the
        // others, so the receiver gets a list with one entry rather than an error object.
        OwnedItem mockData = new OwnedItem("null","null",null,0,0l,0l,0l,0,false,false,"null","null","null",null,0l,false);
        List<OwnedItem> mockList = new ArrayList<OwnedItem>();
        mockList.add(mockData);
        new CallbackPayload(taskId, mockList).SendOwnedItemMessage();
    }

    public static void sendErrorCase(String taskId,String errorString) {
        OwnedItem mockData = new OwnedItem("null","null",null,0,0l,0l,0l,0,false,false,"null","null","null",null,0l,false);
        List<OwnedItem> mockList = new ArrayList<OwnedItem>();
        mockList.add(mockData);
        new CallbackPayload(taskId, mockList).SendOwnedItemMessage();
    }

    public static void sendEmptyCallback(String taskId) {
        new CallbackPayload(taskId, new ArrayList<String>()).SendOwnedItemMessage();
    }
    public static void sendErrorCallback(String taskId, Result.Error error) {
        Log.d(LOGTAG, "errorCallbackTest");
        // Only the numeric code of the wrapped error is passed on, so this gives the same payload
        // as the int overload below.
        new CallbackPayload(taskId, ErrorResultCallback.result(error.getError().getCode())).SendOwnedItemErrorMessage();
    }
    public static void sendErrorCallback(String taskId, int errorCode) {
        Log.d(LOGTAG, "errorCallbackTest");
        new CallbackPayload(taskId, ErrorResultCallback.result(errorCode)).SendOwnedItemErrorMessage();
    }
}
