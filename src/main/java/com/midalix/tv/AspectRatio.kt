/*
 * A closed set of three player resize choices, each a singleton object.
 */
package com.midalix.tv

sealed class AspectRatio {
    object Fill : AspectRatio()
    object FixedWidth : AspectRatio()
    object FixedHeight : AspectRatio()
}
