// Stand-in written for this project (not the library's code): one chip of a TagView and its
// looks. Sizes are in dp, the text size in sp.
package me.kaede.tagview;

public class Tag {
    public int id;
    public String text;
    public int tagTextColor = 0xFFFFFFFF;
    public float tagTextSize = 14f;
    public int layoutColor = 0xFFAAAAAA;
    public int layoutColorPress = 0xFF888888;
    public int checkedLayoutColor = 0xFF4CAF50;
    public float radius = 5f;
    public float layoutBorderSize = 0f;
    public int layoutBorderColor = 0xFFFFFFFF;

    public Tag(String text) {
        this.text = text;
    }
}
