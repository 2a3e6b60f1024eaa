/*
 * Runs 3 seconds after ResponseHandler's default case. Unless the upload has finished, it counts
 * one more try and clears retrying so another retry can be queued. It then resends the meta
 * request for the same picture with freshly built JSON.
 */
package com.tencent.android.talk.net;

import com.tencent.android.talk.log.Logger;

class RetryDefaultTask implements Runnable {

    final ResponseHandler owner;
    RetryDefaultTask(ResponseHandler owner) {
        this.owner = owner;
    }

    public void run() {

        if (owner.owner.uploader.finished)
            return;

        owner.owner.uploader.tryCount++;
        owner.owner.uploader.retrying = false;
        Logger.log("XGUploadLog",
                "default try count = " + owner.owner.uploader.tryCount);
        owner.owner.job.execute();
        owner.owner.uploader.sendRequest("meta", owner.owner.picMd5, -1,
                owner.owner.uploader.buildMetaJson(owner.owner.picMap),
                owner.owner.listener, owner.owner.job, owner.owner.picMap);
    }

}
