/*
 * Records one scan result: the file at path and the byte range from startOffset up to endOffset
 * within it, which the result adapter reads to build a thumbnail, plus a checked flag that the
 * list's checkboxes set and read.
 */
package com.mirerel.recovmy.model;

public class ScanItem {

    private long startOffset=0;
    private long endOffset=0;
    private String path="";
    private boolean checked=false;

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setPath(String path){
        this.path=path;
    }

    public void setChecked(boolean checked){
        this.checked=checked;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public String getPath() {
        return path;
    }

    public boolean isChecked(){
        return this.checked;
    }
}
