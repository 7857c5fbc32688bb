/*
 * Argument-free callback fired when the renderer's state may have changed.
 */
package com.welmelix.tvremote.playto;

public interface RendererVariableChangeListener {
    void RendererVariableChanged();
}
