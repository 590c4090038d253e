package com.dratano.route;

import android.content.Intent;
import android.support.v7.media.MediaRouter;

/**
 * Handles one control action for a route controller. It answers through the callback, possibly
 * later; an exception thrown here is reported as a "handler error".
 */
public interface ActionHandler {
    void handle(Intent intent, MediaRouter.ControlRequestCallback callback) throws Exception;
}
