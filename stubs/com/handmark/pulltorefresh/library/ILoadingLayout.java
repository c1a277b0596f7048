// Stand-in for the pull-to-refresh library's ILoadingLayout (com.handmark.pulltorefresh.library.ILoadingLayout): the
// labels of the rows shown while pulling and refreshing.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    /** A second line under the pull/refresh label; hidden while empty. */
    void setLastUpdatedLabel(CharSequence label);
}
