/*
 * Stand-in for the app's server, written for this project (not the real server's code).
 * Captcha: makes a random digit code and draws it as a PNG with JDK ImageIO. The digits are
 * drawn as seven-segment strokes, so no font needs to be installed.
 */
package com.zensara.stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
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
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(24 + 22 * code.length(), 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xF4F1E8));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(new Color(0xC8C0B0));
		for (int i = 0; i < 6; i++) {
			g.drawLine(Store.RANDOM.nextInt(img.getWidth()), Store.RANDOM.nextInt(40),
					Store.RANDOM.nextInt(img.getWidth()), Store.RANDOM.nextInt(40));
		}
		g.setColor(new Color(0x1E3A6E));
		g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int i = 0; i < code.length(); i++) {
			int x = 14 + 22 * i;
			int y = 6 + Store.RANDOM.nextInt(5);
			int s = SEGMENTS[code.charAt(i) - '0'];
			int[][] lines = {
				{x, y, x + W, y}, {x + W, y, x + W, y + H / 2}, {x + W, y + H / 2, x + W, y + H},
				{x, y + H, x + W, y + H}, {x, y + H / 2, x, y + H}, {x, y, x, y + H / 2},
				{x, y + H / 2, x + W, y + H / 2}};
			for (int k = 0; k < 7; k++) {
				if ((s & (1 << k)) != 0)
					g.drawLine(lines[k][0], lines[k][1], lines[k][2], lines[k][3]);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
