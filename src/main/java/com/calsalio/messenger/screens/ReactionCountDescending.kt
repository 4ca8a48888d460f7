package com.calsalio.messenger.screens

import data.ReactionChip

/** Сортировка чипов реакций по count, по убыванию. */
class ReactionCountDescending : Comparator<ReactionChip> {
    /**
     * Arguments are swapped to sort descending; equal counts compare as 0.
     */
    override fun compare(a: ReactionChip, b: ReactionChip): Int = compareValues(b.count, a.count)
}
