/*
 * Stand-in for the Spine runtime (spine-libgdx), whose 2.x API the app calls and no registry serves,
 * written from the app's calls: only the members it uses. File format: stubs/android/com/esotericsoftware/spine/FORMAT.md.
 */
package com.esotericsoftware.spine;

/**
 * A keyed animation event, as AnimationStateListener.event reports it. The stand-in reads no
 * event keys, so none is ever fired.
 */
public class Event {
}
