package com.midalix.tv

import android.view.KeyEvent

interface RemoteControlKeyListener {
    // Метод для обработки нажатия на клавишу пульта
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
}
