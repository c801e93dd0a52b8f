/*
 * Stand-in for libgface, the closed native face engine behind FaceDetect, which can't be had here.
 * A Robolectric shadow: face detection hands on to OpenCV's CascadeClassifier, the licence check
 * always refuses, and the face network is a plain stand-in that takes the face region of the gray
 * frame, scaled to 16x16, less its mean, as the 256-float vector.
 */
package com.dortenia.stubs;

import com.dortenia.gface.facelib.FaceDetect;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FaceDetect.class)
public class ShadowFaceDetect {
    private static CascadeClassifier detector;

    /** The caller's Mat, reached by its address; the caller frees it, so this one must not. */
    static class BorrowedMat extends Mat {
        BorrowedMat(long addr) {
            super(addr);
        }

        /**
         * An empty finalizer, unlike OpenCV's Mat, whose finalizer deletes the native object at
         * nativeObj when the wrapper is collected.
         */
        @Override
        protected void finalize() {
        }
    }

    @Implementation
    protected static boolean nativeInitLoadFile(String cascadePath, String options) {
        detector = new CascadeClassifier();
        return detector.load(cascadePath);
    }

    @Implementation
    protected static void nativeDetect(long inputImageAddr, long facesAddr) {
        MatOfRect faces = new MatOfRect();
        if (detector != null && !detector.empty()) {
            detector.detectMultiScale(new BorrowedMat(inputImageAddr), faces);
        }
        faces.copyTo(new BorrowedMat(facesAddr));
    }

    @Implementation
    protected static void nativeDestroy() {
        detector = null;
    }

    @Implementation
    protected void enableLog(boolean enable) {
    }

    /** No licence can be validated here: always refused. */
    @Implementation
    protected int loadModel(String filepath) {
        return -1;
    }

    @Implementation
    protected float[] predictImageB(long input, long input2, int x, int y, int w, int h) {
        Mat face = new Mat();
        Imgproc.resize(new BorrowedMat(input).submat(new Rect(x, y, w, h)), face, new Size(16, 16));
        face.convertTo(face, CvType.CV_32F);
        Core.subtract(face, Core.mean(face), face);
        float[] vector = new float[256];
        face.get(0, 0, vector);
        return vector;
    }
}
