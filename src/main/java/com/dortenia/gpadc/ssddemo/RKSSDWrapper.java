/*
 * Runs a native SSD model on a raw pixel buffer. The constructor sizes two result arrays of
 * numResult*4 location values and numResult*numClasses class values (10 results and 3 classes give
 * 40 and 30 floats), then initializes the native side with the model path.
 */
package com.dortenia.gpadc.ssddemo;

public class RKSSDWrapper {
    float[][] output = new float[2][];

    public RKSSDWrapper( int inputSize,
                         int channel,
                         int numResult,
                         int numClasses,
                         String modelPath){
        output[0] = new float[numResult * 4];
        output[1] = new float[numResult * numClasses];
        init(inputSize, channel, numResult, numClasses, modelPath);
    }

    /**
     * The same arrays are filled on every call, so a result kept from an earlier call is
     * overwritten.
     */
    public float[][] run_ssd(byte[] input) {
        native_run_ssd(input, output[0], output[1]);
        return output;
    }

    private native int init(
        int inputSize,
        int channel,
        int numResult,
        int numClasses,
        String modelPath);

    private native int native_run_ssd(byte[] pixels, float[] locations, float[] classifications);

    static {
        System.loadLibrary("rkssd4j");
    }
}
