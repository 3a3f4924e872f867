package com.ixmelix.location;

/**
 * The location screen EditHouse opens on Amazon devices. With no map service to be had, it is the
 * same typed-in entry as EditHubLocation, whether or not a maps library is installed
 * ("mapsLibraryInstalled").
 */
public class EditHubLocationAmazonMaps extends EditHubLocation {
}
