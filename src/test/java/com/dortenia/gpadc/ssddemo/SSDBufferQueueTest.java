/*
 * Checks the hand-off rules of SSDBufferQueue with 2x2 frames whose 12 bytes are easy to predict.
 * postBuffer copies a frame's pixels into a buffer that is not held, getBuffer hands out the
 * oldest unread buffer or null, and releaseBuffer makes a held buffer writable again.
 */
package com.dortenia.gpadc.ssddemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSDBufferQueueTest {
    @BeforeClass
    public static void loadOpenCV() {
        nu.pattern.OpenCV.loadLocally();
    }

    private static Mat frame(int value) {
        return new Mat(2, 2, CvType.CV_8UC3, new Scalar(value, value + 1, value + 2));
    }

    /**
     * The bytes frame(value) should become: four pixels in row order, each value, value+1,
     * value+2.
     */
    private static byte[] bytes(int value) {
        byte[] b = new byte[12];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (value + i % 3);
        return b;
    }

    @Test
    public void handsOutPostedFramesAndKeepsTheOneInUse() {
        SSDBufferQueue queue = new SSDBufferQueue(2);
        queue.postBuffer(frame(10));
        SSDBufferQueue.SSDBuffer held = queue.getBuffer();
        assertArrayEquals(bytes(10), held.mBuffer);
        // Nothing new was posted since, so there is nothing to hand out.
        assertNull(queue.getBuffer());

        // While held, later frames go to the other buffer, the newest replacing an unread one.
        queue.postBuffer(frame(20));
        queue.postBuffer(frame(30));
        assertArrayEquals(bytes(10), held.mBuffer);

        queue.releaseBuffer(held);
        queue.postBuffer(frame(40));
        SSDBufferQueue.SSDBuffer next = queue.getBuffer();
        // After the release, 40 goes into the freed buffer while 30 waits in the other one; 30
        // comes out first as the older, and the freed buffer then returns holding 40.
        assertArrayEquals(bytes(30), next.mBuffer);
        queue.releaseBuffer(next);
        assertSame(held, queue.getBuffer());
        assertArrayEquals(bytes(40), held.mBuffer);

        // A single buffer hands out each new frame, though it is the one last handed out, and
        // is not written while in use.
        SSDBufferQueue one = new SSDBufferQueue(1);
        one.postBuffer(frame(50));
        SSDBufferQueue.SSDBuffer only = one.getBuffer();
        // Posted while the only buffer is held, 60 is dropped, and nothing later brings it back.
        one.postBuffer(frame(60));
        assertArrayEquals(bytes(50), only.mBuffer);
        one.releaseBuffer(only);
        one.postBuffer(frame(70));
        assertArrayEquals(bytes(70), one.getBuffer().mBuffer);
    }
}
