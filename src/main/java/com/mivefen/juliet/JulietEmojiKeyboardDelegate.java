package com.mivefen.juliet;

/**
 * Callback from an emoji keyboard for backspace presses and chosen emoji.
 */
public interface JulietEmojiKeyboardDelegate {

	public void didSelectBackspace();
	public void didSelectEmoji(CharSequence emoji);

}
