/*
 * Checks that the first box from RKSSDWrapper follows a bright rectangle, sending 100x100 frames
 * through an SSDBufferQueue to it as the example does.
 */
package com.dortenia.gpadc.ssddemo;

import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RKSSDWrapperTest {
    @BeforeClass
    public static void loadOpenCV() {
        nu.pattern.OpenCV.loadLocally();
    }

    /** Posts a dark 100x100 frame with a bright square, takes it from the ring and runs it. */
    private static float[] box(SSDBufferQueue queue, RKSSDWrapper ssd, int x, int y) {
        Mat frame = new Mat(100, 100, CvType.CV_8UC3, new Scalar(20, 20, 20));
        // The filled rectangle covers x..x+19 and y..y+29 inclusive, a block 20 wide and 30 tall.
        Imgproc.rectangle(frame, new Point(x, y), new Point(x + 19, y + 29), new Scalar(250, 250, 250), -1);
        queue.postBuffer(frame);
        SSDBufferQueue.SSDBuffer buffer = queue.getBuffer();
        float[][] out = ssd.run_ssd(buffer.mBuffer);
        queue.releaseBuffer(buffer);
        return new float[] {out[0][0], out[0][1], out[0][2], out[0][3]};
    }

    @Test
    public void boxFollowsTheBrightSquare() {
        SSDBufferQueue queue = new SSDBufferQueue(3);
        RKSSDWrapper ssd = new RKSSDWrapper(100, 3, 10, 5, "ssd.rknn");
        // For (20, 10), rows 10..39 and columns 20..39 give 10/100, 20/100, 40/100, 40/100. The
        // order is top, left, bottom, right, and each end edge lies one past the last pixel.
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.4f, 0.4f}, box(queue, ssd, 20, 10), 1e-6f);
        assertArrayEquals(new float[] {0.5f, 0.6f, 0.8f, 0.8f}, box(queue, ssd, 60, 50), 1e-6f);
    }
}
