// Stand-in for the ad SDK (an ad service, not rebuilt here): how a video ad plays, built by its chaining Builder.
package com.qq.e.tg.cfg;

public class VideoOption {
    private final Builder builder;

    /**
     * In this stub the built option only holds its builder and exposes none of its settings, so
     * nothing here ever reads them.
     */
    private VideoOption(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private int autoPlayPolicy;
        private boolean autoPlayMuted = true;
        private boolean detailPageMuted;
        private boolean needCoverImage = true;
        private boolean needProgressBar = true;
        private boolean enableUserControl;
        private boolean endCardOpening = true;

        public Builder setAutoPlayPolicy(int autoPlayPolicy) { this.autoPlayPolicy = autoPlayPolicy; return this; }
        public Builder setAutoPlayMuted(boolean autoPlayMuted) { this.autoPlayMuted = autoPlayMuted; return this; }
        public Builder setDetailPageMuted(boolean detailPageMuted) { this.detailPageMuted = detailPageMuted; return this; }
        public Builder setNeedCoverImage(boolean needCoverImage) { this.needCoverImage = needCoverImage; return this; }
        public Builder setNeedProgressBar(boolean needProgressBar) { this.needProgressBar = needProgressBar; return this; }
        public Builder setEnableUserControl(boolean enableUserControl) { this.enableUserControl = enableUserControl; return this; }
        public Builder setEndCardOpening(boolean endCardOpening) { this.endCardOpening = endCardOpening; return this; }

        public VideoOption build() {
            return new VideoOption(this);
        }
    }
}
