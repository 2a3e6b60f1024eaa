/*
 * Decides the next step after an upload reply, using the request (job), the uploader's shared
 * counters and flags, and the listener held by its UploadResponseListener. The error code is
 * checked first: -1 ends the upload, and 9526 to 9529 schedule a meta resend through
 * RetryMetaTask. Otherwise the return code picks one of these: count a finished slice, resend one
 * slice, resend the meta request, pass the received-fragment list to handleResponse, end with the
 * server's extra, or schedule RetryDefaultTask. Once the uploader's finished flag is set, every
 * later run returns early.
 */
package com.tencent.android.talk.net;

import android.os.Handler;

import com.tencent.android.talk.log.Logger;

import org.json.JSONObject;

class ResponseHandler implements Runnable {

    final UploadResponseListener owner;

    ResponseHandler(UploadResponseListener owner) {
        this.owner = owner;
    }

    public void run() {
        // An exception while reading or checking the error code ends this run without calling the
        // listener.
        try {
            int errcode = Integer.valueOf(owner.job.getErrorCode());
            Logger.log("XGUploadLog", "errcode = " + errcode);
            if (owner.uploader.finished)
                return;

            if (errcode == -1) {
                owner.job.execute();
                owner.uploader.finished = true;
                owner.listener.onProgress(errcode);
                return;

            } else if (errcode == 9527
                    || errcode == 9528
                    || errcode == 9526
                    || errcode == 9529) {
                // tryCount is shared, so more than 5 tries across all pictures and retry kinds
                // ends the upload and reports the error code.
                if (owner.uploader.tryCount > 5) {
                    owner.uploader.finished = true;
                    owner.job.execute();
                    owner.listener.onProgress(errcode);
                    return;
                }
                // Only one delayed retry is queued; RetryMetaTask clears the flag when it runs.
                if (!owner.uploader.retrying) {
                    owner.uploader.retrying = true;
                    // new Handler() binds to this thread's Looper, so the retry runs on the same
                    // thread after 3 seconds.
                    new Handler().postDelayed(new RetryMetaTask(this), 3000);
                }
                return;
            }
        } catch (Exception e) {
            return;
        }
        int returnCode = owner.job.getReturnCode();
        switch (returnCode) {
        case 10000: {
            if (owner.uploader.finished)
                return;
            owner.uploader.sentSliceCount++;
            if (owner.uploader.sentSliceCount == 0
                    || owner.uploader.totalSliceCount == 0)
                return;
            // Integer percent of the slice count; for example, 3 sent of 8 gives 300 / 8 = 37.
            int progress = owner.uploader.sentSliceCount * 100
                    / owner.uploader.totalSliceCount;
            if (progress < 100 || progress == 100) {
                owner.listener.onFragmentDone(progress);
            }
        }
            break;
        case 10001: {
            SliceEntry slice = owner.job.getSliceEntry();
            String picmd5 = slice.getPicMD5();
            int index = slice.getIndex();

            // Resends the single slice named by the request's slice entry, counting one more try,
            // until the shared limit is passed.
            if (owner.uploader.tryCount > 5) {
                owner.uploader.finished = true;
                owner.job.execute();
                owner.listener.onProgress(returnCode);
            } else {
                owner.uploader.tryCount++;
                owner.uploader.sendRequest("fragment", picmd5, index, "",
                        owner.listener, owner.job, owner.picMap);
            }
        }
            break;
        case 10002:
            break;
        // Ends the upload and reports the server's extra. Setting retrying keeps any retry from
        // being scheduled.
        case 10012: {
            owner.uploader.finished = true;
            owner.uploader.retrying = true;
            owner.job.execute();
            owner.listener.onError(owner.job.extra);
        }
            break;
        case 10007: {
            // Rebuilds the meta JSON from the current map and sends it with an empty picture hash.
            String json = owner.uploader.buildMetaJson(owner.picMap);
            owner.uploader.sendRequest("meta", "", -1, json, owner.listener,
                    owner.job, owner.picMap);
        }
            break;
        case 10006: {
            JSONObject object = owner.job.getReceivedFragments();
            if (object != null) {
                owner.uploader.handleResponse(object, owner.picMap,
                        owner.listener, owner.job);
            }
        }
            break;
        default: {
            if (owner.uploader.tryCount > 5) {
                owner.uploader.finished = true;
                owner.job.execute();
                owner.listener.onProgress(returnCode);
                return;
            }
            if (owner.uploader.retrying) {
                return;
            }
            owner.uploader.retrying = true;
            new Handler().postDelayed(new RetryDefaultTask(this), 3000);
            break;
        }
        }
    }

}
