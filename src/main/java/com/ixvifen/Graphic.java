/*
 * Declares native image-processing, locating and memory-manager routines and binds them to the
 * library loaded when the class initializes. Every method is native and the class has no fields,
 * so any state carried between calls lives on the native side. Results come back as return values
 * or through arrays the caller passes in.
 */
package com.ixvifen;

public class Graphic {

  static {
    // Runs once, at class initialization and before any native method here can be bound. If the
    // library cannot be found it throws UnsatisfiedLinkError, and the class then cannot be used.
    System.loadLibrary("Graphic");
  }

  public native void ImgSetRec(int inWidth, int inHeight, int inX, int inY);

  public native void DisplayRectangleSet(double[] outRec);

  public native void DisplayRectangle(int inWidth, int inHeight, int inHorizon, double[] inCrossPoint);

  public native void Display3DSet(double[] outRec);

  public native void Display3D(int inWidth, int inHeight, double[] in3DCrossPoint);

  public native void ImgSetY(short[] leftY);

  public native void ImgSetSize(int nImg_x, int nImg_y, int nStepX);

  public native void ImgSetYCbCr(short[] plImg_Y, short[] plImg_Cb, short[] plImg_Cr);

  public native void ImgSetRGB(short[] prgbDstImage, short[] g_hBufRGB888, short[] g_hBufRGB565);

  public native void EdgeInit();

  public native void EdgeDetect(int width, int height, float stdEdgeRatioLine);

  public native void RedPointInit();

  public native int RedPointLocate(int x, double[] point);

  public native int RedPointLocateSpecific(int x, double[] point);

  public native int RedPointLocateFinger(double[] point);

  public native int MemMgrTaskRelease(int nTaskID, int nImgList, short[] prgbDstImage);

  public native void A4Init();

  public native void A4CornerPoints(double[] pCorner);

  public native void RecFSort(double[] rectF);

  /**
   * Only this method hands back a Java array. The others either return an int or void, or leave
   * their output in the arrays the caller passes in.
   */
  public native short[] MemMgrAllocate(int nTaskID, int nImageLen, int[] mem_handle, long[] taskInfo);

  public native void MemMgrPublicReg(int nTaskID, int nImageLen, long[] taskInfo);

  public native void MemMgrUniqResReg(int nTaskID, long[] taskInfo);

  public native void MemMgrGetUniqueBufInfo(int nTaskID, int[] mem_handle, int[] size);

  public native void MemMgrUnInitBuf();

  public native int MemMgrInit();

  public native void MemMgrGetPublicBufInfo(int nTaskID, int nImageSize, int[] mem_handle_red, int[] mem_handle_ycbcr, int[] mem_handle_rgb);
}
