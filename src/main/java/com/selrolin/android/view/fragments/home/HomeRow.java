package com.selrolin.android.view.fragments.home;

public enum HomeRow
{
    LAYOUT_DEPART, LAYOUT_DATE, LAYOUT_OPTIONS, LAYOUT_DESTINATION;

    /**
     * Return a new {@link HomeRowFragment}
     * instance, either an instance of {@link HomePlaceRowFragment},
     * {@link HomeDateRowFragment}, {@link HomeOptionsRowFragment}
     * or {@link HomeDestinationRowFragment}.
     *
     * @param row the {@link HomeRow} to return a new instance of.
     * @return the new instance, or null if there isn't one.
     */

    public static HomeRowFragment getNewInstance(HomeRow row)
    {
        // Every constant returns here; the null return is reached only for a value outside these
        // cases.
        switch (row)
        {
            case LAYOUT_DEPART:
                return new HomePlaceRowFragment();
            case LAYOUT_DATE:
                return new HomeDateRowFragment();
            case LAYOUT_OPTIONS:
                return new HomeOptionsRowFragment();
            case LAYOUT_DESTINATION:
                return new HomeDestinationRowFragment();
        }
        return null;
    }
}
