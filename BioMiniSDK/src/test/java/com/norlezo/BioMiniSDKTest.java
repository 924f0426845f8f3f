/*
 * Drives BioMiniSDK's scanner (UFS) and matcher (UFM) calls against BMP files in the directory
 * named by NORLEZO_SCANNER_DIR. Each file there appears as a scanner whose ID is its name and
 * whose captures return its pixels. Before each test the directory is emptied and a.bmp and b.bmp
 * are written. Then h and m[0] receive the handles of scanner 0 and of a new matcher. Tests
 * rewrite a.bmp to choose what the next capture on h yields.
 */
package com.norlezo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class BioMiniSDKTest extends BioMiniSDK {
    /**
     * Path.of throws NullPointerException when the variable is unset, so the class cannot load
     * without it.
     */
    static final Path dir = Path.of(System.getenv("NORLEZO_SCANNER_DIR"));
    static final BufferedImage A = rings(40, 50), B = rings(100, 80);
    /**
     * Filled by the static callbacks while the capture tests poll it from the test thread; the
     * copy-on-write list allows adds during those reads.
     */
    static final List<Object> calls = new CopyOnWriteArrayList<>();
    /**
     * m first receives the scanner handle, which is copied to h, and then the matcher handle from
     * UFM_Create.
     */
    long h, m[] = new long[1];
    /**
     * size has two slots because UFS_SelectTemplate writes one length per kept template.
     */
    int[] v = new int[1], size = new int[2];
    byte[] buf = new byte[40000];

    /**
     * Returns 1 while fewer than three images are recorded and 0 on the third;
     * capturesKeepTheFilesPixels expects capturing to have stopped with exactly three.
     */
    public static int captureCallback(int errorCode, byte[] image, int width, int height) {
        calls.add(image);
        return calls.size() < 3 ? 1 : 0;
    }

    public static void scannerCallback(String serial, int event) {
        calls.add(serial + event);
    }

    static void ok(int code) {
        assertEquals(0, code);
    }

    /**
     * Each pixel is 128 + 100·sin(distance to a center / 2.5), which stays within 28..228. With
     * four arguments, columns 64..127 use the second center, so rings(40,50,100,80) has A's left
     * half and B's right half.
     */
    static BufferedImage rings(int... c) {
        BufferedImage im = new BufferedImage(128, 128, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 128; y++)
            for (int x = 0; x < 128; x++) {
                int i = x >= 64 && c.length > 2 ? 2 : 0;
                im.getRaster().setSample(x, y, 0, (int) (128 + 100 * Math.sin(Math.hypot(x - c[i], y - c[i + 1]) / 2.5)));
            }
        return im;
    }

    static byte[] pixels(BufferedImage im) {
        return ((DataBufferByte) im.getRaster().getDataBuffer()).getData();
    }

    /**
     * The name is the scanner ID, so put("a", ...) sets what h captures next.
     */
    static void put(String serial, BufferedImage im) throws IOException {
        ImageIO.write(im, "bmp", dir.resolve(serial + ".bmp").toFile());
    }

    /**
     * The template is copied out because the next call reuses buf; size[0] and v[0] keep this
     * extraction's outputs afterwards.
     */
    byte[] capture(BufferedImage im) throws IOException {
        put("a", im);
        ok(UFS_CaptureSingleImage(h));
        ok(UFS_Extract(h, buf, size, v));
        return Arrays.copyOf(buf, size[0]);
    }

    int verify(byte[] a, byte[] b) {
        ok(UFM_Verify(m[0], a, a.length, b, b.length, v));
        return v[0];
    }

    @BeforeEach
    void init() throws IOException {
        Files.createDirectories(dir);
        // Deleting leftovers limits the scanner count to the two files written below.
        for (File f : dir.toFile().listFiles()) f.delete();
        put("a", A);
        put("b", B);
        calls.clear();
        ok(UFS_Init());
        ok(UFS_GetScannerHandle(0, m));
        // Must be copied before UFM_Create overwrites m[0].
        h = m[0];
        ok(UFM_Create(m));
    }

    @AfterEach
    void uninit() {
        // Results go unchecked because scannerErrors has already uninitialized the SDK by this
        // point.
        UFS_Uninit();
        UFM_Delete(m[0]);
    }

    @Test
    void errorStringsFollowThePrefix() {
        // Strings are NUL-terminated, so the expected length counts the NUL: 16 characters plus
        // one gives 17.
        ok(UFS_GetErrorString(UFS_ERR_FINGER_TOO_RIGHT, buf));
        assertEquals("Finger too right\0", new String(buf, 0, 17));
        ok(UFM_GetErrorString(UFM_ERR_MATCH_TIMEOUT, buf));
        assertEquals("Match timeout\0", new String(buf, 0, 14));
        assertEquals(UFS_ERR_INVALID_PARAMETERS, UFS_GetErrorString(-999, buf));
    }

    @Test
    void scannersAreFoundAndUpdated() throws IOException {
        long[] b = new long[1];
        ok(UFS_GetScannerHandleByID("b", b));
        ok(UFS_GetScannerIndex(b[0], v));
        ok(UFS_GetScannerID(b[0], buf));
        ok(UFS_GetScannerType(b[0], size));
        assertEquals(List.of(1, "b\0", UFS_SCANNER_TYPE_SFR700), List.of(v[0], new String(buf, 0, 2), size[0]));
        ok(UFS_SetScannerCallback(BioMiniSDKTest.class.getName()));
        // Removing b.bmp and then calling UFS_Update drops the count to 1 and fires the callback
        // with event 0.
        Files.delete(dir.resolve("b.bmp"));
        ok(UFS_Update());
        ok(UFS_GetScannerNumber(v));
        assertEquals(List.of("b0", 1), List.of(calls.get(0), v[0]));
        ok(UFS_RemoveScannerCallback());
    }

    @Test
    void capturesKeepTheFilesPixels() throws Exception {
        byte[] image = new byte[128 * 128];
        ok(UFS_CaptureSingleImage(h));
        ok(UFS_GetCaptureImageBufferInfo(h, v, size, new int[1]));
        ok(UFS_GetCaptureImageBuffer(h, image));
        assertEquals(List.of(128, 128), List.of(v[0], size[0]));
        assertArrayEquals(pixels(A), image);
        ok(UFS_SetClassName(BioMiniSDKTest.class.getName()));
        ok(UFS_StartAutoCapture(h, null));
        // Waits up to 50 × 100 ms = 5 s for the first callback.
        for (int i = 0; i < 50 && calls.isEmpty(); i++) Thread.sleep(100);
        assertArrayEquals(pixels(A), (byte[]) calls.get(0));
        calls.clear();
        ok(UFS_StartCapturing(h, null));
        assertEquals(UFS_ERR_CAPTURE_RUNNING, UFS_StartCapturing(h, null));
        Thread.sleep(1500);
        ok(UFS_IsCapturing(h, v));
        assertEquals(List.of(0, 3), List.of(v[0], calls.size()));
    }

    @Test
    void scannerErrors() throws IOException {
        assertEquals(UFS_ERR_ALREADY_INITIALIZED, UFS_Init());
        // A blank image never yields a capture, so with the timeout lowered to 300 the next
        // capture returns CAPTURE_TIMEOUT.
        ok(UFS_SetParameter(h, UFS_PARAM_TIMEOUT, new int[] {300}));
        put("a", new BufferedImage(128, 128, BufferedImage.TYPE_BYTE_GRAY));
        assertEquals(UFS_ERR_CAPTURE_TIMEOUT, UFS_CaptureSingleImage(h));
        assertEquals(UFS_ERR_NOT_SUPPORTED, UFS_GetParameter(h, 999, v));
        ok(UFS_Uninit());
        assertEquals(UFS_ERR_NOT_INITIALIZED, UFS_GetScannerNumber(v));
    }

    @Test
    void captureExportsToEachFormat(@TempDir Path tmp) throws IOException {
        ok(UFS_CaptureSingleImage(h));
        ok(UFS_GetCaptureImageBufferToBMPImageBuffer(h, buf, size));
        assertArrayEquals(pixels(A), pixels(ImageIO.read(new ByteArrayInputStream(buf, 0, size[0]))));
        // The ISO 19794-4 buffer starts with an 8-byte text header, stores the output length
        // big-endian at bytes 12..13, and holds two big-endian 128s, the image size, at bytes
        // 41..44.
        ok(UFS_GetCaptureImageBufferTo19794_4ImageBuffer(h, buf, size, 0, 0));
        assertEquals("FIR\0 10\0", new String(buf, 0, 8));
        assertEquals(size[0], (buf[12] & 255) << 8 | buf[13] & 255);
        assertArrayEquals(new byte[] {0, (byte) 128, 0, (byte) 128}, Arrays.copyOfRange(buf, 41, 45));
        ok(UFS_GetCaptureImageBufferToWSQImageBuffer(h, 0.75f, buf, size));
        // buf serves as both input and output, and the decoded pixels must still equal A's.
        ok(UFS_DecompressWSQBMPMem(h, buf, size[0], buf, size));
        assertArrayEquals(pixels(A), pixels(ImageIO.read(new ByteArrayInputStream(buf, 0, size[0]))));
        String wsq = tmp.resolve("a.wsq").toString(), bmp = tmp.resolve("a.bmp").toString();
        ok(UFS_SaveCaptureImageBufferToWSQ(h, 0.75f, wsq));
        ok(UFS_DecompressWSQBMP(h, wsq, bmp));
        assertArrayEquals(pixels(A), pixels(ImageIO.read(new File(bmp))));
    }

    @Test
    void exportErrors() {
        assertEquals(UFS_ERR_NO_DATA, UFS_GetCaptureImageBufferToBMPImageBuffer(h, buf, size));
        ok(UFS_CaptureSingleImage(h));
        assertEquals(UFS_ERR_INVALID_PARAMETERS, UFS_GetCaptureImageBufferToBMPImageBuffer(h, new byte[100], size));
    }

    @Test
    void templatesComeFromTheImage() throws IOException {
        byte[] a = capture(A), b = capture(B), a2 = capture(rings(42, 51)), out[] = new byte[2][1024];
        assertArrayEquals(a, capture(A));
        assertFalse(Arrays.equals(a, b));
        // v[0] still holds the last extraction's output, which equals (length − 9) / 5; a 59-byte
        // template gives 10.
        assertEquals((a.length - 9) / 5, v[0]);
        ok(UFS_GetFPQuality(h, a, a.length, UFS_TEMPLATE_TYPE_NORLEZO, v));
        assertTrue(v[0] > 50);
        // Keeps 2 of the 3 templates; neither kept one begins with b's bytes, so the outlier b is
        // the one dropped.
        ok(UFS_SelectTemplate(h, new byte[][] {b, a, a2}, new int[] {b.length, a.length, a2.length}, 3, out, size, 2));
        for (byte[] t : out) assertFalse(Arrays.equals(b, Arrays.copyOf(t, b.length)));
    }

    @Test
    void extractionErrors() throws IOException {
        assertEquals(UFS_ERR_NO_DATA, UFS_Extract(h, buf, size, v));
        BufferedImage dot = new BufferedImage(128, 128, BufferedImage.TYPE_BYTE_GRAY);
        // One dark pixel lets the capture succeed but leaves nothing to extract.
        dot.getRaster().setSample(5, 5, 0, 10);
        put("a", dot);
        ok(UFS_CaptureSingleImage(h));
        assertEquals(UFS_ERR_EXTRACTION_FAILED, UFS_Extract(h, buf, size, v));
        assertEquals(UFS_ERR_UNKNOWN_TEMPLATE_FORMAT, UFS_SetTemplateType(h, 1));
    }

    @Test
    void encryptionRoundTrips() throws IOException {
        byte[] t = capture(A), dec = new byte[2048], aes = "AES-128-CBC\0".getBytes();
        ok(UFS_SetEncryptionKeyEx(h, 1, aes, new byte[16]));
        ok(UFS_EncryptTemplate(h, t, t.length, buf, size));
        ok(UFS_SetEncryptionKey(h, new byte[24]));
        ok(UFS_DecryptTemplate(h, buf, size[0], dec, v));
        assertArrayEquals(t, Arrays.copyOf(dec, v[0]));
        ok(UFS_SetEncryptionKeyEx(h, 1, aes, "another key 1234".getBytes()));
        assertEquals(UFS_ERR_INVALID_ENCRYPTION, UFS_DecryptTemplate(h, buf, size[0], dec, v));
        assertEquals(UFS_ERR_NOT_SUPPORTED, UFS_SetEncryptionKeyEx(h, 2, "NO-SUCH\0".getBytes(), new byte[16]));
    }

    @Test
    void matcherVerifiesAndIdentifies() throws IOException {
        byte[] a = capture(A), b = capture(B), c = capture(rings(20, 110)), stranger = capture(rings(110, 20));
        // turned is A rotated half a turn, each coordinate becoming 127 minus itself, so the
        // center (40,50) moves to (87,77).
        byte[] half = capture(rings(40, 50, 100, 80)), turned = capture(rings(87, 77)), all[] = {b, a, c};
        int[] sizes = {b.length, a.length, c.length};
        assertEquals(List.of(1, 0, 0), List.of(verify(a, capture(A)), verify(a, b), verify(a, turned)));
        // Reports the index in all of the matching template, 1 for a, or -1 for stranger.
        ok(UFM_Identify(m[0], a, a.length, all, sizes, 3, 0, v));
        assertEquals(1, v[0]);
        ok(UFM_IdentifyMT(m[0], stranger, stranger.length, all, sizes, 3, 5000, v));
        assertEquals(-1, v[0]);
        ok(UFM_IdentifyInit(m[0], c, c.length));
        ok(UFM_IdentifyNext(m[0], a, a.length, v));
        ok(UFM_IdentifyNext(m[0], c, c.length, size));
        assertEquals(List.of(-1, 1), List.of(v[0], size[0]));
        // Rotates turned in place, so it now verifies against a.
        ok(UFM_RotateTemplate(m[0], turned, turned.length));
        assertEquals(List.of(1, 1), List.of(verify(a, turned), verify(a, half)));
        // At level 7 the half-matching template fails, although the default level accepted it.
        ok(UFM_SetParameter(m[0], UFM_PARAM_SECURITY_LEVEL, new int[] {7}));
        assertEquals(0, verify(a, half));
    }

    @Test
    void matcherErrors(@TempDir Path tmp) throws IOException {
        assertEquals(UFM_ERR_NO_LICENSE, UFM_CreateEx(new long[1], tmp.resolve("none").toString()));
        assertEquals(UFM_ERR_LICENSE_NOT_MATCH, UFM_CreateEx(new long[1], Files.writeString(tmp.resolve("lic"), "k").toString()));
        byte[] a = capture(A);
        ok(UFM_SetTemplateType(m[0], UFM_TEMPLATE_TYPE_ISO19794_2));
        assertEquals(UFM_ERR_TEMPLATE_TYPE, UFM_Verify(m[0], a, a.length, a, a.length, v));
        for (int level : new int[] {0, 8})
            assertEquals(UFM_ERR_INVALID_PARAMETERS, UFM_SetParameter(m[0], UFM_PARAM_SECURITY_LEVEL, new int[] {level}));
    }
}
