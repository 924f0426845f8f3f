/*
 * Binds Java to a native fingerprint scanner and matching library. A static initializer loads the
 * native code, and the rest of the class is int constants plus native method declarations whose
 * bodies live in that library. Loading first asks the JVM for the library by name. If that fails,
 * it copies a bundled x86 or x64 build from the class path to a temp file and loads that. Every
 * native method returns an int status that callers compare with the UFS_ or UFM_ constants, and
 * the constants are instance fields, so a caller needs an object of this class to read them.
 */
package com.norlezo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The only per-instance fields are the final constants; scanner and matcher state is referred to
 * by the long handles passed into each native call.
 */
public class BioMiniSDK {

    static {
        // Runs once, when the class is initialized, so the library is bound before any native
        // method below can be called.
        try {
            // Searches java.library.path for the platform's mapped name, such as BioMiniSDK.dll or
            // libBioMiniSDK.so, and throws rather than returning on failure. The fallback's
            // boolean is discarded, so if it also fails, the first native call throws
            // UnsatisfiedLinkError.
            System.loadLibrary("BioMiniSDK");
        } catch (UnsatisfiedLinkError e) {
            // Fall back to the native library bundled as a class-path resource
            loadBMNativeLibrary();
        }
    }

    /**
     * Returns true as soon as one bundled library loads, and false if the OS name matches no
     * branch or no candidate loads.
     */
    private static boolean loadBMNativeLibrary() {
        boolean result = false;
        InputStream libraryStream = null;
        String tempFileName = null;
        // Lower-cased so the substring checks ignore case; for example, "Windows 10" becomes
        // "windows 10", which contains "win".
        String lowerOsName = System.getProperty("os.name").toLowerCase();
        String[] resList;
        if(lowerOsName.contains("win"))
        {
            // x86 is listed first, so it is tried first. On a 64-bit JVM, loading a 32-bit build
            // throws UnsatisfiedLinkError, which is caught below, and the loop moves on to x64.
            resList = new String[] {"/natives/x86/BioMiniSDK.dll","/natives/x64/BioMiniSDK.dll"};
        }
        else if((lowerOsName.contains("nix") || lowerOsName.contains("nux") || lowerOsName.indexOf("aix") >= 0))
        {
            // Picked when the OS name contains "nix", "nux" or "aix", which covers names such as
            // "Linux".
            resList = new String[] {"/natives/x86/libBioMiniSDK.so","/natives/x64/libBioMiniSDK.so"};
        }
        else{
            // Any other OS, for example one named "Mac OS X", matches none of the substrings and
            // gets no fallback.
            return false;
        }
        // Copy each candidate library to a temp file and try to load it until one succeeds
        for (String res : resList)
        {
            try {
                // The leading slash makes the path resolve from the class-path root rather than
                // this package; a missing resource gives null and that candidate is skipped.
                libraryStream = BioMiniSDK.class.getResourceAsStream(res);
                if(libraryStream != null) {
                    // Worked example: "/natives/x64/BioMiniSDK.dll" gives "BioMiniSDK.dll", then
                    // prefix "BioMiniSDK" and suffix ".dll". createTempFile inserts a unique part
                    // between them, so each attempt gets its own file and keeps the extension.
                    tempFileName = res.substring(res.lastIndexOf('/') + 1);
                    File temp = File.createTempFile(tempFileName.substring(0, tempFileName.lastIndexOf('.')),
                                                    tempFileName.substring(tempFileName.lastIndexOf('.'), tempFileName.length()));
                    // The copy is removed when the JVM exits normally, not when loading finishes.
                    temp.deleteOnExit();

                    // try-with-resources closes the file before Runtime.load runs, so the whole
                    // library has been written out when the loader reads it.
                    try (OutputStream output = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at end of stream, which ends the loop; the library is
                        // copied 1024 bytes at a time.
                        while ((len = libraryStream.read(buffer)) > 0) {
                            output.write(buffer, 0, len);
                        }
                    }

                    // Runtime.load takes a full file name, unlike loadLibrary's bare name, so the
                    // temp file's path is passed as is.
                    Runtime.getRuntime().load(temp.toString());
                    // Reached only if load returned normally; any exception or link error above
                    // skips it and leaves result false.
                    result = true;
                }
            } catch (Exception e) {
            } catch (UnsatisfiedLinkError e) {
            } finally {
                // Closes this candidate's stream however the try ended, since the variable is
                // reused on the next iteration.
                if(libraryStream != null)
                    try { libraryStream.close(); } catch (IOException e) { }
            }
            // Stops at the first success, so the x64 build is never loaded once the x86 one has
            // been.
            if(result)
                break;
        }
        return result;
    }

