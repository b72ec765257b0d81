package com.mivorio.dev905094.app1036756;

/**
 * Resource arrays that views read by index.
 */
final class AppResources {

    private AppResources() {
    }

    static final class Styleable {

        private Styleable() {
        }

        /**
         * AspectRatioImageView's attributes (res/values/attrs.xml), in the order the view reads
         * them: 0 ariv_adjust (flags), 1 ariv_heightRatio, 2 ariv_parentId, 3 ariv_widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
