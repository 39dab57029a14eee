/*
 * Base for managers that hold one selected option, such as a layer, map mode or point type. Menu
 * ids map to options, and a menu click or changeCurrent selects one. adjustForRegion swaps in the
 * region's fallback while the current option is not offered there, and restores the option once a
 * region offers it again. Each real change calls the subclass's onChange once.
 */
package com.weather.Weather.map.options;

import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.weather.Weather.View.AjaxMapsView;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public abstract class DisplayOptionManager implements MenuItem.OnMenuItemClickListener {
    protected DisplayOption current;

    /**
     * Options whose menu id is -1 are left out, so they never appear in prepareMenu or match a
     * click.
     */
    private final Map<Integer, DisplayOption> menuItemIds = new HashMap<Integer, DisplayOption>();

    protected final AjaxMapsView view;
    /**
     * True while current holds a region fallback and substitutedOption holds the option it
     * replaced.
     */
    private boolean usingFallback = false;
    private DisplayOption substitutedOption;

    protected DisplayOptionManager(final AjaxMapsView view, final DisplayOption current,
            final EnumSet<? extends DisplayOption> options) {
        this.view = view;
        this.current = current;
        for (final DisplayOption displayOption : options) {
            final int id = displayOption.getMenuItemId();
            if (id != -1) {
                menuItemIds.put(id, displayOption);
            }
        }
    }

    private void changeCurrentDisplayOption(final DisplayOption displayOption) {
        // The options are enum constants, so a reference comparison is enough; selecting the same
        // option again does not call onChange.
        if (displayOption != current) {
            current = displayOption;
            onChange();
        }
    }

    public void adjustForRegion(final Region region) {
        // Example: golf is current and the map moves outside US50. Golf is saved, the region's
        // fallback becomes current, and usingFallback is set. While later regions still lack golf
        // nothing changes; once a region in US50 arrives, golf is restored and the flag cleared.
        if (usingFallback) {
            if (substitutedOption.getAvailableRegions().contains(region)) {
                changeCurrentDisplayOption(substitutedOption);
                usingFallback = false;
                Log.d("WEBMAP", "java ADJUST Reverting back to:" + current);
            }
        } else {
            // The current option is not available in this region, so fall back
            // to one that is
            if (!current.getAvailableRegions().contains(region)) {
                substitutedOption = current;
                final DisplayOption fallback = getFallBack(region);
                changeCurrentDisplayOption(fallback);
                usingFallback = true;
                Log.d("WEBMAP", "java ADJUST Falling back to:" + current);

                return;
            }
        }
    }

    public void changeCurrent(final DisplayOption option, final Region region) {
        Assert.assertNotNull(option);
        // An option not offered in the given region is ignored without error.
        if (option.getAvailableRegions().contains(region)) {
            changeCurrentDisplayOption(option);
        }
    }

    public DisplayOption getCurrent() {
        return current;
    }

    abstract DisplayOption getFallBack(final Region region);

    abstract void onChange();

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean result = false;
        final int id = item.getItemId();
        if (menuItemIds.containsKey(id)) {
            changeCurrentDisplayOption(menuItemIds.get(id));
            // A user's menu choice ends fallback mode, so the saved option is never restored over
            // it.
            usingFallback = false;
            // Returning true tells the menu the click was handled.
            result = true;
        }
        return result;
    }

    public void prepareMenu(final ContextMenu menu, final Region region) {
        for (final Integer id : menuItemIds.keySet()) {
            final MenuItem item = menu.findItem(id);
            final DisplayOption option = menuItemIds.get(id);
            Assert.assertNotNull(option);

            // Items for options not offered in the region are hidden, not removed, so they
            // reappear when a later call passes a supported region.
            if (option.getAvailableRegions().contains(region)) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
            if (id == current.getMenuItemId()) {
                item.setChecked(true);
            }
            // Registers this manager on each item so that onMenuItemClick receives the selection.
            item.setOnMenuItemClickListener(this);

        }
    }

}