    //Error Codes
    public final int UFS_OK = 0;
    /**
     * Shares the value 0 with UFS_OK, so a return of 0 matches both names.
     */
    public final int UFS_STATUS = 0;
    public final int UFS_ERROR = -1;
    public final int UFS_ERR_DEVICE_NOT_RESPOND = -10;
    public final int UFS_ERR_CAPTURE_TIMEOUT = -11;
    public final int UFS_ERR_USB_TIMEOUT = -12;
    public final int UFS_ERR_NO_LICENSE = -101;
    public final int UFS_ERR_LICENSE_NOT_MATCH = -102;
    public final int UFS_ERR_LICENSE_EXPIRED = -103;
    public final int UFS_ERR_NOT_SUPPORTED = -111;
    public final int UFS_ERR_INVALID_PARAMETERS = -112;
    public final int UFS_ERR_UNKNOWN_TEMPLATE_FORMAT = -120;
    public final int UFS_ERR_INVALID_ENCRYPTION = -121;
    public final int UFS_ERR_ALREADY_INITIALIZED = -201;
    public final int UFS_ERR_NOT_INITIALIZED = -202;
    public final int UFS_ERR_DEVICE_NUMBER_EXCEED = -203;
    public final int UFS_ERR_LOAD_SCANNER_LIBRARY = -204;
    public final int UFS_ERR_CAPTURE_RUNNING = -211;
    public final int UFS_ERR_CAPTURE_FAILED = -212;
    public final int UFS_ERR_FAKE_FINGER = -221;
    public final int UFS_ERR_FINGER_ON_SENSOR = -231;
    public final int UFS_ERR_TIMEOUT = -241;
    public final int UFS_ERR_NOT_GOOD_IMAGE = -301;
    public final int UFS_ERR_EXTRACTION_FAILED = -302;
    public final int UFS_ERR_CORE_NOT_DETECTED = -351;
    public final int UFS_ERR_CORE_TO_LEFT = -352;
    public final int UFS_ERR_CORE_TO_LEFT_TOP = -353;
    public final int UFS_ERR_CORE_TO_TOP = -354;
    public final int UFS_ERR_CORE_TO_RIGHT_TOP = -355;
    public final int UFS_ERR_CORE_TO_RIGHT = -356;
    public final int UFS_ERR_CORE_TO_RIGHT_BOTTOM = -357;
    public final int UFS_ERR_CORE_TO_BOTTOM = -358;
    public final int UFS_ERR_CORE_TO_LEFT_BOTTOM = -359;
    public final int UFS_ERR_FINGER_TOO_RIGHT = -401;
    public final int UFS_ERR_FINGER_TOO_LEFT = -402;
    public final int UFS_ERR_FINGER_TOO_TOP = -403;
    public final int UFS_ERR_FINGER_TOO_BOTTOM = -404;
    public final int UFS_ERR_FINGER_TIP = -405;
    public final int UFS_ERR_ID_NOT_FOUND = -500;
    public final int UFS_ERR_NO_MATCH_FOUND = -501;
    public final int UFS_ERR_NOT_IDENTICAL = -502;
    public final int UFS_ERR_CANNOT_ENROLL = -510;
    public final int UFS_ERR_NO_DATA = -511;
    public final int UFS_ERR_NOT_AUTHORIZED = -520;

