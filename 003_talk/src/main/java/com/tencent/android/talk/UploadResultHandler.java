/*
 * Receives the events of a file upload for an image or voice message and turns them into stored
 * messages and callback calls. onProgress builds a failed-status copy under the publish's message
 * id, stores it unless skipSend is set, and passes it to onFail with the progress as the code.
 * onError treats its argument as the Base64 server reply, deletes a resent copy, stores the sent
 * message with the server time, and reports success. All fields are fixed at construction and
 * shared by both methods.
 */
package com.tencent.android.talk;

import android.content.Context;

import com.tencent.android.talk.common.MessageStore;
import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.net.UploadProgressListener;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.util.Base64;

import org.json.JSONObject;

final class UploadResultHandler implements UploadProgressListener {
  final MqttPublish publish;
  final Context context;
  final int contentType;
  final String localPath;
  final String toUser;
  final int msgType;
  final int compressPercent;
  final VoiceResult voiceResult;
  final IMCloudCallback callback;
  /**
   * When true, onProgress builds the message without storing it; onError ignores this flag.
   */
  final boolean skipSend;

  UploadResultHandler(MqttPublish publish, Context context, int contentType, String localPath,
      String toUser, int msgType, int compressPercent, VoiceResult voiceResult, IMCloudCallback callback, boolean skipSend) {
    this.publish = publish;
    this.context = context;
    this.contentType = contentType;
    this.localPath = localPath;
    this.toUser = toUser;
    this.msgType = msgType;
    this.compressPercent = compressPercent;
    this.voiceResult = voiceResult;
    this.callback = callback;
    this.skipSend = skipSend;
  }

  @Override
  public void onError(String s) {
    Logger.i(IMCloudManager.TAG, "onSuccess  with extra = " + s);

    // Local time is the fallback timestamp when the decoded reply is not an MqttPubAck.
    long timeStampTime = System.currentTimeMillis();
    // 把iamge 信息插入数据库
    try {
      MqttWireMessage wire = MqttWireMessage.createWireMessage(Base64.decode(s, 0));
      IMMessage tmpMessage = null;
      // For a resent publish with a real id (not -1 or 0), the earlier row under that id is
      // deleted before the new row is saved below.
      if (publish.isResent && publish.getMessageId() != -1 && publish.getMessageId() != 0) {
        MessageStore.deleteMessage(context, publish.getMessageId());
      }
      if (wire instanceof MqttPubAck) {
        MqttPubAck ack = (MqttPubAck) wire;

        timeStampTime = ack.msgTime;
        Logger.i(IMCloudManager.TAG, "Uplaod image success with server time = " + timeStampTime);
      }

      // The MESSAGE_CONTENT_TEXT case stores an ImageMessage with image content type, succeeded
      // status and ids of -1, and content such as {"local":"/sdcard/a.jpg"}.
      if (contentType == IMMessage.MESSAGE_CONTENT_TEXT) {
        JSONObject json = new JSONObject();
        json.put("local", localPath);

        tmpMessage =
            new ImageMessage(IMMessage.SENT_STATUS_SUCCEED, -1, -1, IMCloudManager.getLocalUseId(context),
                toUser, json.toString(), timeStampTime, IMMessage.TYPE_SENT, msgType,
                IMMessage.MESSAGE_CONTENT_IMAGE, "", "", "", localPath, compressPercent);

        MessageStore.saveMessage(context, tmpMessage);

      } else if (contentType == IMMessage.MESSAGE_CONTENT_VOICE) {
        JSONObject json = new JSONObject();
        json.put("local", voiceResult.fileAbsolutePath);
        json.put("time", voiceResult.timeLen);

        tmpMessage =
            new VoiceMessage(IMMessage.SENT_STATUS_SUCCEED, -1, -1, IMCloudManager.getLocalUseId(context),
                toUser, json.toString(), timeStampTime, IMMessage.TYPE_SENT, msgType, "",
                voiceResult.fileAbsolutePath, voiceResult.timeLen);

        MessageStore.saveMessage(context, tmpMessage);
      }

    } catch (Exception e) {
      Logger.i(IMCloudManager.TAG, "handle upload image error", e);
    }

    if (null != callback) {
      callback.onSuccess(publish, 0);
    }

  }

  @Override
  public void onProgress(int progress) {
    // The timestamp comes from getServerTime here, whereas onError uses the ack's time.
    long currentTime = IMCloudManager.getServerTime(context);

    IMMessage sendingMessage = null;
    try {

      if (contentType == IMMessage.MESSAGE_CONTENT_TEXT) {
        JSONObject json = new JSONObject();
        json.put("local", localPath);
        json.put("compressPercent", compressPercent);

        // This copy has failed status and uses the publish's message id as seqId; its JSON also
        // records compressPercent, e.g. {"local":"/a.jpg","compressPercent":80}.
        sendingMessage =
            new ImageMessage(IMMessage.SENT_STATUS_FAILED, publish.getMessageId(), -1,
                IMCloudManager.getLocalUseId(context), toUser, json.toString(), currentTime,
                IMMessage.TYPE_SENT, msgType, IMMessage.MESSAGE_CONTENT_IMAGE, "", "", "", localPath,
                compressPercent);

        if (!skipSend) {
          MessageStore.saveMessage(context, sendingMessage);
        }

      } else if (contentType == IMMessage.MESSAGE_CONTENT_VOICE) {
        JSONObject json = new JSONObject();
        json.put("local", voiceResult.fileAbsolutePath);
        json.put("time", voiceResult.timeLen);

        sendingMessage =
            new VoiceMessage(IMMessage.SENT_STATUS_FAILED, publish.getMessageId(), -1,
                IMCloudManager.getLocalUseId(context), toUser, json.toString(), currentTime,
                IMMessage.TYPE_SENT, msgType, "", voiceResult.fileAbsolutePath,
                voiceResult.timeLen);

        if (!skipSend) {
          MessageStore.saveMessage(context, sendingMessage);
        }
      }

    } catch (Exception e) {
      Logger.i(IMCloudManager.TAG, "handle upload image error", e);
    }

    if (null != callback) {
      // The progress value fills the error-code slot with an empty message. sendingMessage is null
      // if building it threw or the content type matched neither branch.
      callback.onFail(sendingMessage, progress, "");
    }
  }

  @Override
  public void onFragmentDone(int progress) {

  }
}
