/*
 * Closed time range used as a span of source video to delete, in µs as MediaEditor uses it.
 * contains includes both ends, and getLength is end minus begin, so a part from 2,000,000 to
 * 4,000,000 has length 2,000,000.
 */
package com.ralrino.media.editor;

public class Part {

    private long begin;
    private long end;

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getLength(){
        return getEnd() - getBegin();
    }

    public Part(long begin, long end){
        setBegin(begin);
        setEnd(end);
    }

    /**
     * Moves both ends by value, keeping the length.
     */
    public void add(long value){
        setBegin(getBegin() + value);
        setEnd(getEnd() + value);
    }

    public boolean contains(long value){
        return getBegin() <= value && value <= getEnd();
    }

    @Override
    public boolean equals(Object obj){
        if(obj instanceof Part){
            Part part = (Part)obj;
            return getBegin() == part.getBegin() && getEnd() == part.getEnd();
        }
        return false;
    }
}
