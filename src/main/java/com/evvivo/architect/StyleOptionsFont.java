/*
 * Immutable holder for a font style and two colors, each color reordered on construction.
 */
package com.evvivo.architect;

public class StyleOptionsFont {

	private final int fontColor;
	private final int backgroundColor;
	private final int fontStyle;

	public StyleOptionsFont(final int fontStyle, final int fontColor, final int backgroundColor) {
		this.fontStyle = fontStyle;
		// Rotates right by one byte, so 0x11223344 becomes 0x44112233 and the low byte moves to
		// the top.
		this.fontColor = fontColor >>> 8 | fontColor << 24;
		this.backgroundColor = backgroundColor >>> 8 | backgroundColor << 24;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getFontColor() {
		return fontColor;
	}

	public int getFontStyle() {
		return fontStyle;
	}
}
