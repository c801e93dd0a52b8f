/*
 * Stand-in for librkssd4j, which runs an SSD model on a Rockchip NPU, a device that is not here.
 * A Robolectric shadow of RKSSDWrapper: result 0 gets the box (ymin, xmin, ymax, xmax, from 0 to 1)
 * around the pixels brighter than the frame's mean, and as its score the share of the box's pixels
 * that are bright; the other results are zero.
 */
package com.dortenia.stubs;

import com.dortenia.gpadc.ssddemo.RKSSDWrapper;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RKSSDWrapper.class)
public class ShadowRKSSDWrapper {
    private int inputSize;
    private int channel;

    @Implementation
    protected int init(int inputSize, int channel, int numResult, int numClasses, String modelPath) {
        this.inputSize = inputSize;
        this.channel = channel;
        return 0;
    }

    @Implementation
    protected int native_run_ssd(byte[] pixels, float[] locations, float[] classifications) {
        int n = inputSize * inputSize;
        int[] value = new int[n];
        long sum = 0;
        for (int p = 0; p < n; p++) {
            for (int c = 0; c < channel; c++) value[p] += pixels[p * channel + c] & 0xff;
            sum += value[p];
        }
        int top = inputSize, left = inputSize, bottom = -1, right = -1, bright = 0;
        for (int p = 0; p < n; p++) {
            if ((long) value[p] * n > sum) {
                int y = p / inputSize, x = p % inputSize;
                top = Math.min(top, y);
                left = Math.min(left, x);
                bottom = Math.max(bottom, y);
                right = Math.max(right, x);
                bright++;
            }
        }
        Arrays.fill(locations, 0);
        Arrays.fill(classifications, 0);
        if (bright > 0) {
            float size = inputSize;
            locations[0] = top / size;
            locations[1] = left / size;
            locations[2] = (bottom + 1) / size;
            locations[3] = (right + 1) / size;
            classifications[0] = bright / (float) ((bottom - top + 1) * (right - left + 1));
        }
        return 0;
    }
}
