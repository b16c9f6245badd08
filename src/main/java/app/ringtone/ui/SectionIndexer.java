/*
 * One-method contract that maps a row position to a text label.
 */
package app.ringtone.ui;

/**
 * Gives the FastScroller the label of the row it stands at.
 */
public interface SectionIndexer {
    String getSectionTitle(int position);
}
