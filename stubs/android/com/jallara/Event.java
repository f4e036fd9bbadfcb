/*
 * Stand-in for the skeletal-animation runtime the app calls as com.jallara (a Spine 2.x-era API),
 * written from the app's calls: only the members it uses. File format: stubs/android/com/jallara/FORMAT.md.
 */
package com.jallara;

/**
 * A keyed animation event, as AnimationStateListener.event reports it. The stand-in reads no
 * event keys, so none is ever fired.
 */
public class Event {
}