    //Scanner Type
    public final int UFS_SCANNER_TYPE_SFR200 = 1001;
    /**
     * Scanner types run from 1001 to 1012 in steps of one.
     */
    public final int UFS_SCANNER_TYPE_SFR300 = 1002;
    public final int UFS_SCANNER_TYPE_SFR300v2 = 1003;
    public final int UFS_SCANNER_TYPE_SFR500 = 1004;
    public final int UFS_SCANNER_TYPE_SFR600 = 1005;
    public final int UFS_SCANNER_TYPE_SFR410 = 1006;
    public final int UFS_SCANNER_TYPE_SFR550 = 1007;
    public final int UFS_SCANNER_TYPE_SFR700 = 1008;
    public final int UFS_SCANNER_TYPE_SFR800 = 1009;
    public final int UFS_SCANNER_TYPE_SFR800v2 = 1010;
    public final int UFS_SCANNER_TYPE_SFR750 = 1011;
    public final int UFS_SCANNER_TYPE_SFR850 = 1012;
    //Backward Compatible
    public final int UFS_SCANNER_TYPE_BMOC4 = 1006;
    /**
     * These aliases repeat numbers from the list above; for example, BMP equals SFR500 (1004) and
     * BMOC4 equals SFR410 (1006), so one scanner type value matches two names.
     */
    public final int UFS_SCANNER_TYPE_BMP = 1004;
    public final int UFS_SCANNER_TYPE_BMP2 = 1007;
    public final int UFS_SCANNER_TYPE_BMS = 1005;
    public final int UFS_SCANNER_TYPE_BMS2 = 1008;
    public final int UFS_SCANNER_TYPE_BMSS = 1010;
    public final int UFS_SCANNER_TYPE_BMS2S = 1011;
    public final int UFS_SCANNER_TYPE_BMS3 = 1012;

    //Template Type
    public final int UFS_TEMPLATE_TYPE_NORLEZO = 2001;
    /**
     * UFM_TEMPLATE_TYPE_* further down hold these same five numbers.
     */
    public final int UFS_TEMPLATE_TYPE_ISO19794_2 = 2002;
    public final int UFS_TEMPLATE_TYPE_ANSI378 = 2003;
    public final int UFS_TEMPLATE_TYPE_ISO_CARD_COMPACT = 2004;
    public final int UFS_TEMPLATE_TYPE_ISO_CARD_NORMAL = 2005;

    //Parameter
    public final int UFS_PARAM_TIMEOUT = 201;
    /**
     * Parameter ids are not in numeric order; for example, DETECT_FAKE 312 comes after
     * CHECK_ENROLL_QUALITY 321, and ENCRYPTION_MODE 405 after NFIQ2_FILE 406. Scan the whole list
     * before adding a new id.
     */
    public final int UFS_PARAM_BRIGHTNESS = 202;
    public final int UFS_PARAM_SENSITIVITY = 203;
    public final int UFS_PARAM_SERIAL = 204;
    public final int UFS_PARAM_DETECT_CORE = 301;
    public final int UFS_PARAM_TEMPLATE_SIZE = 302;
    public final int UFS_PARAM_USE_SIF = 311;
    public final int UFS_PARAM_CHECK_ENROLL_QUALITY = 321;
    public final int UFS_PARAM_DETECT_FAKE = 312;
    public final int UFS_PARAM_LANGUAGE = 401;
    public final int UFS_PARAM_FPQUALITY_MODE = 402;
    public final int UFS_PARAM_NFIQ2_FILE = 406;
    public final int UFS_PARAM_ENCRYPTION_MODE = 405;
    public final int UFS_PARAM_LFD_TYPE = 313;
    public final int UFS_PARAM_LFD_FILE = 314;
    public final int UFS_PARAM_LFD_LEVEL = 315;
    public final int UFS_PARAM_LFD_LEVEL_DEV = 316;
    public final int UFS_PARAM_LFD_SCORE = 317;
    public final int UFS_PARAM_LFD_SCORE_DEV = 318;

    //Initialization
    public native int UFS_Init();
    /**
     * Each native declaration is bound to the loaded library by its JNI symbol name when first
     * called. A symbol the library lacks throws UnsatisfiedLinkError on that call, not at class
     * load.
     */
    public native int UFS_Update();
    public native int UFS_Uninit();
    public native int UFS_SetClassName(String ClassName);
    public native int UFS_SetScannerCallback(String CallbackClassName);
    public native int UFS_RemoveScannerCallback();
    /**
     * Java passes primitives by value and these methods return only the int status, so any further
     * count, handle or flag can only come back through mutable arguments like these int[] and
     * long[] parameters.
     */
    public native int UFS_GetScannerNumber(int[] ScannerNumber);
    public native int UFS_GetScannerHandle(int Number, long[] Handle);
    public native int UFS_GetScannerHandleByID(String SerialNumber, long[] Handle);
    public native int UFS_GetScannerIndex(long Handle, int[] Number);
    public native int UFS_GetScannerID(long Handle, byte[] SerialNumber);
    public native int UFS_GetScannerType(long Handle, int[] ScannerType);
    public native int UFS_GetParameter(long Handle, int Parameter, int[] Value);
    public native int UFS_SetParameter(long Handle, int Parameter, int[] Value);

