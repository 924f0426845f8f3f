/*
 * Tests ImageSDK's extractor (UFE) and matcher (UFM) on 128x128 gray byte arrays built in memory,
 * with no scanner involved. Before each test a new extractor handle goes to x and a new matcher
 * handle to m. extract turns a raw image into a template for the matcher tests, and the output
 * arrays are overwritten by each call.
 */
package com.norlezo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ImageSDKTest extends ImageSDK {
	static final byte[] A = rings(40, 50), B = rings(100, 80);
	long x, m;
	int[] v = new int[1], w = new int[1], h = new int[1];
	byte[] buf = new byte[40000], image = new byte[128 * 128];

	static void ok(int code) {
		assertEquals(0, code);
	}

	/**
	 * Row-major: index i is column i % 128 and row i / 128, and each value is 128 +
	 * 100·sin(distance to (c[0],c[1]) / 2.5).
	 */
	static byte[] rings(int... c) {
		byte[] b = new byte[128 * 128];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (128 + 100 * Math.sin(Math.hypot(i % 128 - c[0], i / 128 - c[1]) / 2.5));
		return b;
	}

	/**
	 * Uses mode 1, which refuses the faint image that mode 0 accepts; v[0] receives the template
	 * length.
	 */
	byte[] extract(byte[] raw) {
		ok(UFE_Extract(x, raw, 128, 128, 1, buf, v, w));
		return Arrays.copyOf(buf, v[0]);
	}

	@BeforeEach
	void create() {
		long[] handle = new long[1];
		ok(UFE_Create(handle));
		x = handle[0];
		ok(UFM_Create(handle));
		m = handle[0];
	}

	@Test
	void errorStringsFollowThePrefix() {
		ok(UFE_GetErrorString(UFE_ERR_UNDEFINED_MODE, buf));
		assertEquals("Undefined mode\0", new String(buf, 0, 15));
		// Each prefix's error-string function knows only its own codes, so a UFE code is rejected
		// here.
		assertEquals(UFM_ERR_INVALID_PARAMETERS, UFM_GetErrorString(UFE_ERR_UNDEFINED_MODE, buf));
	}

	@Test
	void imagesLoadAndConvert(@TempDir Path tmp) throws IOException {
		ok(UFE_GetImageBufferToBMPImageBuffer(x, A, 128, 128, buf, v));
		ok(UFE_LoadImageFromBMPBuffer(buf, v[0], image, w, h));
		assertArrayEquals(A, image);
		// Redrawing the decoded BMP as 24-bit BGR gives equal R, G and B, which the file loader
		// must turn back into A's exact gray bytes.
		BufferedImage rgb = new BufferedImage(128, 128, BufferedImage.TYPE_3BYTE_BGR);
		rgb.getGraphics().drawImage(ImageIO.read(new ByteArrayInputStream(buf, 0, v[0])), 0, 0, null);
		ImageIO.write(rgb, "bmp", tmp.resolve("a.bmp").toFile());
		ok(UFE_LoadImageFromBMPFile(tmp.resolve("a.bmp").toString(), image, w, h));
		assertArrayEquals(A, image);
		assertEquals(List.of(128, 128), List.of(w[0], h[0]));
		// JPEG is lossy, so only the decoded size is checked.
		ok(UFE_GetImageBufferToJPEGImageBuffer(x, A, 128, 128, buf, v));
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(buf, 0, v[0]));
		assertEquals(List.of(128, 128), List.of(jpeg.getWidth(), jpeg.getHeight()));
		ok(UFE_GetImageBufferToJP2ImageBuffer(x, A, 128, 128, buf, v));
		assertArrayEquals(new byte[] {0, 0, 0, 12, 'j', 'P', ' ', ' ', 13, 10, (byte) 0x87, 10}, Arrays.copyOf(buf, 12));
	}

	@Test
	void imageErrors(@TempDir Path tmp) throws IOException {
		assertEquals(UFE_ERR_INVALID_PARAMETERS, UFE_GetImageBufferToBMPImageBuffer(x, A, 128, 128, new byte[100], v));
		Path file = Files.writeString(tmp.resolve("a.bmp"), "not a bitmap");
		assertEquals(UFE_ERR_INVALID_PARAMETERS, UFE_LoadImageFromBMPFile(file.toString(), image, w, h));
	}

	@Test
	void extractorMakesTemplates() {
		byte[] a = extract(A), faint = A.clone();
		ok(UFE_GetFeatureNumber(x, a, a.length, v));
		assertEquals((a.length - 9) / 5, v[0]);
		for (int i = 0; i < faint.length; i++)
			if (i % 128 >= 48 || i / 128 >= 48) faint[i] = (byte) 128;
		assertEquals(UFE_ERR_NOT_GOOD_IMAGE, UFE_Extract(x, faint, 128, 128, 1, buf, v, w));
		// Mode 0 extracts from the same faint image that mode 1 refused.
		ok(UFE_Extract(x, faint, 128, 128, 0, buf, v, w));
	}

	@Test
	void extractorErrors() {
		assertEquals(UFE_ERR_EXTRACTION_FAILED, UFE_Extract(x, new byte[128 * 128], 128, 128, 0, buf, v, w));
		assertEquals(UFE_ERR_UNDEFINED_MODE, UFE_SetMode(x, 999));
		assertEquals(UFE_ERR_INVALID_PARAMETERS, UFE_SetTemplateType(x, 2004));
	}

	@Test
	void matcherScoresAndRotates() {
		byte[] a = extract(A), b = extract(B), c = extract(rings(20, 110)), turned = extract(rings(87, 77)), all[] = {b, a, c};
		int[] scores = new int[3], sizes = {b.length, a.length, c.length};
		// Writes one score per candidate: 100 for a at index 1 and under 50 for b and c.
		ok(UFM_Identify(m, a, a.length, all, sizes, 3, 0, scores));
		assertTrue(scores[1] == 100 && scores[0] < 50 && scores[2] < 50);
		ok(UFM_IdentifyMT(m, b, b.length, all, sizes, 3, 1, scores));
		assertArrayEquals(new int[] {100, 0, 0}, scores);
		// Two 90-degree turns bring the half-turned pattern back to A's orientation, so the next
		// comparison scores 100.
		ok(UFM_RotateTemplate(m, turned, 90));
		ok(UFM_RotateTemplate(m, turned, 90));
		ok(UFM_IdentifyInit(m, a, a.length));
		ok(UFM_IdentifyNext(m, turned, turned.length, v));
		assertEquals(100, v[0]);
	}
}
