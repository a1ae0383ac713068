/*
 * Holds the label text one menu row shows through getText.
 */
package com.brivavio.sledtool;

class PopupItem {
    String text;

    public PopupItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
