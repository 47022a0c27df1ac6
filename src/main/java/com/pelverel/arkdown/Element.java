package com.pelverel.arkdown;

import java.util.Collections;
import java.util.List;

/**
 * A node of the markdown tree built by the native library. Elements compare by identity.
 */
public class Element {

    /**
     * Block types come first, then span types. The native library passes the ordinal, so the order
     * must match arkdown.c.
     */
    public enum Type {
        BLOCK_CODE, BLOCK_QUOTE, HEADER, HRULE, LIST, LIST_ITEM, PARAGRAPH,
        AUTOLINK, CODE_SPAN, EMPHASIS, DOUBLE_EMPHASIS, TRIPLE_EMPHASIS, IMAGE, LINEBREAK, LINK,
        STRIKETHROUGH, SUPERSCRIPT, ENTITY, TEXT
    }

    private static final Type[] sTypeValues = Type.values();

    /**
     * Null for a leaf, never empty.
     */
    public final Element[] children;

    private final Type mType;
    private final String mText;
    private final String[] mAttributes;
    private Element mParent;

    /**
     * Called by the native library.
     *
     * @param attributes keys and values in turn, or null
     */
    public Element(int type, String text, String[] attributes, Element[] children) {
        mType = sTypeValues[type];
        mText = text;
        mAttributes = attributes;
        this.children = children;
        if (children != null) {
            for (Element child : children) {
                child.mParent = this;
            }
        }
    }

    public Element getParent() {
        return mParent;
    }

    public String getText() {
        return mText;
    }

    public List<Type> getTypes() {
        return Collections.singletonList(mType);
    }

    public boolean isOfType(Type type) {
        return mType == type;
    }

    public boolean isBlockElement() {
        return mType.ordinal() <= Type.PARAGRAPH.ordinal();
    }

    public boolean isSpanElement() {
        return !isBlockElement();
    }

    public int size() {
        return children == null ? 0 : children.length;
    }

    /**
     * @return the value, or null if the element has no such attribute
     */
    public String getAttribute(String key) {
        if (mAttributes != null) {
            for (int i = 0; i < mAttributes.length; i += 2) {
                if (mAttributes[i].equals(key)) {
                    return mAttributes[i + 1];
                }
            }
        }
        return null;
    }
}
