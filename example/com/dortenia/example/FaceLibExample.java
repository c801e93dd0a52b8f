/*
 * Runs the library once, end to end, on one photo under Robolectric. It loads OpenCV, reads the
 * photo named by -Dimage, and looks for faces in a gray copy. If it finds any, it passes them with
 * index 0 to RecognizeFace on an RGB copy. It then either registers the result under -Dname in
 * -Dregdir or prints the ranking against that folder. The engine is driven in the order
 * SetFilePath, InitModel, DetectFace, RecognizeFace, then RegFace or GetResultList. Last, the RGB
 * frame goes through a three-buffer SSDBufferQueue to RKSSDWrapper, and the first box and score
 * are printed.
 */
package com.dortenia.example;

import android.os.SystemClock;

import com.dortenia.gface.facelib.FaceDetect;
import com.dortenia.gpadc.ssddemo.RKSSDWrapper;
import com.dortenia.gpadc.ssddemo.SSDBufferQueue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's start, run under Robolectric as its host:
 * mvn -q test -Dtest=FaceLibExample -Dimage=PHOTO [-Dname=NAME] [-Dregdir=DIR] [-Dcascade=XML]
 */
@RunWith(RobolectricTestRunner.class)
public class FaceLibExample {
    @Test
    public void run() {
        // The host's part: OpenCV, the real time for the registry's file names, and the frames.
        nu.pattern.OpenCV.loadLocally();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        String name = System.getProperty("name");
        File regdir = new File(System.getProperty("regdir", "target/faces"));
        regdir.mkdirs();
        // A missing or unreadable photo gives an empty Mat here, and the cvtColor calls below then
        // throw.
        Mat bgr = Imgcodecs.imread(System.getProperty("image"));
        Mat rgb = new Mat(), gray = new Mat();
        Imgproc.cvtColor(bgr, rgb, Imgproc.COLOR_BGR2RGB);
        Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);

        FaceDetect faceDetect = new FaceDetect();
        // The key file and the registry both live in regdir, whose path is passed with a trailing
        // separator.
        faceDetect.SetFilePath(System.getProperty("cascade",
                "/usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml"),
                new File(regdir, "gface.key").getPath(), regdir.getPath() + File.separator);
        faceDetect.InitModel();
        Rect[] faces = faceDetect.DetectFace(gray);
        for (Rect face : faces) System.out.println("face " + face);
        if (faces.length > 0) {
            faceDetect.RecognizeFace(rgb, faces, 0);
            if (name != null) {
                faceDetect.RegFace(name, 0);
                System.out.println("registered " + name + " in " + regdir);
            } else {
                System.out.println("ranking " + faceDetect.GetResultList());
            }
        }

        RKSSDWrapper ssd = new RKSSDWrapper(300, 3, 1917, 91, "ssd.rknn");
        SSDBufferQueue queue = new SSDBufferQueue(3);
        Mat input = new Mat();
        // Scaled to fill exactly the 300x300, 3-channel input declared above: 300*300*3 = 270000
        // bytes.
        Imgproc.resize(rgb, input, new Size(300, 300));
        queue.postBuffer(input);
        SSDBufferQueue.SSDBuffer buffer = queue.getBuffer();
        float[][] out = ssd.run_ssd(buffer.mBuffer);
        queue.releaseBuffer(buffer);
        System.out.printf("ssd box %.3f %.3f %.3f %.3f score %.3f%n",
                out[0][0], out[0][1], out[0][2], out[0][3], out[1][0]);
    }
}
