package com.dortenia.gpadc.ssddemo;

import org.opencv.core.Mat;

/**
 * A fixed ring of frame buffers. Each one cycles through INVAILD, then HAS_DATA, then USING, then
 * back to INVAILD.
 */
public class SSDBufferQueue {
    private SSDBuffer[] mQueueBuffer;
    private int mQueueBufferSize;

    private int mCurrentFreeBufferIndex = -1;
    private int mCurrentUsingBufferIndex = -1;
    private String TAG = "ssd-buffer";
    
    public class SSDBuffer {
    	public static final int SSD_BUFFER_STATUS_INVAILD = 0;
    	public static final int SSD_BUFFER_STATUS_HAS_DATA = 1;
    	public static final int SSD_BUFFER_STATUS_USING = 2;
    	
    	public byte[] mBuffer = null;
    	public int mStatus = SSD_BUFFER_STATUS_INVAILD;

        public void finalize() {
        } 
    }
    
    public SSDBufferQueue(int bufferSize){
    	mQueueBufferSize = bufferSize;
    	mQueueBuffer = new SSDBuffer[mQueueBufferSize];
    	for (int i = 0; i < mQueueBufferSize; i++) {
    		mQueueBuffer[i] = new SSDBuffer();
    	}
    }

    public void finalize() {
    } 
    
    /**
     * Returns the next HAS_DATA buffer, searching from the one after the buffer last handed out and
     * ending on that buffer, or null if there is none.
     */
    public synchronized SSDBuffer getBuffer(){
    	SSDBuffer readyBuffer = null;
    	int startIndex = mCurrentUsingBufferIndex;

    	for (int i = 0; i < mQueueBufferSize; i++) {
    		if (++startIndex >= mQueueBufferSize) {
    			startIndex = 0;
    		}

    		if (mQueueBuffer[startIndex].mStatus == SSDBuffer.SSD_BUFFER_STATUS_HAS_DATA) {
    			break;
    		}
    	}

    	// The loop ends on the last index it checked even when nothing matched, so the status is
    	// checked again here.
    	if (mQueueBuffer[startIndex].mStatus == SSDBuffer.SSD_BUFFER_STATUS_HAS_DATA) {
    		mCurrentUsingBufferIndex = startIndex;
    		mQueueBuffer[startIndex].mStatus =SSDBuffer.SSD_BUFFER_STATUS_USING;
    		readyBuffer = mQueueBuffer[startIndex];
    	}

    	return readyBuffer;
    }

    public synchronized void releaseBuffer(SSDBuffer buffer){
    	buffer.mStatus = SSDBuffer.SSD_BUFFER_STATUS_INVAILD;
    }
    
    /**
     * This writes to the next buffer that is not USING, even one with unread data, so readers get
     * recent frames. When every buffer is USING, the frame is dropped.
     */
    public synchronized void postBuffer(Mat frame){
    	int startIndex = mCurrentFreeBufferIndex;
    	// 从上次写入位置的下一个开始，找到第一个不在使用中的缓存
    	for (int i = 0; i < mQueueBufferSize; i++) {
    		if (++startIndex >= mQueueBufferSize) {
    			startIndex = 0;
    		}

    		if (mQueueBuffer[startIndex].mStatus != SSDBuffer.SSD_BUFFER_STATUS_USING) {
    			break;
    		}
    	}

    	if (mQueueBuffer[startIndex].mStatus == SSDBuffer.SSD_BUFFER_STATUS_USING) {
    		return;
    	}
    	mCurrentFreeBufferIndex = startIndex;
    	// Sized once from the first frame, for example 300×300×3 = 270000 bytes. Later frames must
    	// be the same size.
    	if (mQueueBuffer[startIndex].mBuffer == null) {
    		mQueueBuffer[startIndex].mBuffer = new byte[frame.rows() * frame.cols() * frame.channels()];
    	}
    	frame.get(0, 0, mQueueBuffer[startIndex].mBuffer);
   		mQueueBuffer[startIndex].mStatus = SSDBuffer.SSD_BUFFER_STATUS_HAS_DATA;
    }
}
