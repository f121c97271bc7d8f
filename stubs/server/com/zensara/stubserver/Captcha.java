/*
 * Stand-in for the app's server, written for this project (not the real server's code).
 * Captcha: makes a random digit code and draws it as a PNG with JDK ImageIO. The digits are
 * seven-segment strokes set pixel by pixel: no font, no AWT graphics (so no headless setting).
 */
package com.zensara.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class Captcha {
	// segments a..g (top, upper right, lower right, bottom, lower left, upper left, middle) per digit
	private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
	private static final int W = 14, H = 24;

	static String newCode() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 4; i++)
			s.append(Store.RANDOM.nextInt(10));
		return s.toString();
	}

	static byte[] png(String code) throws IOException {
		BufferedImage img = new BufferedImage(24 + 22 * code.length(), 40, BufferedImage.TYPE_INT_RGB);
		fill(img, 0, 0, img.getWidth() - 1, img.getHeight() - 1, 0xF4F1E8);
		for (int i = 0; i < code.length(); i++) {
			int x = 14 + 22 * i;
			int y = 8;
			int s = SEGMENTS[code.charAt(i) - '0'];
			int[][] lines = {
				{x, y, x + W, y}, {x + W, y, x + W, y + H / 2}, {x + W, y + H / 2, x + W, y + H},
				{x, y + H, x + W, y + H}, {x, y + H / 2, x, y + H}, {x, y, x, y + H / 2},
				{x, y + H / 2, x + W, y + H / 2}};
			for (int k = 0; k < 7; k++) {
				if ((s & (1 << k)) != 0)
					fill(img, lines[k][0] - 1, lines[k][1] - 1, lines[k][2] + 1, lines[k][3] + 1, 0x1E3A6E);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Sets the pixels of the rectangle (x0, y0)-(x1, y1), both corners included. */
	private static void fill(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++)
				img.setRGB(x, y, rgb);
		}
	}
}
