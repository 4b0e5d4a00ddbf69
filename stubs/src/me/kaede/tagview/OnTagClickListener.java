// Stand-in written for this project (not the library's code): hears a tag being checked or, with
// double-check cancel, unchecked.
package me.kaede.tagview;

public interface OnTagClickListener {
    void onTagClick(Tag tag, int position, boolean checked);
}
