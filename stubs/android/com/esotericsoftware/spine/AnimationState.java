/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays animations of its AnimationStateData on numbered tracks. update advances each track's
 * time; apply marks the time as shown and fires complete when it passes the animation's end; the
 * next update then clears a non-looping track that was shown to its end and fires end. Listeners
 * are notified from a snapshot, after the track is cleared, so they may start new animations.
 */
public class AnimationState {

    /**
     * Callbacks with the track index.
     */
    public interface AnimationStateListener {
        void event(int trackIndex, Event event);

        void complete(int trackIndex, int loopCount);

        void start(int trackIndex);

        void end(int trackIndex);
    }

    /**
     * A listener with empty callbacks, for overriding only those needed.
     */
    public abstract static class AnimationStateAdapter implements AnimationStateListener {
        @Override
        public void event(int trackIndex, Event event) {
        }

        @Override
        public void complete(int trackIndex, int loopCount) {
        }

        @Override
        public void start(int trackIndex) {
        }

        @Override
        public void end(int trackIndex) {
        }
    }

    private static class TrackEntry {
        final Animation animation;
        final boolean loop;
        float time, lastTime = -1;

        TrackEntry(Animation animation, boolean loop) {
            this.animation = animation;
            this.loop = loop;
        }
    }

    private final AnimationStateData data;
    private final List<TrackEntry> tracks = new ArrayList<>();
    private final List<AnimationStateListener> listeners = new ArrayList<>();

    public AnimationState(AnimationStateData data) {
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null.");
        }
        this.data = data;
    }

    public void update(float delta) {
        for (int i = 0; i < tracks.size(); i++) {
            TrackEntry current = tracks.get(i);
            if (current == null) {
                continue;
            }
            current.time += delta;
            if (!current.loop && current.lastTime >= current.animation.duration) {
                clearTrack(i);
            }
        }
    }

    /**
     * Relies on update having run first in the frame. Poses nothing: the stand-in only records
     * how far each track has been shown.
     */
    public void apply(Skeleton skeleton) {
        for (int i = 0; i < tracks.size(); i++) {
            TrackEntry current = tracks.get(i);
            if (current == null) {
                continue;
            }
            float duration = current.animation.duration;
            if (current.lastTime < duration && current.time >= duration
                    || current.loop && duration > 0 && (int) (current.time / duration) > (int) (current.lastTime / duration)) {
                int loopCount = duration > 0 ? (int) (current.time / duration) : 1;
                for (AnimationStateListener listener : snapshot()) {
                    listener.complete(i, loopCount);
                }
            }
            current.lastTime = current.time;
        }
    }

    /**
     * Ends the track's current animation (end fires), then starts the named one (start fires).
     *
     * @throws IllegalArgumentException when the data has no animation of that name
     */
    public void setAnimation(int trackIndex, String animationName, boolean loop) {
        // Returns nothing in this stub, unlike Spine, whose setAnimation returns the new
        // TrackEntry.
        Animation animation = data.skeletonData.findAnimation(animationName);
        if (animation == null) {
            throw new IllegalArgumentException("Animation not found: " + animationName);
        }
        clearTrack(trackIndex);
        while (tracks.size() <= trackIndex) {
            tracks.add(null);
        }
        tracks.set(trackIndex, new TrackEntry(animation, loop));
        for (AnimationStateListener listener : snapshot()) {
            listener.start(trackIndex);
        }
    }

    public void clearTracks() {
        for (int i = 0; i < tracks.size(); i++) {
            clearTrack(i);
        }
    }

    private void clearTrack(int trackIndex) {
        if (trackIndex < tracks.size() && tracks.get(trackIndex) != null) {
            tracks.set(trackIndex, null);
            for (AnimationStateListener listener : snapshot()) {
                listener.end(trackIndex);
            }
        }
    }

    private List<AnimationStateListener> snapshot() {
        return new ArrayList<>(listeners);
    }

    public void addListener(AnimationStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the listener by identity; does nothing when it is not added.
     */
    public void removeListener(AnimationStateListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) {
                listeners.remove(i);
                return;
            }
        }
    }
}
