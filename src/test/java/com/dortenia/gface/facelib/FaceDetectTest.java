/*
 * Checks FaceDetect against drawn faces and registry files in a temporary folder, with OpenCV
 * loaded once per class. Each test builds a fresh engine through load, which calls SetFilePath and
 * then InitModel. Faces differ only by mouth width, so face(10) and face(40) give different
 * results, while repeated calls with one width repeat the same one.
 */
package com.dortenia.gface.facelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectTest {
    static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void loadOpenCV() {
        nu.pattern.OpenCV.loadLocally();
    }

    /** A drawn gray face; mouth sets how wide its mouth is, so two values give two faces. */
    static Mat face(int mouth) {
        Mat m = new Mat(200, 200, CvType.CV_8UC1, new Scalar(230));
        Imgproc.ellipse(m, new Point(100, 100), new Size(60, 78), 0, 0, 360, new Scalar(170), -1);
        for (int x : new int[] {75, 125}) {
            Imgproc.ellipse(m, new Point(x, 82), new Size(12, 7), 0, 0, 360, new Scalar(40), -1);
            Imgproc.line(m, new Point(x - 14, 66), new Point(x + 14, 66), new Scalar(60), 4);
        }
        Imgproc.line(m, new Point(100, 90), new Point(100, 118), new Scalar(120), 5);
        Imgproc.ellipse(m, new Point(100, 140), new Size(mouth, 7), 0, 0, 360, new Scalar(50), -1);
        Imgproc.GaussianBlur(m, m, new Size(5, 5), 0);
        return m;
    }

    static Mat rgb(Mat gray) {
        Mat m = new Mat();
        Imgproc.cvtColor(gray, m, Imgproc.COLOR_GRAY2RGB);
        return m;
    }

    FaceDetect load(File regdir) {
        FaceDetect fd = new FaceDetect();
        fd.SetFilePath(CASCADE, "key.txt", regdir.getPath() + File.separator);
        fd.InitModel();
        return fd;
    }

    /**
     * Joins the keys in list order with spaces, so an empty list gives the empty string.
     */
    static String names(List<Map.Entry<String, Double>> list) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Double> e : list) sb.append(e.getKey()).append(' ');
        return sb.toString().trim();
    }

    /** Recognizes the one face found in the drawn frame. */
    static void recognize(FaceDetect fd, Mat gray) {
        fd.RecognizeFace(rgb(gray), fd.DetectFace(gray), 0);
    }

    @Test
    public void initModelLoadsTheRegistryAndSkipsWhatItCannotRead() throws Exception {
        // One valid record: a quoted name*index, then 256 numbers. 2.gfc below stops before its
        // closing bracket, and 3.txt has another extension; neither name appears in the list.
        StringBuilder json = new StringBuilder("[\"carol*0\"");
        for (int i = 0; i < 256; i++) json.append(",").append(i % 7);
        Files.writeString(new File(tmp.getRoot(), "1.gfc").toPath(), json + "]");
        Files.writeString(new File(tmp.getRoot(), "2.gfc").toPath(), "[\"broken*0\", 1, 2");
        Files.writeString(new File(tmp.getRoot(), "3.txt").toPath(), json.toString().replace("carol", "other") + "]");

        List<Map.Entry<String, Double>> list = load(tmp.getRoot()).GetResultList();
        assertEquals("carol", names(list));
        // With nothing recognized yet, the loaded name is still listed, at score 0; a folder that
        // does not exist gives an empty list rather than an error.
        assertEquals(0.0, list.get(0).getValue(), 0.0);
        assertEquals("", names(load(new File(tmp.getRoot(), "missing")).GetResultList()));
    }

    @Test
    public void detectsTheDrawnFace() {
        Rect[] faces = load(tmp.getRoot()).DetectFace(face(20));
        assertEquals(1, faces.length);
        // The head oval is centred at (100, 100) and is 120 wide, so the one hit must cover the
        // centre and be wider than 80.
        assertTrue(faces[0].contains(new Point(100, 100)) && faces[0].width > 80);
    }

    @Test
    public void ranksTheRecognizedFaceFirstWithEachNamesBestScore() {
        FaceDetect fd = load(tmp.getRoot());
        recognize(fd, face(10));
        // alice is registered from face(10) under 0 and after face(40) under 1; bob is registered
        // after face(40) under 0.
        fd.RegFaceTmp("alice", 0);
        recognize(fd, face(40));
        fd.RegFaceTmp("alice", 1);
        fd.RegFaceTmp("bob", 0);

        recognize(fd, face(10));
        Mat other = face(40);
        fd.RecognizeFace(rgb(other), fd.DetectFace(other), 1);
        List<Map.Entry<String, Double>> list = fd.GetResultList();
        // The ranking follows face(10): alice holds that same face, so her best score is 1 and she
        // leads once despite two entries, while bob, from face(40) only, stays under 0.99.
        assertEquals("alice bob", names(list));
        assertEquals(1.0, list.get(0).getValue(), 1e-4);
        assertTrue(list.get(1).getValue() < 0.99);

        // Twelve more names make fourteen, yet only ten come back.
        for (int i = 0; i < 12; i++) fd.RegFaceTmp("n" + i, 0);
        assertEquals(10, fd.GetResultList().size());
    }

    @Test
    public void regFaceKeepsTheFaceForTheNextLoadAndRegFaceTmpDoesNot() {
        FaceDetect fd = load(tmp.getRoot());
        recognize(fd, face(10));
        // The same face goes to dave through RegFace and to erin through RegFaceTmp; the next
        // engine, loaded from the same folder, sees only dave, matching at 1.
        fd.RegFace("dave", 0);
        fd.RegFaceTmp("erin", 0);

        FaceDetect next = load(tmp.getRoot());
        recognize(next, face(10));
        List<Map.Entry<String, Double>> list = next.GetResultList();
        assertEquals("dave", names(list));
        assertEquals(1.0, list.get(0).getValue(), 1e-4);
    }
}
