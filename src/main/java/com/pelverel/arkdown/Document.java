/*
 * Holds the top-level elements that come from the native parser, read by index.
 */
package com.pelverel.arkdown;

public class Document {
	private Element[] mElements;
	
	public Document(Element[] el) {
		mElements = el;
	}
	
	public int getElementCount() {
		return mElements.length;
	}
	
	public Element getElement(int pos) {
		return mElements[pos];
	}
}
