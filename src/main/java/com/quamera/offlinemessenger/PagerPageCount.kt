package com.quamera.offlinemessenger

/**
 * Must match the pages handled in MainPager.Page, indices 0 and 1.
 */
internal object PagerPageCount : () -> Int {
    override fun invoke(): Int = 2
}
