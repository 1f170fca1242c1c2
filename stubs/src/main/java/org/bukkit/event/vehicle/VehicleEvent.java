// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public abstract class VehicleEvent extends Event {
    protected Vehicle vehicle;

    public VehicleEvent(Vehicle vehicle) { this.vehicle = vehicle; }

    public final Vehicle getVehicle() { return vehicle; }
}
