/*
 * Round-trips each wire message type through getSendByte and createWireMessage, and checks that
 * malformed frames are rejected. roundTrip requires the decoded message to have the same class,
 * type and message id, and to encode back to identical bytes; it then returns the message typed so
 * its fields can be checked. The first test covers type codes 3, 4, 9 and 15 along with per-type
 * fields. The second test feeds bad frames and expects an IOException from each.
 */
package com.tencent.android.tpush.im.protocol.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.android.tpush.im.protocol.MqttMessage;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class MqttWireMessageTest {

    /**
     * Comparing the re-encoded frame byte for byte catches a field lost in decoding, even if no
     * assert checks that field later.
     */
    private static <T extends MqttWireMessage> T roundTrip(T msg) throws IOException {
        byte[] frame = msg.getSendByte();
        MqttWireMessage back = MqttWireMessage.createWireMessage(frame);
        assertEquals(msg.getClass(), back.getClass());
        assertEquals(msg.getType(), back.getType());
        assertEquals(msg.getMessageId(), back.getMessageId());
        assertArrayEquals(frame, back.getSendByte());
        // The class equality asserted above makes this unchecked cast match T.
        @SuppressWarnings("unchecked")
        T t = (T) back;
        return t;
    }

    @Test
    public void everyMessageTypeComesBackEqual() throws Exception {
        MqttPublish pub = roundTrip(new MqttPublish("bob", 1, "alice", 1001,
                new MqttMessage("你好".getBytes("UTF-8")), 1, true));
        assertEquals(3, pub.getType());
        assertEquals("bob", pub.topicName);
        assertEquals("alice", pub.useId);
        assertEquals("你好", new String(pub.getPayloadBytes(), "UTF-8"));
        assertTrue(pub.isResent);

        MqttPubAck ack = new MqttPubAck("alice", 77L, 1001, 5L, 3, (byte) 0);
        // msgTime and returnCode are set after construction, yet they must still be encoded and
        // decoded.
        ack.msgTime = 1700000000123L;
        ack.returnCode = 2;
        ack = roundTrip(ack);
        assertEquals(4, ack.getType());
        assertEquals(77L, ack.getMessageId());
        assertEquals(1700000000123L, ack.msgTime);
        assertEquals(5L, ack.maxMsgId);
        assertEquals(2, ack.returnCode);

        assertEquals("t;alice", roundTrip(new MqttSetUserId(1001, "t;alice", 1)).topics[0]);
        assertEquals("t;alice", roundTrip(new MqttUnSetUseId("t;alice", 1001)).topics[0]);
        assertEquals("team", roundTrip(new MqttAddGroup(1001, "team", 1)).groupId);
        assertEquals(9, roundTrip(new MqttAck((byte) 9, 8L, 4)).getType());
        MqttExpand reg = roundTrip(new MqttExpand("{\"app_id\":1001}", 1001, (byte) 1));
        assertEquals(1, reg.command);
        assertEquals("{\"app_id\":1001}", reg.json);
        MqttExpandAck regAck = roundTrip(new MqttExpandAck(9L, (byte) 2, 0, "{\"pkg_name\":\"p\"}"));
        assertEquals(15, regAck.getType());
        assertEquals("{\"pkg_name\":\"p\"}", regAck.resultJson);
        // Two successive calls must never return the same id.
        assertTrue(MqttWireMessage.getNextMessageId() != MqttWireMessage.getNextMessageId());
    }

    @Test
    public void malformedFramesAreRejected() throws Exception {
        byte[] frame = new MqttPublish("bob", 0, "alice", 1, new MqttMessage(new byte[] { 1, 2 })).getSendByte();
        // The bad frames are null, empty, one byte short, one byte too long, and a nine-byte frame
        // starting with 99. The too-long case means trailing bytes must be rejected, not ignored.
        byte[][] bad = { null, new byte[0], Arrays.copyOf(frame, frame.length - 1), Arrays.copyOf(frame, frame.length + 1),
                new byte[] { 99, 0, 0, 0, 0, 0, 0, 0, 1 } };
        for (byte[] b : bad) {
            try {
                // Only IOException counts as a rejection; any other exception fails the test.
                MqttWireMessage.createWireMessage(b);
                fail("accepted " + Arrays.toString(b));
            } catch (IOException expected) {
            }
        }
    }
}
