/*
 * Combines identity and versioning with accessors for settings, state, status info and a
 * descriptor.
 */
package app.status;

import data.SettingsData;
import data.StateData;

import model.Identified;
import model.Versioned;

public interface StatusDetails extends Identified, Versioned {
    kotlin.reflect.jvm.internal.impl.protobuf.n getDescriptor();

    SettingsData getSettings();

    StateData getState();

    StatusInfo getInfo();
}
