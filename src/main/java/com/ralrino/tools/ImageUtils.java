package com.ralrino.tools;

import com.ralrino.entities.Message;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageUtils {

	public static BufferedImage convert(IVideoPicture picture) {
		return picture.getImage();
	}

	public static IVideoPicture convert(IPixelFormat.Type type, BufferedImage image, long timestamp) {
		return new IVideoPicture(type, image, timestamp);
	}

	/**
	 * A copy of the picture scaled to the given size, for the player's window.
	 */
	public static BufferedImage convert(IVideoPicture picture, int width, int height) {
		return scale(picture.getImage(), width, height);
	}

	/**
	 * A BGR copy of the image scaled to the given size.
	 */
	public static BufferedImage scale(BufferedImage source, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(source, 0, 0, width, height, null);
		graphics.dispose();
		return image;
	}

	/**
	 * Draws each message as "sender: text" at the bottom of the image, the latest last.
	 */
	public static BufferedImage addSubs(BufferedImage image, List<Message> messages) {
		List<String> lines = new ArrayList<String>();
		for (Message message : messages) {
			lines.addAll(Arrays.asList((message.getSender() + ": " + HtmlCleaner.getText(message.getText())).split("\n")));
		}
		drawLines(image, lines, image.getHeight() / 20, true);
		return image;
	}

	/**
	 * Draws the titles in the middle of the background scaled to width x height, or of a black
	 * frame of that size when there is no background.
	 */
	public static BufferedImage attachTitles(BufferedImage background, String titles, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		if (background != null) {
			Graphics2D graphics = image.createGraphics();
			graphics.drawImage(background, 0, 0, width, height, null);
			graphics.dispose();
		}
		drawLines(image, Arrays.asList(titles.split("\n")), height / 10, false);
		return image;
	}

	private static void drawLines(BufferedImage image, List<String> lines, int fontSize, boolean atBottom) {
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(fontSize, 10)));
		FontMetrics metrics = graphics.getFontMetrics();
		int lineHeight = metrics.getHeight();
		int y = atBottom ? image.getHeight() - lineHeight * lines.size() : (image.getHeight() - lineHeight * lines.size()) / 2;
		for (String line : lines) {
			y += lineHeight;
			int x = (image.getWidth() - metrics.stringWidth(line)) / 2;
			int baseline = y - metrics.getDescent();
			// A dark shadow keeps the white text readable on any picture.
			graphics.setColor(Color.BLACK);
			graphics.drawString(line, x + 1, baseline + 1);
			graphics.setColor(Color.WHITE);
			graphics.drawString(line, x, baseline);
		}
		graphics.dispose();
	}
}
