/*
 * Wraps either a task's items or its error, serialises it with Gson and hands it to the Unity
 * object named by GAME_OBJECT.
 */
package kr.co.sysavan.unitywrapper;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * A Unity task's answer, sent to Unity as JSON: {"taskId":..., "items":[...]} or
 * {"taskId":..., "error":{"code":...}}.
 */
public class CallbackPayload {
    /**
     * Static, so Gson leaves it out of the JSON.
     */
    public static final String GAME_OBJECT = "UnityWrapper";

    private final String taskId;
    private final List<?> items;
    /**
     * The constructors set exactly one of items and error; Gson omits null fields by default, so
     * each message carries only one of them.
     */
    private final ErrorResultCallback error;

    public CallbackPayload(String taskId, List<?> items) {
        this.taskId = taskId;
        this.items = items;
        this.error = null;
    }

    public CallbackPayload(String taskId, ErrorResultCallback error) {
        this.taskId = taskId;
        this.items = null;
        this.error = error;
    }

    /**
     * The Unity method name, not the JSON, tells success from error.
     */
    public void SendOwnedItemMessage() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnOwnedItem", new Gson().toJson(this));
    }

    public void SendOwnedItemErrorMessage() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnOwnedItemError", new Gson().toJson(this));
    }
}
