package com.aldenor.orpheodroidutils.slideshow;

/**
 * One image of a gallery: its source uri, caption parts and, for the audio player, the time in
 * ms from which it is shown (-1: none).
 */
public class Image {
    public String uri;
    public String title;
    public String legend;
    public String copyright;
    public int timecode = -1;
}
