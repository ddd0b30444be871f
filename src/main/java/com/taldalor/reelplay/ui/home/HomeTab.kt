/*
 * Five tab values, whose ordinals follow this declaration order.
 */
package com.taldalor.reelplay.ui.home

enum class HomeTab { Home, Movies, Series, Live, MyList }
