package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Resource ids that views read by index.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    /**
     * Views read these arrays by position, so the attribute order must stay as noted.
     */
    public static final class Styleable {
        /** adjust, heightRatio, ratioViewId, widthRatio: indices 0 to 3. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
