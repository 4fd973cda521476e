package com.tibco.spotfireframework;

import com.tibco.spotfireframework.models.SFServerItem;

/**
 * Callback notified once a server item from SFEditServerActivity has been added or updated.
 */
public interface SFEditServerActivityInterface {
    /**
     * item is null when the caller passed no result intent; always called on the main thread.
     */
    void onUpdatedServerItem(SFServerItem item);
}
