/*
 * Runs a command-line walk through both SDKs. It initializes the scanner SDK, prints each
 * scanner's ID and type, then runs steps joined by &&, so the first failing step ends the chain.
 * UFS_Uninit runs at the end whether or not Init succeeded.
 */
import com.norlezo.BioMiniSDK;
import com.norlezo.ImageSDK;

/** Captures from the first scanner, reloads the capture with ImageSDK and verifies the two templates. */
public class Example {
    static final BioMiniSDK bioMini = new BioMiniSDK();
    static final ImageSDK imageSdk = new ImageSDK();

    /**
     * Gets the message from the error-string function that matches the name's prefix and prints
     * it; trim drops the trailing NULs of the 64-byte buffer. Returns true only on code 0.
     */
    static boolean step(String name, int code) {
        byte[] s = new byte[64];
        if (name.startsWith("UFS")) bioMini.UFS_GetErrorString(code, s);
        else if (name.startsWith("UFE")) imageSdk.UFE_GetErrorString(code, s);
        else imageSdk.UFM_GetErrorString(code, s);
        System.out.println(name + ": " + code + " (" + new String(s).trim() + ")");
        return code == 0;
    }

    public static void main(String[] args) {
        long[] scanner = new long[1], extractor = new long[1], matcher = new long[1];
        int[] number = {0}, type = {0}, size1 = {0}, size2 = {0}, v = {0}, w = {0}, h = {0};
        byte[] id = new byte[256], t1 = new byte[1024], t2 = new byte[1024], image = new byte[imageSdk.UFE_MAX_IMAGE_BUFFER_LENGTH];
        if (step("UFS_Init", bioMini.UFS_Init()) && step("UFS_GetScannerNumber", bioMini.UFS_GetScannerNumber(number))) {
            // Return codes here go unchecked, and the loop leaves scanner holding the last handle,
            // which is why handle 0 is fetched again below.
            for (int i = 0; i < number[0]; i++) {
                bioMini.UFS_GetScannerHandle(i, scanner);
                bioMini.UFS_GetScannerID(scanner[0], id);
                bioMini.UFS_GetScannerType(scanner[0], type);
                System.out.println("Scanner " + i + ": " + new String(id).trim() + ", type " + type[0]);
            }
            if (step("UFS_GetScannerHandle", bioMini.UFS_GetScannerHandle(0, scanner))
                    && step("UFS_CaptureSingleImage", bioMini.UFS_CaptureSingleImage(scanner[0]))
                    && step("UFS_Extract", bioMini.UFS_Extract(scanner[0], t1, size1, v))
                    && step("UFS_SaveCaptureImageBufferToBMP", bioMini.UFS_SaveCaptureImageBufferToBMP(scanner[0], "capture.bmp"))
                    && step("UFE_Create", imageSdk.UFE_Create(extractor))
                    && step("UFE_LoadImageFromBMPFile", imageSdk.UFE_LoadImageFromBMPFile("capture.bmp", image, w, h))
                    && step("UFE_Extract", imageSdk.UFE_Extract(extractor[0], image, w[0], h[0], 0, t2, size2, v))
                    && step("UFM_Create", imageSdk.UFM_Create(matcher))
                    && step("UFM_Verify", imageSdk.UFM_Verify(matcher[0], t1, size1[0], t2, size2[0], v)))
                System.out.println("Verification: " + v[0]);
        }
        bioMini.UFS_Uninit();
    }
}
