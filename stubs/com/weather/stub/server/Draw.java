/*
 * Part of the local server stand-in (see LocalServer): the pictures and media bytes it serves.
 * Placeholders are one solid shape on a plain ground, coloured from their name.
 */
package com.weather.stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class Draw {

	private Draw() {
	}

	static byte[] png(BufferedImage img) {
		return encode(img, "png");
	}

	static byte[] jpeg(BufferedImage img) {
		BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return encode(rgb, "jpg");
	}

	private static byte[] encode(BufferedImage img, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A placeholder picture: a ground and one disc, both coloured from the name. */
	static BufferedImage placeholder(String name, int w, int h) {
		int hash = name.hashCode();
		Color ground = Color.getHSBColor((hash & 0xff) / 255f, 0.45f, 0.75f);
		Color disc = Color.getHSBColor(((hash >> 8) & 0xff) / 255f, 0.7f, 0.95f);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(ground);
		g.fillRect(0, 0, w, h);
		g.setColor(disc);
		int r = Math.min(w, h) / 3;
		g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
		g.dispose();
		return img;
	}

	/** The picture scaled to fit width by height, or null when the bytes are no picture. */
	static BufferedImage scaled(byte[] bytes, int w, int h) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
			if (src == null) {
				return null;
			}
			if (w <= 0) {
				return src;
			}
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			return img;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A video file holding no frames: an ISO base media header ("ftyp", brand mp4 or 3gp) and an
	 * empty media box. It stands for the clip named; players here have no decoder anyway.
	 */
	static byte[] video(boolean threeGp) {
		String brand = threeGp ? "3gp4" : "isom";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		box(out, "ftyp", (brand + "\0\0\0\0" + brand + (threeGp ? "3gp4" : "mp41")).getBytes());
		box(out, "mdat", new byte[0]);
		return out.toByteArray();
	}

	private static void box(ByteArrayOutputStream out, String type, byte[] payload) {
		int size = 8 + payload.length;
		out.write(size >>> 24);
		out.write(size >>> 16);
		out.write(size >>> 8);
		out.write(size);
		out.write(type.getBytes(), 0, 4);
		out.write(payload, 0, payload.length);
	}
}
