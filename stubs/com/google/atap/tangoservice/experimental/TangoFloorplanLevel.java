package com.google.atap.tangoservice.experimental;

/**
 * Stand-in for the Tango service SDK's experimental TangoFloorplanLevel (a device SDK that no
 * registry serves): one building level of a floorplan. The project's files only pass it on, so
 * it has no members.
 */
public class TangoFloorplanLevel {
}
