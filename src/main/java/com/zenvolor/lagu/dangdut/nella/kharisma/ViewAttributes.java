package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * The custom views' attribute sets.
 */
public class ViewAttributes {
    public static class Styleable {
        /** matchDimension, ratioViewId, widthRatio, heightRatio, in this order. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
