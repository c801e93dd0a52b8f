/*
 * Detects faces with a native cascade and recognizes them by comparing 256-value feature vectors
 * by cosine similarity. SetFilePath and then InitModel must run first: InitModel creates the
 * shared current-face vector and the registry map, loads the native model and cascade, and reloads
 * saved registrations from .gfc files. DetectFace returns face rectangles. RecognizeFace computes
 * a vector for one rectangle into the shared buffer. RegFace or RegFaceTmp then store that buffer
 * under a name, and GetResultList ranks it against every registered vector.
 */
package com.dortenia.gface.facelib;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class FaceDetect {
	static{
		// Both libraries load once when the class initializes, so the native methods below can
		// link when first called.
		System.loadLibrary("opencv_java3");
		System.loadLibrary("gface");
	}

    public static native boolean nativeInitLoadFile(String cascadePath, String options);
    private static native void nativeDetect(long inputImageAddr, long facesAddr);
    public static native void nativeDestroy();
	private static native void nativedetectFeature2(long imageAddr,long faceAddr);
	public native void enableLog(boolean enable) ;
	public native int loadModel(String filepath);
	public native float[] predictImageB(long input,long input2,int x,int y,int w,int h);
	
	/**
	 * Registered vectors keyed "name*index", filled by RegFace, RegFaceTmp and RegFromFiles; null
	 * until InitModel.
	 */
	private Map<String,float[]> map;
	private String cascadefile;
	private String keyfiletxt;
	private String regdir;
	
	private Rect[] facesArrayInternal = null;
	/**
	 * Vector of the most recently recognized face, written by RecognizeFace and read by
	 * registration and ranking; null until InitModel.
	 */
	private float[] tmpR = null;
	
	public FaceDetect() {

	}
	
	/**
	 * rDir is joined to file names by plain concatenation, so it must end with a path separator.
	 */
	public void SetFilePath(String cFile,String kFile,String rDir){
		cascadefile = cFile;
		keyfiletxt = kFile;
		regdir = rDir;
	}
	
	public boolean RegFace(String Name,int i){
		// Cloned because RecognizeFace overwrites tmpR in place, which would otherwise change the
		// stored entry.
		float[] tmpV = tmpR.clone();
		String key = Name + "*"+ Integer.toString(i);
		map.put(key, tmpV);

		// Saved as a JSON array of the key followed by 256 floats, the layout RegFromFiles reads
		// back.
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(key);
		for(int j = 0; j < 256; j++){
			jsonArray.put(Float.valueOf(tmpV[j]));
		}
		
		try{
			Date  dt=new Date(System.currentTimeMillis());
			SimpleDateFormat  fmt =new SimpleDateFormat("yyyyMMddHHmmssSSS");
			
			// A millisecond timestamp names the file, so each call writes a new file; write
			// failures are only printed and the method still returns true.
			try (FileOutputStream fout = new FileOutputStream(regdir + fmt.format(dt) + ".gfc")) {
				byte[] bytes = jsonArray.toString().getBytes();
				fout.write(bytes);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Same as RegFace but memory only, so the entry is gone after the next InitModel replaces the
	 * map.
	 */
	public boolean RegFaceTmp(String Name,int i){
		float[] tmpV = tmpR.clone();
		String key = Name + "*"+ Integer.toString(i);
		map.put(key, tmpV);

		return true;
	}
	
	public void RegFromFiles(String Path){
		String Extension = "gfc";
		File[] files=new File(Path).listFiles();
		if(files==null) return;

		for(int i =0;i < files.length; i++){
			File f = files[i];
			if(f.isFile()){
				if (f.getPath().substring(f.getPath().length() - Extension.length()).equals(Extension))
		       {
		    	   String res="";   
		    	   try (FileInputStream fin = new FileInputStream(f.getAbsolutePath())) {
		            int length = fin.available();  
		            byte [] buffer = new byte[length];   
		            fin.read(buffer);        
		        	res = new String(buffer);   
		    	   }catch(Exception e){
		    		   e.printStackTrace();
		    	   }
		    	   
		    	   // If reading failed, res stays empty and parsing throws JSONException, which is
		    	   // printed and the file skipped.
		    	   try{
		    		   JSONArray jsonArray = new JSONArray(res);

		    		   float[] tmpV = new float[256]; 
		    		   String regName = jsonArray.getString(0);
			           // Element 0 is the key; elements 1 to 256 are the vector.
			           for(int j = 0; j < 256; j++){
			        	   tmpV[j] = (float)jsonArray.getDouble(j+1);
		    		   }
			           map.put(regName, tmpV);
		    	   }catch(JSONException e){
		    		   e.printStackTrace();
		    	   }
				}
			}
		}
	}
	
	public List<Map.Entry<String, Double>> GetResultList(){
		Map<String, Double> scoreMap = new HashMap<String, Double>(); 
		Iterator<Map.Entry<String, float[]>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			    Map.Entry<String, float[]> entry = iter.next();
			    String key = entry.getKey();
			    float[] val = entry.getValue();
			    double score = cosineSimilarity(tmpR, val);
			    // An all-zero vector gives 0/0, which is NaN, so it is scored as 0.0.
			    if(Double.isNaN(score)) score = 0.0;
			    scoreMap.put(key,score);
			}
	    
	    List<Map.Entry<String, Double>> list_DataFull =new ArrayList<Map.Entry<String, Double>>(scoreMap.entrySet());  
		// Sorts descending, since the comparator returns 1 when o2 is larger.
		Collections.sort(list_DataFull,new Comparator<Map.Entry<String, Double>>() {  
    	    public int compare(Map.Entry<String, Double> o1,Map.Entry<String, Double> o2) {  
    	    return (o2.getValue() - o1.getValue())>0?1:((o2.getValue() - o1.getValue())==0?0:-1);
    	    }
    	});  
		
		Map<String, Double> TopNMap = new HashMap<String, Double>(); 
	    for(int i =0;i < list_DataFull.size(); i++){
		    String key = list_DataFull.get(i).getKey();
		    Double val = list_DataFull.get(i).getValue();
		    
		    // Groups by the text before the first '*', keeping each name's best score, and stops
		    // at 10 names; e.g. Ann*0 0.9, Bob*1 0.8, Ann*1 0.7 gives Ann 0.9, Bob 0.8.
		    String nameAndIndex[] = key.split("\\*"); //正则化特殊字符*
		    Double bestVal = TopNMap.get(nameAndIndex[0]);
		    if((bestVal == null) || (val > bestVal)){
		    	TopNMap.put(nameAndIndex[0], val);
		    }
		    
		    if(TopNMap.size() == 10) break;
	    }
	    
		// HashMap loses order, so the per-name best scores are sorted again.
		List<Map.Entry<String, Double>> list_Data =new ArrayList<Map.Entry<String, Double>>(TopNMap.entrySet());  
		Collections.sort(list_Data,new Comparator<Map.Entry<String, Double>>() {  
    	    public int compare(Map.Entry<String, Double> o1,Map.Entry<String, Double> o2) {  
    	    return (o2.getValue() - o1.getValue())>0?1:((o2.getValue() - o1.getValue())==0?0:-1);
    	    }
    	}); 

		return list_Data;
	}
	
	public void InitModel(){
    	tmpR = new float[258];
    	for(int i = 0; i < 256; i++) tmpR[i] = 0.0f;
    	map = new HashMap<String, float[]>();
    	
	    enableLog(false);
        // A nonzero loadModel result is only logged and initialization continues.
        int ret = loadModel(keyfiletxt);
        nativeInitLoadFile(cascadefile,"");
        if(ret!=0){   	    
            Log.e("Fuck!!", "License ..!");
        }
        
        // Registrations load last, once map exists.
        RegFromFiles(regdir);
	}
	
    public static void DetectFaceInteral(Mat inputImage, MatOfRect faces) {
        nativeDetect(inputImage.getNativeObjAddr(), faces.getNativeObjAddr());
    }
    
    public Rect[] DetectFace(Mat mGray){
        MatOfRect facesRect = new MatOfRect();
        DetectFaceInteral(mGray, facesRect);
        // The result is also kept in facesArrayInternal.
        facesArrayInternal = facesRect.toArray();
        return facesArrayInternal;
    }

    private double cosineSimilarity(float[] AVector,float[] BVector){
    	int N = 256;
    	double sum = 0;
    	double sumsqA=0;
    	double sumsqB=0; 
    	
    	for ( int i=0; i<N; i++ ) {
    	   sum = sum + AVector[i] * BVector[i];
    	   sumsqA += AVector[i] * AVector[i];
    	   sumsqB += BVector[i] * BVector[i];
    	}
    	
    	// Only the first 256 entries count, so tmpR's last two slots are ignored.
    	return sum / (Math.sqrt(sumsqA) * Math.sqrt(sumsqB));
    }
    
    public boolean RecognizeFace(Mat mRGB,Rect[] facesArray,int which) {
    	// An out-of-range index leaves tmpR unchanged and still returns true.
    	if(which < facesArray.length){
            Mat mGray = new Mat();
            Imgproc.cvtColor(mRGB, mGray, Imgproc.COLOR_RGB2GRAY);
            float[] tmpV = predictImageB(mGray.getNativeObjAddr(),mRGB.getNativeObjAddr(),facesArray[which].x,facesArray[which].y,facesArray[which].width,facesArray[which].height);
    		double similarityToPrevious = cosineSimilarity(tmpV,tmpR);
    		// Copies into tmpR in place, so earlier registered clones stay independent.
    		for(int j = 0; j < tmpV.length; j++) tmpR[j] = tmpV[j];
            mGray.release();
    	}
        
        
    	return true;
    }
}
