/*
 * Supplies ViewModel creation extras from the given producer when one is set, otherwise the host
 * activity's defaults; requireActivity throws if the fragment is detached.
 */
package com.midalix.tv

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke()
            ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
