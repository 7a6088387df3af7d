/*
 * Gson-filled record; FeedRepository finds a stored module's entry by equal Guid.
 */
package com.appyet.metadata;

/** A configured module; seeded as the Module row with ModuleId = Id. */
public class MetadataModule {
    public long Id;
    public String Guid, Name, Type, Layout, JsonData;
}
