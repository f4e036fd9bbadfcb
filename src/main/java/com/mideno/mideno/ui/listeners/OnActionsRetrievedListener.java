/*
 * Delivery point for a loaded action catalogue. The call may come off the main thread, so
 * implementations post to it before touching views.
 */
package com.mideno.mideno.ui.listeners;

import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.ActionCategory;

import java.util.List;
import java.util.TreeMap;

/**
 * Receives the actions grouped by category, featured first. May be called on any thread.
 */
public interface OnActionsRetrievedListener {

    void onFinish(TreeMap<ActionCategory, List<Action>> list);
}
