/*
 * Registers an empty Capacitor plugin under the name "RideBridge", keeping only default loading.
 */
package com.privano.taxiz;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RideBridge")
public class RideBridgePlugin extends Plugin {
    @Override
    public void load() {
        super.load();
    }
}
