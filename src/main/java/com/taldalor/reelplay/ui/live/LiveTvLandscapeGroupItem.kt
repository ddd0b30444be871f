/*
 * Draws the country group row at index i, with its name and count, and uses groupFocusModifier to
 * decide whether it takes focus.
 */
package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.taldalor.reelplay.data.LiveCountry

@Composable
internal fun LazyItemScope.LiveTvLandscapeGroupItem(
    i: Int,
    filteredGroups: List<LiveCountry>,
    expanded: String?,
    setExpanded: (String?) -> Unit,
    focusGroup: String,
    groupFocus: FocusRequester,
) {
    val c = filteredGroups[i]
    // expanded holds a single code, so at most one group shows as active at a time.
    val isActive = expanded == c.code
    // Clicking a closed group passes its code to setExpanded, which replaces whatever group was
    // open before.
    GroupRowPro(
        c.name,
        c.count,
        isActive,
        c.code,
        groupFocusModifier(focusGroup, groupFocus, c.code),
        // Clicking the open group collapses it
        { setExpanded(if (expanded == c.code) null else c.code) },
    )
}
