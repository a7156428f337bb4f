/*
 * Builds a TextGraphic, a list of paragraphs each holding text blocks, from a sequence of push,
 * pop and append calls. Two style stacks supply the style of each new paragraph or block, falling
 * back to the defaults when empty. The paragraphEnd and blockEnd flags mark the current paragraph
 * or block as closed, so the next append or style lookup opens a new one lazily. compress can be
 * called afterwards to merge neighbouring blocks.
 */
package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.graphic.TextBlock;
import com.solmeno.transform.diagram.graphic.TextBlockStyle;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextParagraph;
import com.solmeno.transform.diagram.graphic.TextParagraphStyle;

import java.util.Stack;

public class TextGraphicBuilder {
    private TextGraphic textGraphic;
    private Stack<TextParagraphStyle> paragraphStyles;
    private Stack<TextBlockStyle> blockStyles;
    private TextParagraphStyle defaultParagraphStyle;
    private TextBlockStyle defaultBlockStyle;
    /**
     * Both flags start true, so the first append creates a paragraph and a block.
     */
    boolean paragraphEnd = true;
    boolean blockEnd = true;

    public TextGraphicBuilder() {
        this(new TextParagraphStyle(), new TextBlockStyle());
    }

    public TextGraphicBuilder(TextParagraphStyle defaultParagraphStyle, TextBlockStyle defaultBlockStyle) {
        textGraphic = new TextGraphic();

        paragraphStyles = new Stack();
        blockStyles = new Stack();

        this.defaultParagraphStyle = defaultParagraphStyle;
        this.defaultBlockStyle = defaultBlockStyle;
    }

    public TextParagraphStyle getCurrentParagraphStyle() {
        return getCurrentParagraph().getStyle();
    }

    public TextBlockStyle getCurrentBlockStyle() {
        return getCurrentTextBlock().getStyle();
    }

    public TextGraphic getTextGraphic() {
        return textGraphic;
    }

    /**
     * Rebuilds every paragraph with its own style, including paragraphs that have no blocks, and
     * merges neighbouring blocks. A block whose style equals the last kept one has its text
     * appended to it. An empty kept block takes over the next block's style and text. Otherwise an
     * empty block is dropped. Example: a(S1), b(S1), empty(S2), c(S2) becomes ab(S1), c(S2). Kept
     * blocks are the original objects, so the appends also change them in the old graphic.
     */
    public void compress() {
        TextGraphic compressed = new TextGraphic();

        for (TextParagraph paragraph : textGraphic.getParagraphs()) {
            TextParagraph compressedParagraph = new TextParagraph(paragraph.getStyle());
            compressed.getParagraphs().add(compressedParagraph);
            if (paragraph.getTextBlocks().size() > 0) {

                TextBlock prev = paragraph.getTextBlocks().get(0);
                compressedParagraph.getTextBlocks().add(prev);

                for (int i = 1; i < paragraph.getTextBlocks().size(); i++) {

                    TextBlock block = paragraph.getTextBlocks().get(i);

                    if (block.getStyle().equals(prev.getStyle())) {
                        prev.appendText(block.getText());
                    }
                    else if (prev.getText().length() == 0) {
                        prev.getStyle().copy(block.getStyle());
                        prev.setText(block.getText());
                    }
                    else if (block.getText().length() > 0) {
                        compressedParagraph.getTextBlocks().add(block);
                        prev = block;
                    }

                }

            }

        }

        textGraphic = compressed;
    }

    public void pushParagraph() {
        paragraphEnd = false;
        addParagraph();
        // Pushes the new paragraph's own style, so paragraphs added while it is on top start from
        // it.
        paragraphStyles.push(getCurrentParagraphStyle());
        pushBlock();
    }

    public void popParagraph() {
        popBlock();
        // The size checks make an unmatched pop do nothing instead of throwing
        // EmptyStackException. Setting paragraphEnd makes the next append open a new paragraph.
        if (paragraphStyles.size() > 0) paragraphStyles.pop();
        paragraphEnd = true;
    }

    public void pushBlock() {
        blockEnd = false;
        addBlock();
        blockStyles.push(getCurrentBlockStyle());
    }

    public void popBlock() {
        if (blockStyles.size() > 0) blockStyles.pop();
        blockEnd = true;
    }

    public void appendText(String text) {
        getCurrentTextBlock().appendText(text);
    }

    private TextParagraph getCurrentParagraph() {
        if (paragraphEnd) {
            paragraphEnd = false;
            TextGraphicBuilder.this.addParagraph();
        }
        return textGraphic.getParagraphs().get(textGraphic.getParagraphs().size() - 1);
    }

    private TextBlock getCurrentTextBlock() {
        // Fetching the paragraph first clears paragraphEnd, so addBlock's own lookup reuses this
        // paragraph instead of opening a second one.
        TextParagraph currentParagraph = getCurrentParagraph();
        if (blockEnd) {
            blockEnd = false;
            addBlock();
        }
        return currentParagraph.getTextBlocks().get(currentParagraph.getTextBlocks().size() - 1);
    }

    private void addParagraph() {
        textGraphic.getParagraphs().add(new TextParagraph(paragraphStylePeek()));
    }

    private void addBlock() {
        TextParagraph currentParagraph = getCurrentParagraph();
        currentParagraph.getTextBlocks().add(new TextBlock("", blockStylePeek()));
    }

    private TextParagraphStyle paragraphStylePeek() {
        if (paragraphStyles.size() > 0) return paragraphStyles.peek();
        return defaultParagraphStyle;
    }

    private TextBlockStyle blockStylePeek() {
        if (blockStyles.size() > 0) return blockStyles.peek();
        return defaultBlockStyle;
    }
}
