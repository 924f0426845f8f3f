/*
 * Loads the ImageSDK native library when the class is first initialized and exposes its functions
 * as native instance methods, next to int constants for their status codes, parameter ids, modes
 * and template types. The static initializer first asks the JVM to find the library on
 * java.library.path and, only if that fails, copies a bundled copy from the classpath into a
 * temporary file and loads that. Every native method returns an int status; Java passes primitives
 * by value, so any other value can come back only through an array argument. Matcher and extractor
 * objects are named by long handles that later calls take as their first argument.
 */
package com.norlezo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageSDK {

	static { 
		//
		// java.library.path 
		// 
		try {
			// Searches java.library.path for the platform's file name for ImageSDK, such as
			// ImageSDK.dll on Windows or libImageSDK.so on Linux.
			System.loadLibrary("ImageSDK"); 
		}
		catch (UnsatisfiedLinkError e) {
			// The boolean result is dropped, so class initialization still completes when the
			// bundled copy also fails, and the first native call then throws UnsatisfiedLinkError.
			loadNativeLibrary();
		}
	}
	
	// Extracts the bundled native library matching the OS and data model to a temp file and loads it
	private static boolean loadNativeLibrary() {
		// Ordered as two Windows entries then two non-Windows entries, each pair x86 first, so one
		// index can pick the platform.
		String[] paths = { "/natives/x86/ImageSDK.dll", "/natives/x64/ImageSDK.dll",
		                   "/natives/x86/libImageSDK.so", "/natives/x64/libImageSDK.so" };
		
		// Windows 32-bit gives 0, Windows 64-bit 1, other systems 2 or 3; for example, Linux with
		// a 64 data model gives 0 + 2 + 1 = 3, which is /natives/x64/libImageSDK.so.
		int pathIndex = 0;

		if (!System.getProperty("os.name").startsWith("Windows"))
			pathIndex += 2;

		if (System.getProperty("sun.arch.data.model").startsWith("64"))
			pathIndex++;

		// Starts at the chosen entry but goes on to later ones when it fails, so Windows x86 at
		// index 0 would next try the x64 DLL and then the .so files; entries before pathIndex are
		// never tried.
		for (int i = pathIndex; i < paths.length; i++) {
			String path = paths[i];
			
			try {
				// The leading "/" resolves the resource from the classpath root rather than from the
				// com/norlezo package.
				InputStream is = ImageSDK.class.getResourceAsStream(path);

				// getResourceAsStream returns null when the resource is not on the classpath, and
				// the loop then moves to the next entry.
				if (is != null) {
					try {
						String libName = path.substring(path.lastIndexOf('/') + 1);
						// For libImageSDK.so the prefix is libImageSDK and the suffix .so, so the
						// extension is kept; createTempFile puts a generated string between them,
						// giving each extraction its own file.
						File outFile = File.createTempFile(libName.substring(0, libName.lastIndexOf('.')), 
							                                 libName.substring(libName.lastIndexOf('.'), libName.length())); 
						
						// Removal happens only when the JVM exits normally; the file has to stay
						// while the process runs because the library was loaded from it.
						outFile.deleteOnExit();

						// try-with-resources closes the output stream before the load below, so
						// every copied byte is written out before the loader opens the file.
						try (OutputStream os = new FileOutputStream(outFile)) {
							byte[] buffer = new byte[1024]; 
							int readBytes; 

							// read returns -1 at end of stream, which ends the copy, and each pass
							// writes only the readBytes bytes that read actually filled.
							while ((readBytes = is.read(buffer)) > 0) 
								os.write(buffer, 0, readBytes); 
						}

						// Runtime.load takes a file path rather than a library name, unlike
						// System.loadLibrary in the static block.
						Runtime.getRuntime().load(outFile.toString());
						
						return true; 
					}
					finally {
						// Closes the resource stream on every exit from this block, including when
						// the copy or the load throws.
						is.close();
					}
				}
			}
			catch (Exception e) { 
			}
			catch (UnsatisfiedLinkError e) { 
			}
		}

		// Reached only when no entry from pathIndex onward could be read, written and loaded: I/O
		// failures are caught as Exception and load failures as UnsatisfiedLinkError, an Error
		// that the Exception catch would miss, and each sends the loop on to the next path.
		return false;
	}

	//
	// UFM_Errors
	//
	public final int  UFM_OK                             =     0;
	/**
	 * These are instance fields, not static ones, so they are read through an ImageSDK object; the
	 * UFM and UFE status codes share values, for example -101 in both groups.
	 */
	public final int  UFM_ERROR                          =    -1;
	public final int  UFM_ERR_NO_LICENSE                 =  -101;
	public final int  UFM_ERR_LICENSE_NOT_MATCH          =  -102;
	public final int  UFM_ERR_LICENSE_EXPIRED            =  -103;
	
	public final int  UFM_ERR_NOT_SUPPORTED              =  -111;
	public final int  UFM_ERR_INVALID_PARAMETERS         =  -112;

	public final int  UFM_ERR_MATCH_TIMEOUT              =  -401;
	public final int  UFM_ERR_MATCH_ABORTED              =  -402;
	
	public final int  UFM_ERR_TEMPLATE_TYPE              =  -411;
	
	//
	// UFM_Parameters
	//
	public final int  UFM_PARAM_FAST_MODE                =   301;
	/**
	 * Parameter ids overlap with the UFE ones below: 302 is security level here but template size
	 * there, so an id means a setting only together with the UFM or UFE call it goes to.
	 */
	public final int  UFM_PARAM_SECURITY_LEVEL           =   302;
	public final int  UFM_PARAM_USE_SIF                  =   311;
	
	//
	// UFM_TemplateTypes
	//
	public final int  UFM_TEMPLATE_TYPE_NORLEZO          =  2001;
	/**
	 * Same values as the UFE template types, 2001 to 2003.
	 */
	public final int  UFM_TEMPLATE_TYPE_ISO19794_2       =  2002;   // ISO 19794-2 Finger Minutiae Format for Data Interchange
	public final int  UFM_TEMPLATE_TYPE_ANSI378          =  2003;   // ANSI/INCITS 378 Finger Minutiae Format for Data Interchange
	
	//
	// UFE_Errors
	//
	public final int  UFE_OK                             =     0;
	public final int  UFE_ERROR                          =    -1;
	public final int  UFE_ERR_NO_LICENSE                 =  -101;
	public final int  UFE_ERR_LICENSE_NOT_MATCH          =  -102;
	public final int  UFE_ERR_LICENSE_EXPIRED            =  -103;
	
	public final int  UFE_ERR_NOT_SUPPORTED              =  -111;
	public final int  UFE_ERR_INVALID_PARAMETERS         =  -112;
	
	public final int  UFE_ERR_NOT_GOOD_IMAGE             =  -301;
	public final int  UFE_ERR_EXTRACTION_FAILED          =  -302;
	
	public final int  UFE_ERR_UNDEFINED_MODE             =  -311;
	
	/**
	 * Run from -351 for no core to -359, the eight directions going clockwise from left round to
	 * left-bottom.
	 */
	public final int  UFE_ERR_CORE_NOT_DETECTED          =  -351;
	public final int  UFE_ERR_CORE_TO_LEFT               =  -352;
	public final int  UFE_ERR_CORE_TO_LEFT_TOP           =  -353;
	public final int  UFE_ERR_CORE_TO_TOP                =  -354;
	public final int  UFE_ERR_CORE_TO_RIGHT_TOP          =  -355;
	public final int  UFE_ERR_CORE_TO_RIGHT              =  -356;
	public final int  UFE_ERR_CORE_TO_RIGHT_BOTTOM       =  -357;
	public final int  UFE_ERR_CORE_TO_BOTTOM             =  -358;
	public final int  UFE_ERR_CORE_TO_LEFT_BOTTOM        =  -359;
	
	//
	// UFE_Parameters
	//
	public final int  UFE_PARAM_DETECT_CORE              =   301;
	public final int  UFE_PARAM_TEMPLATE_SIZE            =   302;
	public final int  UFE_PARAM_USE_SIF                  =   311;

	//
	// UFE_Modes
	//
	public final int  UFE_MODE_SFR200                    =  1001;
	/**
	 * Modes are consecutive, 1001 through 1007.
	 */
	public final int  UFE_MODE_SFR300                    =  1002;
	public final int  UFE_MODE_SFR300v2                  =  1003;
	public final int  UFE_MODE_SFR300v2_Ver2             =  1004;
	public final int  UFE_MODE_SFR500                    =  1005;
	public final int  UFE_MODE_SFR600                    =  1006;
	public final int  UFE_MODE_GENERAL                   =  1007;   // General Mode	

	//
	// UFE_TemplateTypes
	//
	public final int  UFE_TEMPLATE_TYPE_NORLEZO          =  2001;   // Norlezo template
	public final int  UFE_TEMPLATE_TYPE_ISO19794_2       =  2002;   // ISO 19794-2 Finger Minutiae Format for Data Interchange
	public final int  UFE_TEMPLATE_TYPE_ANSI378          =  2003;   // ANSI/INCITS 378 Finger Minutiae Format for Data Interchange

	//
	// UFE_Maximums
	//	
	public final int  UFE_MAX_IMAGE_BUFFER_LENGTH        = 1000000;   // length of image buffer in bytes
	
	//
	// UFM methods
	//
	public  native int UFM_Create(long[] phMatcher);
	/**
	 * Native bodies come from the library loaded in the static block; if neither load succeeded,
	 * calling any of these throws UnsatisfiedLinkError.
	 */
	public  native int UFM_Delete(long hMatcher);	
	public  native int UFM_GetParameter(long hMatcher, int parameter, int[] value);
	public  native int UFM_SetParameter(long hMatcher, int parameter, int[] value);
	public  native int UFM_GetErrorString(int error, byte[] string);
	public  native int UFM_Verify(long hMatcher, byte[] pTemplate1, int templateLength1, byte[] pTemplate2, 
		                            int templateLength2, int[] pResult );
	/**
	 * Candidates come as a byte[][] with a parallel int[] of lengths and the count nNumElement,
	 * with scoreArray as the int[] beside them.
	 */
	public  native int UFM_Identify(long hMatcher, byte[] pProbeTemplate, int nProbeTemplateLength, 
		                             byte[][] pTemplateArray, int[] templateArrayLength, int nNumElement, 
		                             int maxCount, int[] scoreArray); 
	public  native int UFM_IdentifyMT(long hMatcher, byte[] pProbeTemplate, int nProbeTemplateLength, 
		                               byte[][] pTemplateArray, int[] templateArrayLength, int nNumElement, 
		                               int maxCount, int[] scoreArray);       
	public  native int UFM_AbortIdentify(long hMatcher);
	/**
	 * By signature, IdentifyInit takes only the probe and IdentifyNext only one candidate and a
	 * score slot, so a caller can pass the probe once and feed candidates one at a time instead of
	 * building the arrays Identify takes.
	 */
	public  native int UFM_IdentifyInit(long hMatcher, byte[] pProbeTemplate, int nProbeTemplateLength);
	public  native int UFM_IdentifyNext(long hMatcher, byte[] pTemplate, int templateLength, int[] pScore);          
	public  native int UFM_SetTemplateType(long hMatcher, int templateType);  
	public  native int UFM_GetTemplateType(long hMatcher, int[] templateType);
	public  native int UFM_RotateTemplate(long hMatcher, byte[] templateBuffer, int angle);
			
	//
	// UFE methods
	//
	public  native int UFE_Create(long[] phExtractor);
	public  native int UFE_Delete(long hExtractor);
	public  native int UFE_GetMode(long hExtractor, int[] pMode);
	public  native int UFE_SetMode(long hExtractor, int mode);	
	public  native int UFE_GetParameter(long hExtractor, int parameter, int[] value);
	public  native int UFE_SetParameter(long hExtractor, int parameter, int[] value);		
	/**
	 * Raw pixels go in with their width and height; the template length and quality can only come
	 * back through the int[] arguments.
	 */
	public  native int UFE_Extract(long hExtractor, byte[] pImageBuffer, int width, int height, 
		                             int enrollOption, byte[] pTemplateBuffer, 
		                             int[] pTemplateBufferLength, int[] pQuality);
	public  native int UFE_SetEncryptionKey(long hExtractor, byte[] pKey);
	public  native int UFE_EncryptTemplate(long hExtractor, byte[] pTemplate, int nTemplateLength, 
		                                    byte[] pEncTemplate, int[] pnEncTemplateLength);
	public  native int UFE_DecryptTemplate(long hExtractor, byte[] pEncTemplate, int nEncTemplateLength, 
		                                    byte[] pTemplate, int[] pnTemplateLength);
	public  native int UFE_LoadImageFromBMPFile(String fileName, byte[] pImageBuffer, 
		                                         int[] pWidth, int[] pHeight);
	public  native int UFE_LoadImageFromBMPBuffer(byte[] pImgBuffer, int ImgBufferLen, 
		                                           byte[] pImageBuffer, int[] pWidth,int[] pHeight);
	public  native int UFE_GetErrorString(int errorCode, byte[] pErrorMessage);
	public  native int UFE_SetTemplateType(long hExtractor, int nTemplateType);
	public  native int UFE_GetTemplateType(long hExtractor, int[] pnTemplateType);
	public  native int UFE_LoadImageFromWSQFile(String ImgFileName,  byte[] pImageBuffer,int[] pWidth, int[] pHeight);
	public  native int UFE_LoadImageFromWSQBuffer(byte[] pImgBuffer, int ImgBufferLen,byte[] pImageBuffer, int[] pWidth, int[] pHeight);
	/**
	 * Each conversion takes the raw buffer with width and height, plus a target byte[] and an
	 * int[] for its length.
	 */
	public  native int UFE_GetImageBufferTo19794_4ImageBuffer(long hExtractor, byte[] pOrgImageBuffer,
		                                                       int width, int height,byte[] p19794_4ImageBuffer, int[] pIsoImgBufferLen);
	public  native int UFE_GetImageBufferToBMPImageBuffer(long hExtractor, byte[] pOrgImageBuffer,
		                                                   int width, int height, byte[] pBmpImageBuffer, int[] pBmpImageBufferLen);
	public  native int UFE_GetImageBufferToJPEGImageBuffer(long hExtractor, byte[] pOrgImageBuffer,
		                                                    int width, int height, byte[] pJpegImageBuffer, int[] pJpegImageLen);
	public  native int UFE_GetImageBufferToJP2ImageBuffer(long hExtractor,byte[] pOrgImageBuffer,
		                                                   int width, int height,byte[] pJp2ImageBuffer,int[] pJp2ImageBufferLen);
	public  native int UFE_GetFeatureNumber(long hExtractor, byte[] pTemplateBuffer, int nTemplateLen,int[] pNumOfFeatures);
		
}
