package net.fennora.sytaren.view;

/**
 * Empty page listener of the app manager pagers; the same as the palace grid's.
 */
public class OnPageChangeAdapter extends net.fennora.custom.home.palace_grid.OnPageChangeAdapter {
}