    //Capture
    public native int UFS_IsSensorOn(long Handle, int[] Is);
    public native int UFS_IsFingerOn(long Handle, int[] Is);
    public native int UFS_CaptureSingleImage(long Handle);
    public native int UFS_StartCapturing(long Handle, String CallbackClassName);
    public native int UFS_IsCapturing(long Handle, int[] Is);
    public native int UFS_StartAutoCapture(long Handle, String CallbackClassName);
    public native int UFS_AbortCapturing(long Handle);
    public native int UFS_Extract(long Handle, byte[] Template, int[] TemplateSize, int[] Feature);
    public native int UFS_ExtractEx(long Handle, int TemplateStandard, byte[] Template, int[] TemplateSize, int[] Feature);
    public native int UFS_SetEncryptionKey(long Handle, byte[] EncryptionKey);
    public native int UFS_SetEncryptionKeyEx(long Handle, int Index, byte[] Type, byte[] Value);
    public native int UFS_EncryptTemplate(long Handle, byte[] Template, int TemplateSize, byte[] EncryptedTemplate, int[] EncryptedTemplateSize);
    public native int UFS_DecryptTemplate(long Handle, byte[] EncryptedTemplate, int EncryptedTemplateSize, byte[] Template, int[] TemplateSize);
    public native int UFS_GetCaptureImageBufferInfo(long Handle, int[] Width, int[] Height, int[] Bpp);
    public native int UFS_GetCaptureImageBuffer(long Handle, byte[] Buffer);
    public native int UFS_ClearCaptureImageBuffer(long Handle);
    public native int UFS_GetCaptureImageBufferToBMPImageBuffer(long Handle, byte[] Buffer, int[] Size);
    public native int UFS_GetCaptureImageBufferTo19794_4ImageBuffer(long Handle, byte[] Buffer, int[] Size);
    /**
     * This overload and the one above share a name and differ only in the extra compression type
     * and ratio arguments, so the argument count picks the one called.
     */
    public native int UFS_GetCaptureImageBufferTo19794_4ImageBuffer(long Handle, byte[] Buffer, int[] Size, int CompressionType, float Ratio);
    public native int UFS_GetCaptureImageBufferToWSQImageBuffer(long Handle, float Ratio, byte[] Buffer, int[] Size);
    public native int UFS_GetCaptureImageBufferToWSQImageBufferVar(long Handle, float Bitrate, byte[] Buffer, int[] Size, int Mode, int Param);
    public native int UFS_SaveCaptureImageBufferToBMP(long Handle, String FilePath);
    public native int UFS_SaveCaptureImageBufferTo19794_4(long Handle, String FilePath);
    public native int UFS_SaveCaptureImageBufferTo19794_4(long Handle, String FilePath, int CompressionType, float Ratio);
    public native int UFS_SaveCaptureImageBufferToWSQ(long Handle, float Ratio, String FilePath);
    public native int UFS_SaveCaptureImageBufferToWSQVar(long Handle, float Bitrate, String FilePath, int Mode, int Param);
    public native int UFS_DecompressWSQBMP(long Handle, String WSQFilePath, String BMPFilePath);
    public native int UFS_DecompressWSQBMPMem(long Handle, byte[] WSQData, int WSQSize, byte[] BMPData, int[] BMPSize);
    public native int UFS_GetFPQuality(long Handle, byte[] Template, int TemplateSize, int TemplateStandard, int[] Quality);
    public native int UFS_GetFeatureNumber(long Handle, byte[] Template, int TemplateSize, int[] FeatureNumber);
    public native int UFS_GetErrorString(int Code, byte[] ErrorString);
    public native int UFS_SetTemplateType(long Handle, int TemplateType);
    public native int UFS_GetTemplateType(long Handle, int[] TemplateType);
    public native int UFS_SelectTemplate(long Handle, byte[][] InputTemplates, int[] TemplateSizes, int TemplateCount, byte[][] OutputTemplates, int[] OutputTemplateSizes, int OutputTemplateCount);
    public native int UFS_SelectTemplateEx(long Handle, int TemplateStandard, byte[][] InputTemplates, int[] TemplateSizes, int TemplateCount, byte[][] OutputTemplates, int[] OutputTemplateSizes, int OutputTemplateCount);

