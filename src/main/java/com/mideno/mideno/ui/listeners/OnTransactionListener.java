/*
 * Neither method carries the new value; the host reads the current cart and balance itself.
 */
package com.mideno.mideno.ui.listeners;

/**
 * Told when the cart's content or the user's coin balance changes, so the host can refresh the
 * cart badge and the balance it shows.
 */
public interface OnTransactionListener {
    void onCartBadgeChanged();

    void onCoinsChanged();
}
