package com.dortenia.gface.facelib;

public final class R {
	public static final class string {
		public static final int app_name=0x7f070015;
	}
	
	public static final class attr {
		public static final int show_fps=0x7f01009a;
		public static final int camera_id=0x7f01009b;
	}

	public static final class id {
		public static final int any=0x7f0d001b;
		public static final int back=0x7f0d001c;
		public static final int front=0x7f0d001d;
	}
	
	public static final class styleable {
		public static final int[] CameraBridgeViewBase={
			attr.show_fps,
			attr.camera_id
		};
		
		public static final int CameraBridgeViewBase_show_fps=0;
		public static final int CameraBridgeViewBase_camera_id=1;

	}
}
