package com.aldenor.orpheodroidui.menu;

/**
 * A menu fragment that sets the action bar (title, back button) for what it shows.
 */
public interface IMenuActionBar {

    void updateActionBar();
}
