/*
 * Shows a borderless 400 by 200 window in the middle of the screen, holding one bold monospaced
 * label on a bordered panel. hide then conceals the window and frees its native resources. Each
 * call to show builds a new panel and adds it to the content pane.
 */
package com.calsalio.messenger

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingConstants
import javax.swing.border.LineBorder

class CyberSplashScreen {
    private val window = JWindow()
    
    fun show() {
        val panel = JPanel(BorderLayout())
        panel.background = Color(0x050B14)
        panel.border = LineBorder(Color(0x00F0FF), 2)
        
        val label = JLabel("FURY MESSENGER LOADING...", SwingConstants.CENTER)
        label.foreground = Color(0x00F0FF)
        label.font = Font(Font.MONOSPACED, Font.BOLD, 18)
        
        panel.add(label, BorderLayout.CENTER)
        
        window.contentPane.add(panel)
        // Size is set before centering, because setLocationRelativeTo places the window by its
        // current size.
        window.setSize(400, 200)
        window.setLocationRelativeTo(null)
        window.isVisible = true
    }
    
    fun hide() {
        window.isVisible = false
        window.dispose()
    }
}
