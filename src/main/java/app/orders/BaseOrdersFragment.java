/*
 * Empty abstract base from which order-list fragments inherit BaseFragment behaviour.
 */
package app.orders;

import su.zenlebex.client54_deliveio.foreground.BaseFragment;

abstract class BaseOrdersFragment extends BaseFragment {
}
