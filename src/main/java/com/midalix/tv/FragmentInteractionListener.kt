/*
 * A callback contract with one method, onHideLoading, for implementers to react to.
 */
package com.midalix.tv

interface FragmentInteractionListener {
    fun onHideLoading()
}
