// Stand-in for it.sephiroth.android.library.tooltip.Tooltip (target-tooltip library).
// Builds a tooltip description and the view handle for it. Nothing shows a tooltip (show() is never
// called), so the handle is never on screen and hiding it leaves nothing to take down.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

public final class Tooltip {

    private Tooltip() {
    }

    /**
     * The context is ignored, where the real make() builds the tooltip view in it.
     */
    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(builder);
    }

    public enum Gravity {
        TOP
    }

    public static final class ClosePolicy {
        private boolean insideTouch, insideConsume, outsideTouch, outsideConsume;

        public ClosePolicy() {
        }

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideTouch = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideTouch = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();

        private AnimationBuilder() {
        }
    }

    public static final class Builder {
        private final int id;
        private View anchor;
        private Gravity gravity;
        private ClosePolicy closePolicy;
        private long closeDelay;
        private long activateDelay;
        private long showDelay;
        private CharSequence text;
        private int styleId;
        private Typeface typeface;
        private AnimationBuilder floatingAnimation;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long delay) {
            closePolicy = policy;
            closeDelay = delay;
            return this;
        }

        public Builder activateDelay(long delay) {
            activateDelay = delay;
            return this;
        }

        public Builder showDelay(long delay) {
            showDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            floatingAnimation = animation;
            return this;
        }

        /**
         * This hands back the builder with no other effect, where the real build() marks the
         * builder complete so later setter calls throw IllegalStateException.
         */
        public Builder build() {
            return this;
        }
    }

    public static final class TooltipView {
        private final Builder builder;

        TooltipView(Builder builder) {
            this.builder = builder;
        }

        public void hide() {
            // Never shown, so there is nothing to take off the screen.
        }
    }
}
