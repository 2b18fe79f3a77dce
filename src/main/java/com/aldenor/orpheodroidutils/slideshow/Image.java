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

    /**
     * The caption as HTML: title in bold, legend in italics, then the copyright, one per line;
     * empty when the image has none of them.
     */
    public String captionHtml() {
        StringBuilder text = new StringBuilder();
        if (title != null) text.append("<b>").append(title).append("</b>");
        if (legend != null) text.append(text.length() > 0 ? "<br />" : "").append("<i>").append(legend).append("</i>");
        if (copyright != null) text.append(text.length() > 0 ? "<br />" : "").append(copyright);
        return text.toString();
    }
}
