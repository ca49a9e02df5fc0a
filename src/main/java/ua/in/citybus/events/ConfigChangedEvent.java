package ua.in.citybus.events;

/**
 * Posted after remote config or the city data changed.
 */
public class ConfigChangedEvent {
}
