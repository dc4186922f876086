package com.belmedex.client.views.vedittext;

/**
 * Text and position of a span as they were when the span map was taken; Editor compares these
 * with the current ones to find spans whose text was edited.
 */
class SpanInfo {
    final String text;
    final int start;
    final int end;

    SpanInfo(String text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }
}