    /**
     * These are a separate code family for the UFM_ methods. The codes from -101 to -112 use the
     * same numbers and names as their UFS_ counterparts.
     */
    public final int UFM_OK = 0;
    public final int UFM_ERROR = -1;
    public final int UFM_ERR_NO_LICENSE = -101;
    public final int UFM_ERR_LICENSE_NOT_MATCH = -102;
    public final int UFM_ERR_LICENSE_EXPIRED = -103;
    public final int UFM_ERR_NOT_SUPPORTED = -111;
    public final int UFM_ERR_INVALID_PARAMETERS = -112;
    /**
     * -401 and -402 are also UFS_ERR_FINGER_TOO_RIGHT and UFS_ERR_FINGER_TOO_LEFT, so decode a
     * status by which family's call returned it, not by the number alone.
     */
    public final int UFM_ERR_MATCH_TIMEOUT = -401;
    public final int UFM_ERR_MATCH_ABORTED = -402;
    public final int UFM_ERR_TEMPLATE_TYPE = -411;

    /**
     * 301 and 302 are also UFS_PARAM_DETECT_CORE and UFS_PARAM_TEMPLATE_SIZE, and 311 is also
     * UFS_PARAM_USE_SIF, so the number alone does not tell which family's parameter it is.
     */
    public final int UFM_PARAM_FAST_MODE = 301;
    public final int UFM_PARAM_SECURITY_LEVEL = 302;
    public final int UFM_PARAM_USE_SIF = 311;

    /**
     * These match the UFS template type numbers one for one, so a value from either family
     * compares equal to the matching constant of the other.
     */
    public final int UFM_TEMPLATE_TYPE_NORLEZO = 2001;
    public final int UFM_TEMPLATE_TYPE_ISO19794_2 = 2002;
    public final int UFM_TEMPLATE_TYPE_ANSI378 = 2003;
    public final int UFM_TEMPLATE_TYPE_ISO_CARD_COMPACT = 2004;
    public final int UFM_TEMPLATE_TYPE_ISO_CARD_NOMAL = 2005;

    /**
     * The Java types do nothing to keep a handle from UFM_Create apart from one from
     * UFS_GetScannerHandle: both are plain long values, so the compiler cannot catch one passed
     * where the other belongs.
     */
    public native int UFM_Create(long[] Handle);
    public native int UFM_CreateEx(long[] Handle, String LicenseFilePath);
    public native int UFM_Delete(long Handle);
    public native int UFM_GetParameter(long Handle, int Parameter, int[] Value);
    public native int UFM_SetParameter(long Handle, int Parameter, int[] Value);
    public native int UFM_Verify(long Handle, byte[] RegisterTemplate, int RegisterTemplateSize, byte[] VerificationTemplate, int VerificationTemplateSize, int[] IdenticalLevel);
    /**
     * Unlike UFM_Verify, this variant takes a float[] for the level and adds a separate int[]
     * Result.
     */
    public native int UFM_VerifyEx(long Handle, byte[] RegisterTemplate, int RegisterTemplateSize, byte[] VerificationTemplate, int VerificationTemplateSize, float[] IdenticalLevel, int[] Result);
    /**
     * UFM_Identify and UFM_IdentifyMT have identical parameter lists, so switching a call between
     * them compiles with no other change.
     */
    public native int UFM_Identify(long Handle, byte[] CaptureTemplate, int CaptureTemplateSize, byte[][] RegisterTemplates, int[] TemplatesSizes, int TemplatesCount, int Timeout, int[] Index);
    public native int UFM_IdentifyMT(long Handle, byte[] CaptureTemplate, int CaptureTemplateSize, byte[][] RegisterTemplates, int[] TemplatesSizes, int TemplatesCount, int Timeout, int[] Index);
    public native int UFM_AbortIdentify(long Handle);
    public native int UFM_IdentifyInit(long Handle, byte[] CaptureTemplate, int CaptureTemplateSize);
    public native int UFM_IdentifyNext(long Handle, byte[] RegisterTemplates, int RegisterTemplateSize, int[] Index);
    public native int UFM_RotateTemplate(long Handle, byte[] Template, int TemplateSize);
    public native int UFM_GetErrorString(int Code, byte[] ErrorString);
    public native int UFM_SetTemplateType(long Handle, int TemplateType);
    public native int UFM_GetTemplateType(long Handle, int[] TemplateType);
}
